/*
 * Stand-in for the vendor toolkit's SignedData: a CMS SignedData (ContentInfo) held and checked
 * by Bouncy Castle.
 */
package com.soltato.jcaos.cms;

import java.io.IOException;
import java.security.Provider;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.soltato.jcaos.exception.ParsingException;

public class SignedData {
	static final Provider BC = new BouncyCastleProvider();
	final CMSSignedData cms;

	SignedData(CMSSignedData cms) {
		this.cms = cms;
	}

	public static SignedData getInstance(byte[] bySignedData) throws ParsingException {
		try {
			return new SignedData(new CMSSignedData(bySignedData));
		} catch (Exception e) {
			throw new ParsingException("SignedData가 아닙니다: " + e.getMessage());
		}
	}

	public byte[] getEncoded() throws IOException {
		return cms.getEncoded(ASN1Encoding.DER);
	}

	/** checks every signer's signature over the detached content with the certificates inside */
	public void verify(byte[] byContent) throws SignatureException {
		try {
			CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(byContent), cms.getEncoded());
			for (SignerInformation signer : detached.getSignerInfos().getSigners()) {
				X509CertificateHolder cert = (X509CertificateHolder) detached.getCertificates().getMatches(signer.getSID()).iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)))
					throw new SignatureException("서명 검증 실패");
			}
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException("서명 검증 오류: " + e.getMessage(), e);
		}
	}
}
