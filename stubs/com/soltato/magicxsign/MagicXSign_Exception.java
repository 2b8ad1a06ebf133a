/*
 * Stand-in for the vendor toolkit's MagicXSign_Exception: an error code and its message.
 * 2004 is a wrong certificate password.
 */
package com.soltato.magicxsign;

public class MagicXSign_Exception extends Exception {
	private final int iErrorCode;

	public MagicXSign_Exception(int iErrorCode, String sErrorMessage) {
		super(sErrorMessage);
		this.iErrorCode = iErrorCode;
	}

	public int getErrorCode() {
		return iErrorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
