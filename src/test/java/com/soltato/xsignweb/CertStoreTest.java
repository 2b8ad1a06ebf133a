/*
 * Stores certificates under the activity's files folder or a temporary SD-card folder. Through
 * names() or the full JSON list, it checks which certificates pki_getcertlist returns, and in what
 * order, as the static settings change, and that pki_certdel shrinks the list.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** list certificates, where they are read from, delete one */
public class CertStoreTest extends BridgeTestSupport {
	private static final String NAMES = "[\"name\"]";

	/**
	 * Joins the name attribute of every listed certificate with commas; a null list, which the
	 * plugin gives when no certificate is found, stays null.
	 */
	private String names() throws Exception {
		String sList = bridge.pki_getcertlist(NAMES);
		if (sList == null)
			return null;
		JSONArray list = new JSONArray(sList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.length(); i++)
			sb.append(i == 0 ? "" : ",").append(list.getJSONObject(i).getString("name"));
		return sb.toString();
	}

	@Test
	public void listGivesEachCertificateWithTheAskedAttributes() throws Exception {
		storeCert("홍길동()0001");
		TestCert kim = storeCert("김철수()0002");
		JSONArray list = new JSONArray(bridge.pki_getcertlist("[\"name\",\"issuer\",\"oidname\",\"policyid\",\"policy\",\"start\",\"end\",\"sn\"]"));
		assertEquals(2, list.length());
		JSONObject first = list.getJSONObject(0);
		// The certificate stored second is expected first in the list.
		assertEquals("김철수()0002", first.getString("name"));
		assertEquals("yessign", first.getString("issuer"));
		assertEquals("yessign 범용(개인)", first.getString("oidname"));
		assertEquals(YESSIGN_PERSONAL, first.getString("policyid"));
		assertEquals("http://www.yessign.or.kr/cps.htm", first.getString("policy"));
		assertTrue(first.getString("start").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The fixed-width date format makes string order match time order.
		assertTrue(first.getString("end").compareTo(first.getString("start")) > 0);
		assertEquals(new org.bouncycastle.cert.X509CertificateHolder(kim.byCert).getSerialNumber().toString(16), first.getString("sn"));
		assertEquals("홍길동()0001", list.getJSONObject(1).getString("name"));
	}

	@Test
	public void settingsChooseThePKIFoldersStorageAndKeyPair() throws Exception {
		File sdCard = Files.createTempDirectory("sdcard").toFile();
		storeCert("npki-internal");
		storeCert(activity.getFilesDir(), "GPKI", "gpki-internal", PASSWORD);
		storeCert(sdCard, "NPKI", "npki-sdcard", PASSWORD);
		assertEquals("npki-internal,gpki-internal", names());

		XSignWebPlugin.setPKIType("GPKI");
		assertEquals("gpki-internal", names());
		XSignWebPlugin.setPKIType("unknown");
		// An unknown name leaves only the NPKI folder listed.
		assertEquals("npki-internal", names());

		XSignWebPlugin.setSDCardPath(sdCard.getPath());
		bridge.setStorage(1);
		assertEquals("npki-sdcard", names());
		bridge.setStorage(2);
		// Storage 2 lists both places, internal first.
		assertEquals("npki-internal,npki-sdcard", names());

		File dir = new File(activity.getFilesDir(), "NPKI/yessign/USER/cn=npki-internal");
		// A kmCert.der placed beside the signing certificate; key type 2 lists it, by the CN of
		// its subject, instead of signCert.der. The PKI type is still the unknown one, so only
		// NPKI is read.
		Files.write(new File(dir, "kmCert.der").toPath(), selfSignedCert(keyPair(), "CN=envelope,O=yessign,C=kr", null));
		bridge.setStorage(0);
		bridge.setKeyType(2);
		assertEquals("envelope", names());
	}

	@Test
	public void deleteRemovesTheCertificateFromTheList() throws Exception {
		storeCert("first");
		storeCert("second");
		assertTrue(bridge.pki_certdel(0));
		assertEquals("second", names());

		// Once one certificate is left, index 1 is past the end, so nothing is deleted.
		assertFalse(bridge.pki_certdel(1));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_CERT_INDEX_OVER, bridge.getLastErr());
		assertEquals("second", names());
	}
}
