/*
 * Stand-in for the vendor toolkit's PKCS8PrivateKeyInfo: a decrypted PrivateKeyInfo, its
 * attributes kept, whose RSA key Bouncy Castle makes.
 */
package com.soltato.jcaos.pkcs;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class PKCS8PrivateKeyInfo {
	private final PrivateKeyInfo keyInfo;

	PKCS8PrivateKeyInfo(PrivateKeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	public PrivateKey getPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		return KeyFactory.getInstance("RSA", PKCS8.BC).generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
	}

	/** DER PrivateKeyInfo, attributes included */
	public byte[] getEncoded() throws IOException {
		return keyInfo.getEncoded();
	}
}
