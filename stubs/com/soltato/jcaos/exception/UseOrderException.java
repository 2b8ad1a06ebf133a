/*
 * Stand-in for the vendor toolkit's UseOrderException (the CMS classes of com.soltato.jcaos).
 */
package com.soltato.jcaos.exception;

public class UseOrderException extends Exception {
	public UseOrderException(String sMessage) {
		super(sMessage);
	}
}
