/*
 * Reports office type code 1 to RpcBase and hands the context unchanged to its constructor.
 */
package com.lordedor.office.hshow;

import android.content.Context;

import com.lordedor.office.common.RpcBase;

public class HslRpc extends RpcBase {

    public HslRpc(Context context) {
        super(context);
    }

    @Override
    public int getOfficeType() {
        return 1;
    }

}
