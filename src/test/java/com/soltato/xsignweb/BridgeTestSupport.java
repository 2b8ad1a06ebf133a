/*
 * Base for the Robolectric tests: before each test it resets the plugin's static settings, starts
 * the example activity and fetches the object registered on its WebView, so every test calls the
 * bridge just as a page would. The static helpers build RSA key pairs, self-signed certificates
 * and an encrypted private key, and write them where the plugin reads certificates. The verify
 * helpers check what the bridge returns, using Bouncy Castle or the JDK.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.soltato.xsignweb.example.XSignWebActivity;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens the example activity and takes its bridge the way a page reaches it; makes certificates in the store. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestSupport {
	static final String PASSWORD = "pass1234!";
	static final String YESSIGN_PERSONAL = "1.2.410.200005.1.1.1";
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	/**
	 * A rotating cache of three key pairs shared by every test in the JVM, so 2048-bit generation
	 * runs at most three times; calls 0, 1 and 2 fill slots 0 to 2, and call 3 returns slot 0
	 * again, so only up to three keys made in a row differ.
	 */
	private static final KeyPair[] keyPairs = new KeyPair[3];
	private static int iNextKey = 0;

	XSignWebActivity activity;
	XSignWebPlugin bridge;

	/** a certificate made for a test: its key pair, DER and the key's random number */
	static class TestCert {
		KeyPair keyPair;
		byte[] byCert;
		byte[] byRandom;
	}

	@Before
	public void openBridge() {
		// The plugin keeps these settings in static fields that outlive a test and that some tests
		// change, so they are put back before the activity builds its plugin.
		XSignWebPlugin.iPKIType = 0x0F;
		XSignWebPlugin.iStorage = 0;
		XSignWebPlugin.sSDCardPath = "/sdcard";
		XSignWebPlugin.iKeyType = 1;
		XSignWebPlugin.iSignType = 2;
		XSignWebPlugin.bUseStaticSession = false;
		XSignWebPlugin.e2eSessionStatic = null;
		XSignWebPlugin.iLastError = 0;
		XSignWebPlugin.sLastError = null;
		// setup() runs onCreate, which registers the bridge.
		activity = Robolectric.buildActivity(XSignWebActivity.class).setup().get();
		bridge = bridgeOf(activity);
	}

	/** the object a page reaches as XSignWebPluginJSConnector on the WebView the activity set as content */
	static XSignWebPlugin bridgeOf(XSignWebActivity activity) {
		// The activity set the WebView as its content, so the WebView is child 0 of the content
		// frame; Robolectric's shadow records, by name, the objects added with
		// addJavascriptInterface.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (XSignWebPlugin) shadowOf(webView).getJavascriptInterface(XSignWebPlugin.XSIGN_JAVASCRIPT_BRIDGE);
	}

	static synchronized KeyPair keyPair() throws Exception {
		int i = iNextKey++ % keyPairs.length;
		if (keyPairs[i] == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPairs[i] = generator.generateKeyPair();
		}
		return keyPairs[i];
	}

	static byte[] selfSignedCert(KeyPair keyPair, String sSubject, String sPolicyOID) throws Exception {
		X500Name subject = new X500Name(sSubject);
		// Validity runs from one day before now to 365 days after; 365 * 86400000L is
		// 31,536,000,000 ms, which is past the int range, and the long literal keeps the product
		// from overflowing. The serial is 64 random bits, and the issuer equals the subject.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 365 * 86400000L), subject, keyPair.getPublic());
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		// A null OID leaves the certificate without a policies extension, as for the E2E server
		// and key-management certificates.
		if (sPolicyOID != null)
			builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
					new ASN1ObjectIdentifier(sPolicyOID), new DERSequence(new PolicyQualifierInfo("http://www.yessign.or.kr/cps.htm")))));
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(keyPair.getPrivate())).getEncoded();
	}

	/** stores a certificate as <root>/<PKI>/yessign/USER/<cn>/signCert.der + signPri.key */
	static TestCert storeCert(File root, String sPKI, String sCN, String sPassword) throws Exception {
		TestCert cert = new TestCert();
		cert.keyPair = keyPair();
		cert.byCert = selfSignedCert(cert.keyPair, "CN=" + sCN + ",OU=personal4IB,O=yessign,C=kr", YESSIGN_PERSONAL);
		cert.byRandom = new byte[20];
		new SecureRandom().nextBytes(cert.byRandom);
		// The PKCS#8 key is rebuilt with one extra attribute that holds byRandom as a BIT STRING
		// under a fixed OID; the VID tests expect the plugin to return this value.
		PrivateKeyInfo plain = PrivateKeyInfo.getInstance(cert.keyPair.getPrivate().getEncoded());
		PrivateKeyInfo withRandom = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(), new DERSet(
				new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(cert.byRandom)))));
		// Encrypted with password-based AES-256-CBC under the given password, so a wrong password
		// cannot open the key.
		byte[] byKey = new PKCS8EncryptedPrivateKeyInfoBuilder(withRandom).build(new JcePKCSPBEOutputEncryptorBuilder(
				NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC).build(sPassword.toCharArray())).getEncoded();
		File dir = new File(root, sPKI + "/yessign/USER/cn=" + sCN);
		// mkdirs returns false when the folder already exists, so each CN can be stored only once
		// per root and PKI folder in a test; the folder name carries a cn= prefix.
		assertTrue(dir.mkdirs());
		Files.write(new File(dir, "signCert.der").toPath(), cert.byCert);
		Files.write(new File(dir, "signPri.key").toPath(), byKey);
		return cert;
	}

	TestCert storeCert(String sCN) throws Exception {
		return storeCert(activity.getFilesDir(), "NPKI", sCN, PASSWORD);
	}

	/** the signer certificates of a CMS SignedData that verify over the content (detached when byContent is given) */
	static int verifiedSigners(byte[] bySignedData, byte[] byContent) throws Exception {
		// When content is given, the signature is treated as detached and checked over that
		// content; otherwise the content inside is used. The assertion fails on any signer that
		// does not verify, so the count equals the number of signers.
		CMSSignedData cms = byContent == null ? new CMSSignedData(bySignedData) : new CMSSignedData(new CMSProcessableByteArray(byContent), bySignedData);
		int iVerified = 0;
		for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
			// Takes the first certificate that matches the signer's identifier; if none is found,
			// next() throws.
			X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
			iVerified++;
		}
		return iVerified;
	}

	static boolean verifiesPKCS1(PublicKey key, byte[] byData, String sB64Signature) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(key);
		signature.update(byData);
		return signature.verify(Base64.getDecoder().decode(sB64Signature));
	}
}
