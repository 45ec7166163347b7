/*
 * Reports office type code 0 to RpcBase and hands the context unchanged to its constructor.
 */
package com.lordedor.office.hcell;

import android.content.Context;

import com.lordedor.office.common.RpcBase;

public class HclRpc extends RpcBase {

    public HclRpc(Context context) {
        super(context);
    }

    @Override
    public int getOfficeType() {
        return 0;
    }

}
