/*
 * Plugs the PdfRpc core into the shared Converter for office type 4. Unlike the sibling
 * converters, getTagString here returns null rather than a tag string.
 */
package com.lordedor.office.hpdf;

import android.content.Context;

import com.lordedor.office.common.Converter;
import com.lordedor.office.common.RpcBase;

public class PdfConverter extends Converter {

    public PdfConverter(Context context, RpcBase.IServiceInitializeCallback callback) {
        super(context, callback);
    }

    @Override
    public RpcBase getRpcCore(Context context) {
        return new PdfRpc(context);
    }

    @Override
    public String getTagString() {
        return null;
    }

    @Override
    public int getOfficeType() {
        return 4;
    }

}
