/*
 * Stand-in for the vendor toolkit's X509Certificate: a DER certificate read by Bouncy Castle.
 */
package com.soltato.jcaos.x509;

import java.io.IOException;

import org.bouncycastle.cert.X509CertificateHolder;

public class X509Certificate extends X509CertificateHolder {
	private X509Certificate(byte[] byCert) throws IOException {
		super(byCert);
	}

	public static X509Certificate getInstance(byte[] byCert) throws IOException {
		return new X509Certificate(byCert);
	}
}
