/*
 * Stores a certificate with a known key pair and random number, then drives each signing call of
 * the bridge and checks its output with the base class helpers. CMS or raw signatures must verify
 * under that key, VID calls must return the stored random, and failures must leave the expected
 * last-error code. The NSHC variants take the password as a hex AES cipher that keypad() builds.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.json.JSONObject;
import org.junit.Test;

/** the signatures, the VID random and the password change, with plain and keypad-encrypted passwords */
public class SignTest extends BridgeTestSupport {
	private static final byte[] PW = PASSWORD.getBytes(StandardCharsets.UTF_8);
	private static final byte[] WRONG_PW = "wrong".getBytes(StandardCharsets.UTF_8);
	private static final String TEXT = "이체 100,000원";
	/**
	 * A fixed hex string passed as the keypad public key; NshcNFilterDecrypt derives the AES key
	 * from it.
	 */
	private static final String KEYPAD_PUBLIC_KEY = "5f0a9c3e7b21d4486e13a2f9c07b5d3e8a1f6c2b94e07d3a5c8b1e6f2a9d4c7b";

	/**
	 * Most results are JSON whose sign field is Base64 of the signature.
	 */
	private static byte[] sign(String sJson) throws Exception {
		return Base64.getDecoder().decode(new JSONObject(sJson).getString("sign"));
	}

	private static String b64(byte[] byData) {
		return Base64.getEncoder().encodeToString(byData);
	}

	@Test
	public void makeSignGivesCMSCAdESOrPKCS1ThatVerify() throws Exception {
		TestCert cert = storeCert("signer");
		// The default sign type set by openBridge gives a CMS that carries the text.
		byte[] byCMS = sign(bridge.pki_makeSign(0, PW, TEXT));
		assertEquals(1, verifiedSigners(byCMS, null));
		assertEquals(TEXT, new String((byte[]) new CMSSignedData(byCMS).getSignedContent().getContent(), StandardCharsets.UTF_8));

		// setSignType is static; openBridge puts it back.
		XSignWebPlugin.setSignType(1);
		SignerInformation cades = new CMSSignedData(sign(bridge.pki_makeSign(0, PW, TEXT))).getSignerInfos().getSigners().iterator().next();
		assertNotNull(cades.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));

		// Type 3 gives a bare SHA256withRSA signature over the UTF-8 text.
		XSignWebPlugin.setSignType(3);
		assertTrue(verifiesPKCS1(cert.keyPair.getPublic(), TEXT.getBytes(StandardCharsets.UTF_8), b64(sign(bridge.pki_makeSign(0, PW, TEXT)))));
	}

	@Test
	public void makeSignRefusesWrongPasswordAndIndex() throws Exception {
		storeCert("signer");
		assertNull(bridge.pki_makeSign(0, WRONG_PW, TEXT));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_WRONGPASSWORD, bridge.getLastErr());
		// With one certificate stored, index 1 is an input error here, rather than the index-over
		// code that pki_certdel gives.
		assertNull(bridge.pki_makeSign(1, PW, TEXT));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_INPUT_WRONG, bridge.getLastErr());
	}

	@Test
	public void signatureWithCertificateIsRawSHA256RSA() throws Exception {
		TestCert cert = storeCert("signer");
		JSONObject result = new JSONObject(bridge.pki_makeSign_signature(0, PW, TEXT));
		assertTrue(verifiesPKCS1(cert.keyPair.getPublic(), TEXT.getBytes(StandardCharsets.UTF_8), result.getString("sign")));
		// The cert field is Base64 of the stored DER.
		assertEquals(b64(cert.byCert), result.getString("cert"));

		assertNull(bridge.pki_makeSign_signature(0, WRONG_PW, TEXT));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_WRONGPASSWORD, bridge.getLastErr());
	}

	@Test
	public void ucpidSignsTheDecodedBytes() throws Exception {
		storeCert("signer");
		byte[] byData = {0x30, 0x03, 0x02, 0x01, 0x05};
		// The input is Base64 and is decoded before signing, so the CMS content is the raw bytes.
		byte[] byCMS = sign(bridge.pki_makeSign_UCPID(0, PW, b64(byData)));
		assertEquals(1, verifiedSigners(byCMS, null));
		assertArrayEquals(byData, (byte[]) new CMSSignedData(byCMS).getSignedContent().getContent());
	}

	@Test
	public void vidRandomIsTheKeysRandomNumber() throws Exception {
		TestCert cert = storeCert("signer");
		assertEquals(b64(cert.byRandom), bridge.pki_makeVIDRandom(0, PW));
		assertNull(bridge.pki_makeVIDRandom(0, WRONG_PW));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_WRONGPASSWORD, bridge.getLastErr());
	}

	@Test
	public void signAndVidGivesBoth() throws Exception {
		TestCert cert = storeCert("signer");
		JSONObject result = new JSONObject(bridge.pki_makeSignAndVidRandom(0, PW, TEXT));
		// The sign field sits in the same JSON as vidrandom.
		assertEquals(1, verifiedSigners(sign(result.toString()), null));
		assertEquals(b64(cert.byRandom), result.getString("vidrandom"));

		// This overload also takes an identity number as bytes and echoes it back as the idn
		// field.
		result = new JSONObject(bridge.pki_makeSignAndVidRandom(0, PW, "8001011234567".getBytes(), TEXT));
		assertEquals(1, verifiedSigners(sign(result.toString()), null));
		assertEquals(b64(cert.byRandom), result.getString("vidrandom"));
		assertEquals("8001011234567", result.getString("idn"));

		// An empty password gives null.
		assertNull(bridge.pki_makeSignAndVidRandom(0, new byte[0], TEXT));
	}

	@Test
	public void passwordChangeMakesTheNewPasswordSignAndTheOldFail() throws Exception {
		storeCert("signer");
		assertFalse(bridge.pki_certchagepassword(0, WRONG_PW, "new-pw".getBytes()));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_WRONGPASSWORD, bridge.getLastErr());

		// The key file is re-encrypted, so afterwards only the new password opens it.
		assertTrue(bridge.pki_certchagepassword(0, PW, "new-pw".getBytes()));
		assertNotNull(bridge.pki_makeSign(0, "new-pw".getBytes(), TEXT));
		assertNull(bridge.pki_makeSign(0, PW, TEXT));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_WRONGPASSWORD, bridge.getLastErr());
	}

	/** the keypad's cipher: hex of AES/ECB over the password, keyed by NshcNFilterDecrypt's key of the public key */
	private static String keypad(String sPassword) throws Exception {
		// Derives the key with NshcNFilterDecrypt itself instead of fixing one here.
		NshcNFilterDecrypt nshc = new NshcNFilterDecrypt();
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(nshc.makeNshcEncKey(KEYPAD_PUBLIC_KEY).getBytes(), "AES"));
		return nshc.hex2string(aes.doFinal(sPassword.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void keypadEncryptedPasswordsWorkInEveryForm() throws Exception {
		TestCert cert = storeCert("signer");
		// The cowork code is static and is not reset by openBridge.
		XSignWebPlugin.NSHC_setCoworkCode("COWORK-TEST");
		String sPW = keypad(PASSWORD);

		// The NSHC sign call returns bare Base64, not JSON.
		assertEquals(1, verifiedSigners(Base64.getDecoder().decode(bridge.pki_makeSign_NSHC(0, sPW, TEXT, KEYPAD_PUBLIC_KEY)), null));
		assertEquals(b64(cert.byRandom), bridge.pki_makeVIDRandom_NSHC(0, sPW, KEYPAD_PUBLIC_KEY));
		JSONObject result = new JSONObject(bridge.pki_makeSignAndVidRandom_NSHC(0, sPW, TEXT, KEYPAD_PUBLIC_KEY));
		assertEquals(1, verifiedSigners(sign(result.toString()), null));
		assertEquals(b64(cert.byRandom), result.getString("vidrandom"));

		// Both passwords go in as keypad ciphers; the plain new password then signs.
		assertTrue(bridge.pki_certchagepassword_NSHC(0, sPW, keypad("새비밀번호"), KEYPAD_PUBLIC_KEY));
		assertNotNull(bridge.pki_makeSign(0, "새비밀번호".getBytes(StandardCharsets.UTF_8), TEXT));
	}

	@Test
	public void keypadCipherThatDoesNotDecryptIsRefused() throws Exception {
		storeCert("signer");
		// "00ff" is two bytes, shorter than one 16-byte AES block, so it cannot decrypt; the
		// plugin reports the general PKI error, not the wrong-password code.
		assertNull(bridge.pki_makeSign_NSHC(0, "00ff", TEXT, KEYPAD_PUBLIC_KEY));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_ERR, bridge.getLastErr());
		assertNull(bridge.pki_makeVIDRandom_NSHC(0, "00ff", KEYPAD_PUBLIC_KEY));
		assertNull(bridge.pki_makeSignAndVidRandom_NSHC(0, "00ff", TEXT, KEYPAD_PUBLIC_KEY));
		// Cleared so that the next assertion shows a code set by the password change.
		XSignWebPlugin.iLastError = 0;
		// Here the old password is a valid cipher and the new one is the bad one.
		assertFalse(bridge.pki_certchagepassword_NSHC(0, keypad(PASSWORD), "00ff", KEYPAD_PUBLIC_KEY));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_ERR, bridge.getLastErr());
	}
}
