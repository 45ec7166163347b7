/*
 * Reports office type code 3 to RpcBase and hands the context unchanged to its constructor.
 */
package com.lordedor.office.hwp;

import android.content.Context;

import com.lordedor.office.common.RpcBase;

public class HwpRpc extends RpcBase {

    public HwpRpc(Context context) {
        super(context);
    }

    @Override
    public int getOfficeType() {
        return 3;
    }

}
