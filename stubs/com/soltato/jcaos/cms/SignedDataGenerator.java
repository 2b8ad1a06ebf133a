/*
 * Stand-in for the vendor toolkit's SignedDataGenerator: builds a CMS SignedData with Bouncy
 * Castle's ASN.1 classes, the caller signing the signed attributes that getTBSData hands out.
 */
package com.soltato.jcaos.cms;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import com.soltato.jcaos.exception.AlreadyExistSignerException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.jcaos.x509.X509Certificate;

public class SignedDataGenerator {
	private final SignedData oldSignedData;
	private boolean bIncludeContent = true;
	private byte[] byContent;
	private X509Certificate signerCert;
	private AlgorithmIdentifier digestAlgorithm;
	private ASN1Set signedAttributes;

	public SignedDataGenerator() {
		this(null);
	}

	/** keeps the signers and certificates of the given SignedData */
	public SignedDataGenerator(SignedData oldSignedData) {
		this.oldSignedData = oldSignedData;
	}

	public void dontIncludeContent() {
		bIncludeContent = false;
	}

	public void setContent(byte[] byContent) {
		this.byContent = byContent;
	}

	/** @return DER of the signed attributes (contentType, signingTime, messageDigest) that the caller signs */
	public byte[] getTBSData(X509Certificate cert, String sHash) throws AlreadyExistSignerException, NoSuchAlgorithmException, IOException {
		if (oldSignedData != null && oldSignedData.cms.getSignerInfos().get(new SignerId(cert.getIssuer(), cert.getSerialNumber())) != null)
			throw new AlreadyExistSignerException("서명에 인증서가 이미 존재합니다");
		digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(sHash);
		if (digestAlgorithm == null)
			throw new NoSuchAlgorithmException(sHash);
		byte[] byDigest = MessageDigest.getInstance(digestAlgorithm.getAlgorithm().getId(), SignedData.BC).digest(byContent);
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(byDigest))));
		signedAttributes = new DERSet(attributes);
		signerCert = cert;
		return signedAttributes.getEncoded(ASN1Encoding.DER);
	}

	/** @return the SignedData with the new signer beside the old ones */
	public SignedData composeSignedData(byte[] bySignature) throws UseOrderException, ParsingException {
		if (signedAttributes == null)
			throw new UseOrderException("getTBSData를 먼저 호출해야 합니다");
		ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
		ASN1EncodableVector certificates = new ASN1EncodableVector();
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		ASN1Set crls = null;
		if (oldSignedData != null) {
			org.bouncycastle.asn1.cms.SignedData old = org.bouncycastle.asn1.cms.SignedData.getInstance(oldSignedData.cms.toASN1Structure().getContent());
			digestAlgorithms.addAll(old.getDigestAlgorithms().toArray());
			if (old.getCertificates() != null)
				certificates.addAll(old.getCertificates().toArray());
			signerInfos.addAll(old.getSignerInfos().toArray());
			crls = old.getCRLs();
		}
		boolean bHasDigest = false;
		for (int i = 0; i < digestAlgorithms.size(); i++)
			bHasDigest |= digestAlgorithm.equals(digestAlgorithms.get(i));
		if (!bHasDigest)
			digestAlgorithms.add(digestAlgorithm);
		certificates.add(signerCert.toASN1Structure());
		signerInfos.add(new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(signerCert.toASN1Structure())),
				digestAlgorithm, signedAttributes, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				new DEROctetString(bySignature), null));
		ContentInfo content = new ContentInfo(CMSObjectIdentifiers.data, bIncludeContent ? new DEROctetString(byContent) : null);
		org.bouncycastle.asn1.cms.SignedData signedData = new org.bouncycastle.asn1.cms.SignedData(new DERSet(digestAlgorithms),
				content, new DERSet(certificates), crls, new DERSet(signerInfos));
		try {
			return new SignedData(new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, signedData)));
		} catch (CMSException e) {
			throw new ParsingException("SignedData 생성 오류: " + e.getMessage());
		}
	}
}
