/*
 * Plugs an HwpRpc core, the log tag "HwpConverter" and office type 3 into the Converter base, and
 * hands the context and initialization callback to the base constructor unchanged.
 */
package com.lordedor.office.hwp;

import android.content.Context;

import com.lordedor.office.common.Converter;
import com.lordedor.office.common.RpcBase;

public class HwpConverter extends Converter{
	private static final String	TAG		= "HwpConverter";
	public HwpConverter(Context context, RpcBase.IServiceInitializeCallback callback) {
		super(context, callback);
	}

	@Override
	public RpcBase getRpcCore(Context context) {
		return new HwpRpc(context);
	}

	@Override
	public String getTagString() {
		return TAG;
	}

	@Override
	public int getOfficeType() {
		return 3;
	}
}
