/*
 * Plays the server side of the bridge's end-to-end encryption with the JDK: serverOpens undoes the
 * RSA-wrapped key and the AES data of a cipher from e2e_encrypt, and serverReply encrypts an
 * answer under the same key for e2e_decrypt. The tests check the session life cycle, the static
 * session shared across bridges, and the error codes for missing or bad input.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.soltato.xsignweb.example.XSignWebActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** end-to-end encryption against a server whose key pair and certificate the test makes */
public class E2ETest extends BridgeTestSupport {
	private KeyPair server;
	private String sServerCert;

	@Before
	public void makeServer() throws Exception {
		server = keyPair();
		sServerCert = Base64.getEncoder().encodeToString(selfSignedCert(server, "CN=e2e.server,O=test,C=kr", null));
	}

	/** what the server does with a cipher: the key opened with its private key, then the data */
	private byte[][] serverOpens(String sCipher) throws Exception {
		// A cipher is Base64 of the RSA-encrypted AES key, a colon, and Base64 of a 16-byte IV
		// followed by the AES/CBC ciphertext.
		String[] parts = sCipher.split(":");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
		byte[] byKey = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
		byte[] byData = Base64.getDecoder().decode(parts[1]);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(byKey, "AES"), new IvParameterSpec(byData, 0, 16));
		return new byte[][] {byKey, aes.doFinal(byData, 16, byData.length - 16)};
	}

	private static String serverReply(byte[] byKey, String sText) throws Exception {
		byte[] byIV = new byte[16];
		new SecureRandom().nextBytes(byIV);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(byKey, "AES"), new IvParameterSpec(byIV));
		byte[] byCipher = aes.doFinal(sText.getBytes(StandardCharsets.UTF_8));
		// The reply is only Base64(IV || ciphertext), with no key part, since the bridge already
		// holds the key.
		byte[] byData = new byte[16 + byCipher.length];
		System.arraycopy(byIV, 0, byData, 0, 16);
		System.arraycopy(byCipher, 0, byData, 16, byCipher.length);
		return Base64.getEncoder().encodeToString(byData);
	}

	@Test
	public void serverOpensTheCipherAndItsReplyDecrypts() throws Exception {
		// Returns 1 before any server certificate is set, and 0 once encryption has made a
		// session.
		assertEquals(1, bridge.e2e_checkSession());
		assertEquals(0, bridge.e2e_setServerCert(sServerCert));
		byte[][] opened = serverOpens(bridge.e2e_encrypt("계좌 비밀번호 1234"));
		assertEquals("계좌 비밀번호 1234", new String(opened[1], StandardCharsets.UTF_8));
		assertEquals(0, bridge.e2e_checkSession());
		assertEquals("응답: 확인", bridge.e2e_decrypt(serverReply(opened[0], "응답: 확인")));

		// After e2e_decrypt the server certificate is gone, so a further encryption is refused.
		assertNull(bridge.e2e_encrypt("again"));
		assertEquals(XSignWebPlugin.XSIGN_ERR_SERVERCERT_NULL, bridge.getLastErr());
	}

	@Test
	public void staticSessionServesLaterCallsAndOtherBridges() throws Exception {
		// openBridge clears e2eSessionStatic and turns this flag off, so a static session made
		// here does not reach other tests.
		bridge.setUseStaticSession(true);
		bridge.e2e_setServerCert(sServerCert);
		byte[] byKey = serverOpens(bridge.e2e_encrypt("first"))[0];
		byte[][] opened = serverOpens(bridge.e2e_encrypt("second"));
		assertEquals(Base64.getEncoder().encodeToString(byKey), Base64.getEncoder().encodeToString(opened[0]));
		assertEquals("second", new String(opened[1], StandardCharsets.UTF_8));

		// A bridge from a second activity encrypts without its own e2e_setServerCert, so the
		// session is shared through static state.
		XSignWebPlugin otherBridge = bridgeOf(Robolectric.buildActivity(XSignWebActivity.class).setup().get());
		assertEquals("third", new String(serverOpens(otherBridge.e2e_encrypt("third"))[1], StandardCharsets.UTF_8));
	}

	@Test
	public void missingCertificateOrTextAndBadCertificateAreRefused() {
		// The checks run in this order: no server certificate, then null text, then a certificate
		// that does not parse.
		assertNull(bridge.e2e_encrypt("text"));
		assertEquals(XSignWebPlugin.XSIGN_ERR_SERVERCERT_NULL, bridge.getLastErr());
		bridge.e2e_setServerCert(sServerCert);
		assertNull(bridge.e2e_encrypt(null));
		assertEquals(XSignWebPlugin.XSIGN_ERR_INPUT_NULL, bridge.getLastErr());
		bridge.e2e_setServerCert(Base64.getEncoder().encodeToString("not a certificate".getBytes()));
		assertNull(bridge.e2e_encrypt("text"));
		assertEquals(XSignWebPlugin.XSIGN_ERR_E2E, bridge.getLastErr());
		assertNotNull(bridge.getLastErrString());
	}
}
