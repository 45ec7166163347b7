/*
 * Converts between boolean and int, mapping true to 1 and any nonzero int to true.
 */
package com.samsung.groupcast.misc.utility;

public class BooleanTool {
	public static int booleanToInt(boolean val) {
		return val ? 1 : 0;
	}
	
	public static boolean intToBoolean(int val) {
		return val != 0;
	}
}
