/*
 * Stand-in for the vendor toolkit's MagicXSign: the certificate store and the signatures made
 * with it, the cryptography by Bouncy Castle.
 *
 * A certificate is a folder <root>/<PKI>/<CA>/USER/<name>/ holding signCert.der (DER X.509) and
 * signPri.key (DER PKCS#8 EncryptedPrivateKeyInfo, PBES2), and optionally kmCert.der/kmPri.key.
 * Roots: storage 0 the context's files folder, 1 the SD card path, any other both.
 */
package com.soltato.magicxsign;

import android.content.Context;

import com.soltato.jcaos.pkcs.PKCS8;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.encoders.Hex;

public class MagicXSign {
	private static final Provider BC = new BouncyCastleProvider();
	private static final String[] sPKINames = {"NPKI", "GPKI", "PPKI", "MPKI"};	// bits 0x01, 0x02, 0x04, 0x08
	private static final String[] sKeyUsageNames = {"digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
	private static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

	private static final int ERR_MEDIA = 1001;
	private static final int ERR_INDEX = 1002;
	private static final int ERR_FILE = 1003;
	private static final int ERR_WRONG_PASSWORD = 2004;
	private static final int ERR_SIGN = 3001;
	private static final int ERR_NO_RANDOM = 3002;
	private static final int ERR_CERT = 3003;

	private Context context;
	private final List<File> certDirs = new ArrayList<File>();
	private final List<Integer> certTypes = new ArrayList<Integer>();
	private X509CertificateHolder attributeCert;

	public void Init(Context context, int iOption) {
		this.context = context;
	}

	public void MEDIA_Load(int iPKIType, int iMedia, int iKeyType, int iStorage, String sSDPath) throws MagicXSign_Exception {
		MEDIA_UnLoad();
		List<File> roots = new ArrayList<File>();
		if (iStorage != 1) {
			if (context == null)
				throw new MagicXSign_Exception(ERR_MEDIA, "시스템 정보가 없습니다");
			roots.add(context.getFilesDir());
		}
		if (iStorage != 0)
			roots.add(new File(sSDPath));
		for (File root : roots) {
			for (int i = 0; i < sPKINames.length; i++) {
				if ((iPKIType & (1 << i)) == 0)
					continue;
				List<File> found = new ArrayList<File>();
				File[] cas = new File(root, sPKINames[i]).listFiles();
				for (int j = 0; cas != null && j < cas.length; j++) {
					File[] users = new File(cas[j], "USER").listFiles();
					for (int k = 0; users != null && k < users.length; k++)
						if (new File(users[k], "signCert.der").isFile())
							found.add(users[k]);
				}
				Collections.sort(found);
				for (File dir : found) {
					certDirs.add(dir);
					certTypes.add(1 << i);
				}
			}
		}
	}

	public void MEDIA_UnLoad() throws MagicXSign_Exception {
		certDirs.clear();
		certTypes.clear();
	}

	public void Finish() throws MagicXSign_Exception {
		MEDIA_UnLoad();
		attributeCert = null;
		context = null;
	}

	public int MEDIA_GetCertCount() {
		return certDirs.size();
	}

	/** @param iKeyType 2: kmCert.der, any other: signCert.der */
	public byte[] MEDIA_ReadCert(int index, int iKeyType, int[] iCertType) throws MagicXSign_Exception {
		byte[] byCert = readFile(new File(certDir(index), iKeyType == 2 ? "kmCert.der" : "signCert.der"));
		if (iCertType != null)
			iCertType[0] = certTypes.get(index);
		return byCert;
	}

	/** @param iKeyType 2: kmPri.key, any other: signPri.key */
	public byte[] MEDIA_ReadPriKey(int index, int iKeyType) throws MagicXSign_Exception {
		return readFile(new File(certDir(index), iKeyType == 2 ? "kmPri.key" : "signPri.key"));
	}

	/** @param iSignType 1 CAdES-BES, 2 CMS SignedData (content attached), 3 PKCS#1 */
	public byte[] CMS_SignData(int iSignType, int index, byte[] byPassword, byte[] byData) throws MagicXSign_Exception {
		byte[] byCert = MEDIA_ReadCert(index, 1, null);
		PrivateKey key = privateKey(MEDIA_ReadPriKey(index, 1), byPassword);
		if (iSignType == 3)
			return rsaSign(key, byData);
		if (iSignType != 1 && iSignType != 2)
			throw new MagicXSign_Exception(ERR_SIGN, "지원하지 않는 서명 종류 [" + iSignType + "]");
		try {
			final X509CertificateHolder cert = new X509CertificateHolder(byCert);
			final byte[] byCertHash = iSignType == 1 ? MessageDigest.getInstance("SHA-256").digest(byCert) : null;
			CMSAttributeTableGenerator signedAttributes = new CMSAttributeTableGenerator() {
				public AttributeTable getAttributes(Map params) {
					ASN1EncodableVector attributes = new ASN1EncodableVector();
					attributes.add(new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) params.get(CONTENT_TYPE))));
					attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString((byte[]) params.get(DIGEST)))));
					attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
					if (byCertHash != null)
						attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
								new DERSet(new SigningCertificateV2(new ESSCertIDv2(byCertHash)))));
					return new AttributeTable(attributes);
				}
			};
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
					.setSignedAttributeGenerator(signedAttributes)
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(key), cert));
			generator.addCertificate(cert);
			return generator.generate(new CMSProcessableByteArray(byData), true).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new MagicXSign_Exception(ERR_SIGN, "서명 오류: " + e.getMessage());
		}
	}

	/** @return the raw SHA256withRSA signature */
	public byte[] CRYPTO_SignData(byte[] byCert, byte[] byPriKey, byte[] byPassword, byte[] byData) throws MagicXSign_Exception {
		return rsaSign(privateKey(byPriKey, byPassword), byData);
	}

	/** @return the key's random number (randomNum attribute of the PrivateKeyInfo) */
	public byte[] VID_GetRandom(byte[] byPriKey, byte[] byPassword) throws MagicXSign_Exception {
		ASN1Set attributes = PrivateKeyInfo.getInstance(decryptKey(byPriKey, byPassword)).getAttributes();
		for (int i = 0; attributes != null && i < attributes.size(); i++) {
			Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
			if (RANDOM_NUM.equals(attribute.getAttrType()))
				return ASN1BitString.getInstance(attribute.getAttrValues().getObjectAt(0)).getBytes();
		}
		throw new MagicXSign_Exception(ERR_NO_RANDOM, "개인키에 랜덤 값이 없습니다");
	}

	/** each key of the certificate decrypted with the old password and encrypted again (PBES2, AES-256-CBC) with the new */
	public boolean MEDIA_ChangePassword(int index, byte[] byOldPassword, byte[] byNewPassword) throws MagicXSign_Exception {
		File dir = certDir(index);
		List<File> keyFiles = new ArrayList<File>();
		List<byte[]> newKeys = new ArrayList<byte[]>();
		for (String sName : new String[] {"signPri.key", "kmPri.key"}) {
			File keyFile = new File(dir, sName);
			if (!keyFile.isFile())
				continue;
			PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(decryptKey(readFile(keyFile), byOldPassword));
			try {
				char[] cPassword = new String(byNewPassword, StandardCharsets.UTF_8).toCharArray();
				newKeys.add(new PKCS8EncryptedPrivateKeyInfoBuilder(keyInfo)
						.build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC).build(cPassword))
						.getEncoded());
			} catch (Exception e) {
				throw new MagicXSign_Exception(ERR_SIGN, "개인키 암호화 오류: " + e.getMessage());
			}
			keyFiles.add(keyFile);
		}
		for (int i = 0; i < keyFiles.size(); i++) {
			try {
				Files.write(keyFiles.get(i).toPath(), newKeys.get(i));
			} catch (IOException e) {
				throw new MagicXSign_Exception(ERR_FILE, "개인키 저장 오류: " + e.getMessage());
			}
		}
		return true;
	}

	/** removes the certificate's folder */
	public boolean MEDIA_DeleteCertificate(int index) throws MagicXSign_Exception {
		File dir = certDir(index);
		deleteTree(dir);
		return !dir.exists();
	}

	/**
	 * @param byCert certificate to parse and keep, null for the kept one
	 * @return the attribute's text, null where the certificate has none
	 */
	public String CERT_GetAttribute(byte[] byCert, int iAttribute, boolean bInit) throws MagicXSign_Exception {
		try {
			if (byCert != null)
				attributeCert = new X509CertificateHolder(byCert);
			X509CertificateHolder cert = attributeCert;
			Extensions extensions = cert.getExtensions();
			List<String> values = new ArrayList<String>();
			switch (iAttribute) {
			case 1:
				return "V" + cert.getVersionNumber();
			case 2:
				return cert.getSerialNumber().toString(16);
			case 3:
				return rfc2253(cert.getIssuer());
			case 4:
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cert.getNotBefore());
			case 5:
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cert.getNotAfter());
			case 6:
				return rfc2253(cert.getSubject());
			case 7:
				return new DefaultAlgorithmNameFinder().getAlgorithmName(cert.getSubjectPublicKeyInfo().getAlgorithm());
			case 8:
				return Hex.toHexString(cert.getSubjectPublicKeyInfo().getEncoded());
			case 9:
				AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(extensions);
				for (AccessDescription description : aia == null ? new AccessDescription[0] : aia.getAccessDescriptions())
					addNames(values, new GeneralNames(description.getAccessLocation()), true);
				break;
			case 10:
				AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(extensions);
				return aki == null || aki.getKeyIdentifier() == null ? null : Hex.toHexString(aki.getKeyIdentifier());
			case 11:
				SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(extensions);
				return ski == null ? null : Hex.toHexString(ski.getKeyIdentifier());
			case 12:
				KeyUsage keyUsage = KeyUsage.fromExtensions(extensions);
				for (int i = 0; keyUsage != null && i < sKeyUsageNames.length; i++)
					if (keyUsage.hasUsages(i < 8 ? 0x80 >> i : KeyUsage.decipherOnly))
						values.add(sKeyUsageNames[i]);
				break;
			case 13:
			case 14:
				CertificatePolicies policies = CertificatePolicies.fromExtensions(extensions);
				if (policies == null || policies.getPolicyInformation().length == 0)
					return null;
				PolicyInformation policy = policies.getPolicyInformation()[0];
				if (iAttribute == 14)
					return policy.getPolicyIdentifier().getId();
				if (policy.getPolicyQualifiers() == null || policy.getPolicyQualifiers().size() == 0)
					return null;
				PolicyQualifierInfo qualifier = PolicyQualifierInfo.getInstance(policy.getPolicyQualifiers().getObjectAt(0));
				if (PolicyQualifierId.id_qt_cps.equals(qualifier.getPolicyQualifierId()))
					return ((ASN1String) qualifier.getQualifier()).getString();
				UserNotice notice = UserNotice.getInstance(qualifier.getQualifier());
				return notice.getExplicitText() == null ? null : notice.getExplicitText().getString();
			case 15:
				addNames(values, GeneralNames.fromExtensions(extensions, org.bouncycastle.asn1.x509.Extension.subjectAlternativeName), false);
				break;
			case 16:
				CRLDistPoint crlDP = CRLDistPoint.fromExtensions(extensions);
				for (DistributionPoint point : crlDP == null ? new DistributionPoint[0] : crlDP.getDistributionPoints())
					if (point.getDistributionPoint() != null && point.getDistributionPoint().getType() == DistributionPointName.FULL_NAME)
						addNames(values, GeneralNames.getInstance(point.getDistributionPoint().getName()), true);
				break;
			default:
				throw new MagicXSign_Exception(ERR_CERT, "알 수 없는 인증서 속성 [" + iAttribute + "]");
			}
			return values.isEmpty() ? null : String.join(", ", values);
		} catch (MagicXSign_Exception e) {
			throw e;
		} catch (Exception e) {
			throw new MagicXSign_Exception(ERR_CERT, "인증서 속성 오류: " + e.getMessage());
		}
	}

	public String BASE64_Encode(byte[] byData) {
		return Base64.getEncoder().encodeToString(byData);
	}

	public byte[] BASE64_Decode(String sData) {
		return Base64.getDecoder().decode(sData);
	}

	private File certDir(int index) throws MagicXSign_Exception {
		if (index < 0 || index >= certDirs.size())
			throw new MagicXSign_Exception(ERR_INDEX, "인증서 Index 오류 [" + index + "]");
		return certDirs.get(index);
	}

	private static byte[] readFile(File file) throws MagicXSign_Exception {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new MagicXSign_Exception(ERR_FILE, "파일 읽기 오류: " + file.getName());
		}
	}

	/** @return DER PrivateKeyInfo; a key the password does not open is error 2004 */
	private static byte[] decryptKey(byte[] byPriKey, byte[] byPassword) throws MagicXSign_Exception {
		try {
			return new PKCS8(byPriKey).decrypt(byPassword).getEncoded();
		} catch (Exception e) {
			throw new MagicXSign_Exception(ERR_WRONG_PASSWORD, "인증서 비밀번호 오류");
		}
	}

	private static PrivateKey privateKey(byte[] byPriKey, byte[] byPassword) throws MagicXSign_Exception {
		try {
			return new PKCS8(byPriKey).decrypt(byPassword).getPrivateKey();
		} catch (Exception e) {
			throw new MagicXSign_Exception(ERR_WRONG_PASSWORD, "인증서 비밀번호 오류");
		}
	}

	private static byte[] rsaSign(PrivateKey key, byte[] byData) throws MagicXSign_Exception {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA", BC);
			signature.initSign(key);
			signature.update(byData);
			return signature.sign();
		} catch (Exception e) {
			throw new MagicXSign_Exception(ERR_SIGN, "서명 오류: " + e.getMessage());
		}
	}

	private static String rfc2253(X500Name name) throws IOException {
		return new X500Principal(name.getEncoded()).getName(X500Principal.RFC2253);
	}

	private static void addNames(List<String> values, GeneralNames names, boolean bURIOnly) {
		for (GeneralName name : names == null ? new GeneralName[0] : names.getNames())
			if (!bURIOnly || name.getTagNo() == GeneralName.uniformResourceIdentifier)
				values.add(name.getName().toString());
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		file.delete();
	}
}
