/*
 * Stand-in for the vendor toolkit's Base64 encoder: standard Base64 by Bouncy Castle.
 */
package com.soltato.jcaos.util.encoders;

public class Base64 {
	public static byte[] encode(byte[] byData) {
		return org.bouncycastle.util.encoders.Base64.encode(byData);
	}

	public static byte[] decode(String sData) {
		return org.bouncycastle.util.encoders.Base64.decode(sData);
	}
}
