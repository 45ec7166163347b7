/*
 * Version and contact-list accessors implemented by ApplicationInterface.
 */
package com.samsung.groupplay.sdk;

public interface SDKCommon {
	
	public int getVersion();	
	public String[] getContactPoint();
	
}
