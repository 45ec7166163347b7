/*
 * Reports office type code 2 to RpcBase and hands the context unchanged to its constructor.
 */
package com.lordedor.office.hwrite;

import android.content.Context;

import com.lordedor.office.common.RpcBase;

public class HwlRpc extends RpcBase {

    public HwlRpc(Context context) {
        super(context);
    }

    @Override
    public int getOfficeType() {
        return 2;
    }

}
