package com.samsung.groupcast.core.session;

/**
 * The session of one package (an app joining the group through the SDK), kept by
 * PackageSessionManager under the package name.
 */
public class PackageSession {
	private final String mPkgName;

	public PackageSession(String pkgName) {
		mPkgName = pkgName;
	}
}
