/*
 * Plugs the HclRpc core into the shared Converter for office type 0. The download service checks
 * the same type number under module "hcell". getTagString reports the class's TAG.
 */
package com.lordedor.office.hcell;

import android.content.Context;

import com.lordedor.office.common.Converter;
import com.lordedor.office.common.RpcBase;

public class HclConverter extends Converter {
    private static final String TAG = "HclConverter";

    public HclConverter(Context dcontext, RpcBase.IServiceInitializeCallback callback) {
        super(dcontext, callback);
    }

    @Override
    public RpcBase getRpcCore(Context context) {
        return new HclRpc(context);
    }

    @Override
    public String getTagString() {
        return TAG;
    }

    @Override
    public int getOfficeType() {
        return 0;
    }

}
