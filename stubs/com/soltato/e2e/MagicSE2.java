/*
 * Stand-in for the vendor toolkit's MagicSE2 (end-to-end encryption), with the JDK's ciphers.
 * Session: Base64(AES-256 key):Base64(key encrypted to the server certificate, RSA/ECB/PKCS1Padding).
 * Cipher:  Base64(encrypted key):Base64(IV || AES/CBC/PKCS5Padding(plain)).
 * The root certificate handed to MagicSE_MakeSessionKey is not used: no certificate here can be
 * issued under it, so the server certificate is not checked against it.
 */
package com.soltato.e2e;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MagicSE2 {
	private static final SecureRandom random = new SecureRandom();

	public MagicSE2(Context context) {
	}

	/** @return the session: a new key when sSession is null, else its key, encrypted to the server certificate */
	public String MagicSE_MakeSessionKey(String sServerCert, String sSession, byte[] byRootCert) throws GeneralSecurityException {
		byte[] byKey = new byte[32];
		if (sSession == null)
			random.nextBytes(byKey);
		else
			byKey = sessionKey(sSession);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(sServerCert))).getPublicKey());
		return Base64.getEncoder().encodeToString(byKey) + ":" + Base64.getEncoder().encodeToString(rsa.doFinal(byKey));
	}

	public String MagicSE_EncData(String sSession, byte[] byPlain) throws GeneralSecurityException {
		byte[] byIV = new byte[16];
		random.nextBytes(byIV);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey(sSession), "AES"), new IvParameterSpec(byIV));
		byte[] byEncrypted = aes.doFinal(byPlain);
		byte[] byData = new byte[byIV.length + byEncrypted.length];
		System.arraycopy(byIV, 0, byData, 0, byIV.length);
		System.arraycopy(byEncrypted, 0, byData, byIV.length, byEncrypted.length);
		return sSession.substring(sSession.indexOf(':') + 1) + ":" + Base64.getEncoder().encodeToString(byData);
	}

	/** @param sCipher the part after the last ':' (or the whole) is Base64(IV || ciphertext) under the session's key */
	public byte[] MagicSE_DecData(String sSession, String sCipher) throws GeneralSecurityException {
		byte[] byData = Base64.getDecoder().decode(sCipher.substring(sCipher.lastIndexOf(':') + 1));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey(sSession), "AES"), new IvParameterSpec(byData, 0, 16));
		return aes.doFinal(byData, 16, byData.length - 16);
	}

	private static byte[] sessionKey(String sSession) {
		return Base64.getDecoder().decode(sSession.substring(0, sSession.indexOf(':')));
	}
}
