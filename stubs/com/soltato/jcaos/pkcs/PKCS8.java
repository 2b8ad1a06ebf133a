/*
 * Stand-in for the vendor toolkit's PKCS8: an encrypted private key (DER EncryptedPrivateKeyInfo,
 * PBES2) opened with its password, the password bytes taken as UTF-8 characters, by Bouncy Castle.
 */
package com.soltato.jcaos.pkcs;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class PKCS8 {
	static final Provider BC = new BouncyCastleProvider();
	private final byte[] byEncrypted;

	public PKCS8(byte[] byEncrypted) {
		this.byEncrypted = byEncrypted;
	}

	public PKCS8PrivateKeyInfo decrypt(byte[] byPassword) throws InvalidKeyException {
		try {
			char[] cPassword = new String(byPassword, StandardCharsets.UTF_8).toCharArray();
			return new PKCS8PrivateKeyInfo(new PKCS8EncryptedPrivateKeyInfo(byEncrypted).decryptPrivateKeyInfo(
					new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(cPassword)));
		} catch (Exception e) {
			throw new InvalidKeyException("개인키 복호화 오류: " + e.getMessage());
		}
	}
}
