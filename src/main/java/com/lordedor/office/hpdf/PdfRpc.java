/*
 * Reports office type code 4 to RpcBase and hands the context unchanged to its constructor.
 */
package com.lordedor.office.hpdf;

import android.content.Context;

import com.lordedor.office.common.RpcBase;

public class PdfRpc extends RpcBase {

    public PdfRpc(Context context) {
        super(context);
    }

    @Override
    public int getOfficeType() {
        return 4;
    }

}
