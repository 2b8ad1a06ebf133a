/*
 * Stand-in for the vendor toolkit's ParsingException (the CMS classes of com.soltato.jcaos).
 */
package com.soltato.jcaos.exception;

public class ParsingException extends Exception {
	public ParsingException(String sMessage) {
		super(sMessage);
	}
}
