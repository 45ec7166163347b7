package com.samsung.android.sdk.chord;

/**
 * The Exception is thrown when network interface is invalid.
 */
public class InvalidInterfaceException extends Exception {

	/**
	 * Constructs an InvalidInterfaceException with the specified detail message.
	 *
	 * @param	str	The detail message.
	 */
	public InvalidInterfaceException( String str ){
		// The message is passed unchanged and is returned by getMessage.
		super( str );
	}
}
