/*
 * Stand-in for the vendor toolkit's AlreadyExistSignerException (the CMS classes of com.soltato.jcaos).
 */
package com.soltato.jcaos.exception;

public class AlreadyExistSignerException extends Exception {
	public AlreadyExistSignerException(String sMessage) {
		super(sMessage);
	}
}
