/*
 * Plugs an HwlRpc core, the log tag "HwlConverter" and office type 2 into the Converter base, and
 * hands the context and initialization callback to the base constructor unchanged.
 */
package com.lordedor.office.hwrite;

import android.content.Context;

import com.lordedor.office.common.Converter;
import com.lordedor.office.common.RpcBase;

public class HwlConverter extends Converter{
	private static final String	TAG		= "HwlConverter";
	public HwlConverter(Context context, RpcBase.IServiceInitializeCallback callback) {
		super(context, callback);
	}

	@Override
	public RpcBase getRpcCore(Context context) {
		return new HwlRpc(context);
	}

	@Override
	public String getTagString() {
		return TAG;
	}

	@Override
	public int getOfficeType() {
		return 2;
	}
}
