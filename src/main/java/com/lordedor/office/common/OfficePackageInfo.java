/*
 * Finds which installed office package exposes a usable service for a document type and records
 * its package name, service class and version name. The constructor stores office_type and runs
 * initialize at once. initialize probes a fixed list of package and service pairs through
 * isActiveInstalled and stops at the first match; isActiveInstalled fills the result fields as a
 * side effect. The getters then report what was found, and getDownloadPackageName returns a
 * package name chosen only from office_type.
 */
package com.lordedor.office.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class OfficePackageInfo {
	/**
	 * The viewer, editor and per-type service arrays are all indexed by the same office_type, so
	 * each needs an entry at every index in use, which is 0 through 4 here.
	 */
	public static final String OfficeViewerPackageName[] = { "com.lordedor.office.hcell.viewer.hcell_viewer_apk",
			"com.lordedor.office.hshow.viewer.hshow_viewer_apk", "com.lordedor.office.hwrite.viewer.hwrite_apk",
			"com.lordedor.office.hwp.viewer.hwp_apk", "com.lordedor.androidpc.viewer.launcher" };
	public static final String OfficeViewerUnifiedPackageName = "com.lordedor.office.viewer.launcher.unified";
	public static final String OfficeViewerConvertOnlyPackageName = "com.lordedor.androidpc.b2b.converter";
	public static final String OfficeEditorPackageName[] = { "com.lordedor.office.hcell.editor.hcell_apk",
			"com.lordedor.office.hshow.editor.hshow_apk", "com.lordedor.office.hwrite.editor.hwrite_apk",
			"com.lordedor.office.hwp.editor.hwp_apk", "com.lordedor.androidpc.appwidget" };
	private static final String HwriteViewerNewPackageName = "com.lordedor.office.hword.viewer.hword_apk";
	private static final String HwriteEditorNewPackageName = "com.lordedor.office.hword.editor.hword_apk";

	public static final String OfficeServiceName[] = {"com.lordedor.office.service.hcell.HanOfficeService", "com.lordedor.office.service.hshow.HanOfficeService",
			"com.lordedor.office.service.hwrite.HanOfficeService", "com.lordedor.office.service.hwp.HanOfficeService",
			"com.lordedor.office.service.pdf.HanOfficeService" };
	public static final String OfficeUnifiedServiceName = "com.lordedor.office.service.HanOfficeService";

	/**
	 * These four fields are filled together only by a successful isActiveInstalled call.
	 */
	private boolean mIsActiveService;
	private String mServiceActivePackageName;
	private String mServiceActiveCalssName;
	private String mSeviceActivePackageVersionName;

	/**
	 * -1 selects the shared-viewer check, and 0 to 4 index the name arrays; any other value makes
	 * initialize throw ArrayIndexOutOfBoundsException.
	 */
	private final int office_type;

	private static final String TAG = "OfficePackageInfo";

	public OfficePackageInfo(Context ctx, int office_type)

	{
		this.mIsActiveService = false;
		this.mServiceActivePackageName = null;
		this.mServiceActiveCalssName = null;
		this.mSeviceActivePackageVersionName = null;
		this.office_type = office_type;
		initialize(ctx);
	}

	public boolean isActiveService() {
		return this.mIsActiveService;
	}

	/**
	 * The probe order sets priority. The viewer package is tried before the editor, the unified
	 * service class before the per-type one, and the unified viewer and converter packages come
	 * last. The first hit returns true.
	 */
	public boolean initialize(Context ctx) {
		if (office_type == -1) {
			if (isActiveInstalled(ctx, "com.lordedor.androidpc.launcher.sharedviewer", null))
				return true;
		} else {
			if (isActiveInstalled(ctx, OfficeViewerPackageName[office_type], OfficeUnifiedServiceName))
				return true;
			if (isActiveInstalled(ctx, OfficeViewerPackageName[office_type], OfficeServiceName[office_type]))
				return true;
			// Index 2 also accepts the hword viewer package, still paired with the per-type
			// service class.
			if (office_type == 2) {
				if (isActiveInstalled(ctx, HwriteViewerNewPackageName, OfficeServiceName[office_type]))
					return true;

			}

			if (isActiveInstalled(ctx, OfficeEditorPackageName[office_type], OfficeUnifiedServiceName))
				return true;
			if (isActiveInstalled(ctx, OfficeEditorPackageName[office_type], OfficeServiceName[office_type]))
				return true;
			
			if (office_type == 2) {
				if (isActiveInstalled(ctx, HwriteEditorNewPackageName, OfficeServiceName[office_type]))
					return true;
			}

			if (isActiveInstalled(ctx, OfficeViewerUnifiedPackageName, OfficeServiceName[office_type]))
				return true;
			
			if(isActiveInstalled(ctx, OfficeViewerConvertOnlyPackageName, OfficeServiceName[office_type]))
				return true;
		}

		// On failure only the flag is cleared; the package, class and version fields keep any
		// values from an earlier successful call.
		this.mIsActiveService = false;

		return false;
	}

	public String getActiveServicePackageName() {
		return this.mServiceActivePackageName;
	}

	public String getActiveServiceCalssName() {
		return this.mServiceActiveCalssName;
	}

	public String getActiveServicePackageVersionName() {
		return this.mSeviceActivePackageVersionName;
	}

	private boolean isActiveInstalled(Context ctx, String packageName, String serviceCalss) {
		boolean ret = false;

		// With a service class, both the package and the named service component must resolve.
		// Either lookup throws NameNotFoundException when it is missing, which leaves every field
		// untouched and returns false.
		if (serviceCalss != null) {
			try {
				PackageManager mPm = ctx.getPackageManager();
				PackageInfo packageInfo = mPm.getPackageInfo(packageName, 0);

				ComponentName componentName = new ComponentName(packageName, serviceCalss);
				ServiceInfo serviceInfo = mPm.getServiceInfo(componentName, 0);
				if (serviceInfo != null) {
					this.mSeviceActivePackageVersionName = packageInfo.versionName;
					this.mIsActiveService = true;
					this.mServiceActivePackageName = packageName;
					this.mServiceActiveCalssName = serviceCalss;
					ret = true;
				}

			} catch (PackageManager.NameNotFoundException se) {
			}
		} else {
			// With a null class, only the presence of the package is checked, and the version name
			// is set to a fixed string rather than the installed package's own version.
			try {
				PackageManager mPm = ctx.getPackageManager();
				mPm.getPackageInfo(packageName, 0);
				this.mSeviceActivePackageVersionName = "20130811";
				this.mIsActiveService = true;
				this.mServiceActivePackageName = packageName;
				this.mServiceActiveCalssName = serviceCalss;
				ret = true;
			} catch (PackageManager.NameNotFoundException e) {
			}

		}

		return ret;
	}

	public String getDownloadPackageName() {
		// Type 3 returns its own viewer package; every other type, including -1, gets the unified
		// viewer package.
		if (office_type == 3)
			return OfficeViewerPackageName[office_type];

		return OfficeViewerUnifiedPackageName;
	}
}
