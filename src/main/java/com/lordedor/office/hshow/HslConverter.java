/*
 * Plugs the HslRpc core into the shared Converter for office type 1. The download service checks
 * the same type number under module "hshow". getTagString reports the class's TAG.
 */
package com.lordedor.office.hshow;

import android.content.Context;

import com.lordedor.office.common.Converter;
import com.lordedor.office.common.RpcBase;

public class HslConverter extends Converter {
    private static final String TAG = "HslConverter";

    public HslConverter(Context dcontext, RpcBase.IServiceInitializeCallback callback) {
        super(dcontext, callback);
    }

    @Override
    public RpcBase getRpcCore(Context context) {
        return new HslRpc(context);
    }

    @Override
    public String getTagString() {
        return TAG;
    }

    @Override
    public int getOfficeType() {
        return 1;
    }
}
