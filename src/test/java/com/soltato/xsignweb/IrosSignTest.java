/*
 * Signs a small PDF-like file with the two stored certificates, both through the bridge and
 * through MakeIrosSign directly. It then takes each Base64 result apart into its four DER objects
 * and verifies the detached SignedData over the PDF bytes.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soltato.magicxsign.util.MakeIrosSign;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** registry PDF signatures: SignedData (detached), file name, time and PDF, one after another */
public class IrosSignTest extends BridgeTestSupport {
	private static final byte[] PW = PASSWORD.getBytes(StandardCharsets.UTF_8);
	private byte[] byPdf;

	@Before
	public void makePdf() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		pdf.write("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n".getBytes(StandardCharsets.US_ASCII));
		// Forty UTF-8 comment lines put non-ASCII bytes into the content.
		for (int i = 0; i < 40; i++)
			pdf.write(("% 등기 신청서 " + i + "\n").getBytes(StandardCharsets.UTF_8));
		pdf.write("%%EOF\n".getBytes(StandardCharsets.US_ASCII));
		byPdf = pdf.toByteArray();
		storeCert("first");
		storeCert("second");
	}

	/** @return the signers that verify over the PDF inside, after checking the file name and the PDF */
	private int check(String sB64) throws Exception {
		ASN1InputStream in = new ASN1InputStream(Base64.getDecoder().decode(sB64));
		byte[] bySignedData = in.readObject().getEncoded();
		assertEquals("신청서.pdf", ASN1UTF8String.getInstance(in.readObject()).getString());
		// The third object is skipped unread.
		in.readObject();
		assertArrayEquals(byPdf, ASN1OctetString.getInstance(in.readObject()).getOctets());
		// null here means nothing follows the fourth object.
		assertNull(in.readObject());
		return verifiedSigners(bySignedData, byPdf);
	}

	private static String field(String sJson, String sName) throws Exception {
		return new JSONObject(sJson).getString(sName);
	}

	@Test
	public void makeSignThenAddSignGiveSignaturesThatVerifyOverThePdf() throws Exception {
		String sSign = field(bridge.pki_iros_makesign(0, PASSWORD, "신청서.pdf", Base64.getEncoder().encodeToString(byPdf)), "irossign");
		assertEquals(1, check(sSign));
		// Unlike makesign, addsign takes the password as bytes, and it adds the second
		// certificate's signer to the same SignedData.
		String sTwo = field(bridge.pki_iros_addsign(1, PW, sSign), "irosaddsign");
		assertEquals(2, check(sTwo));
	}

	@Test
	public void sameCertificateTwiceOrWrongPasswordIsRefused() throws Exception {
		String sSign = field(bridge.pki_iros_makesign(0, PASSWORD, "신청서.pdf", Base64.getEncoder().encodeToString(byPdf)), "irossign");
		// Index 0 has already signed, so the same certificate is refused.
		assertNull(bridge.pki_iros_addsign(0, PW, sSign));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_SAMECERT, bridge.getLastErr());
		assertNull(bridge.pki_iros_addsign(1, "wrong".getBytes(), sSign));
		// A wrong password here gives the general PKI error code, not the wrong-password code of
		// the plain sign calls.
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_ERR, bridge.getLastErr());
		// Cleared so that the next assertion shows a code set by makesign itself.
		XSignWebPlugin.iLastError = 0;
		assertNull(bridge.pki_iros_makesign(0, "wrong", "신청서.pdf", Base64.getEncoder().encodeToString(byPdf)));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_ERR, bridge.getLastErr());
	}

	@Test
	public void indexCallsReadTheStore() throws Exception {
		MakeIrosSign iros = new MakeIrosSign();
		// The direct calls take a Context, and they take the PDF before the file name, the reverse
		// of the bridge's order.
		String sSign = iros.makeSignIndex(activity, 0, PW, Base64.getEncoder().encodeToString(byPdf), "신청서.pdf");
		assertEquals(1, check(sSign));
		assertEquals(2, check(iros.addSignIndex(activity, 1, PW, sSign)));
		// Index 2 is past the two stored certificates.
		assertNull(iros.makeSignIndex(activity, 2, PW, Base64.getEncoder().encodeToString(byPdf), "신청서.pdf"));
	}
}
