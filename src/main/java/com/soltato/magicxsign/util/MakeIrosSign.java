/*
 * Builds and extends a signature container made of a detached SHA-256 RSA CMS SignedData followed
 * by a UTF-8 file name, a UTC signing time and an octet string holding the signed data. makeSign
 * creates the first signature from a certificate, an encrypted PKCS#8 key and the data. addSign
 * parses such a container, verifies the existing SignedData over its stored data and appends one
 * more signer; both use makeSignedData. The Index variants read the certificate and key from the
 * MagicXSign media store, the B64 variants take Base64 input, and all of them return Base64.
 * Static flags shared by every instance control console logging and a file dump of each result.
 */
package com.soltato.magicxsign.util;

import android.content.Context;
import android.os.Environment;

import com.soltato.JCAOSProvider;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.jcaos.cms.SignedDataGenerator;
import com.soltato.jcaos.exception.AlreadyExistSignerException;
import com.soltato.jcaos.exception.ParsingException;
import com.soltato.jcaos.exception.UseOrderException;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.magicxsign.MagicXSign;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MakeIrosSign
{
    /**
     * Static, so setLog, setLogFile and setLogPath change logging for every instance at once.
     */
    public static boolean bLog = false;
    public static boolean bLogFile = false;
    public static String sLogPath = "";
    static {
        JCAOSProvider.installProvider();
    };

    public static void setLog(boolean bDebug) 	{ bLog = bDebug; };
    public static void setLogFile(boolean bDebug)	{ bLogFile = bDebug; };
    public static void setLogPath(String s) 	{ sLogPath = s; };
	
	/**
	 * Positions of the four top-level elements, in the order makeSign writes them; addSign reads
	 * elements 0, 1 and 3 by these indexes.
	 */
	interface Nodes {
		public static final int SIGNEDDATA = 0;
		public static final int FILENAME = 1;
		public static final int MODTIME = 2;
		public static final int PDFINFO = 3;
	};
	
	private void printf(String msg) {
		if (bLog) System.out.println("[XSIGN][IROS] " + msg);
	}

	/**
	 * Writes only when bLogFile is set; a write failure is printed and never reaches the signing
	 * caller.
	 */
	private void saveFile(String filename, byte[] data) {
		if(bLogFile) {
			try {
				WriteFile(sLogPath, filename, data);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public String makeSignIndex(Context context, int certIndex, byte[] rand8, String b64Data, String filename) throws Exception {
		byte[] bData = null;
		byte[] bCert = null;
		byte[] bKey  = null;

		MagicXSign tool = new MagicXSign();
		tool.Init(context, 300);
		tool.MEDIA_Load(1, 3, 1, 3, Environment.getExternalStorageDirectory().getPath());
		
		// An index at or past the count returns null instead of throwing, and Finish still runs on
		// this early exit; with two certificates, index 2 returns null.
		if( tool.MEDIA_GetCertCount() <= certIndex) {
			System.out.println("- 인증서가 없습니다");
			tool.Finish();
			return null;
		}

		byte[] signData = null;
		try {
			bCert = tool.MEDIA_ReadCert(certIndex, 1, null);
			bKey = tool.MEDIA_ReadPriKey(certIndex, 1);
			bData = Base64.decode(b64Data);

			signData = this.makeSign(bCert, bKey, rand8, bData, filename);
		} finally {
			tool.Finish();
		}

		return new String(Base64.encode(signData));
	}
	
	public String addSignIndex(Context context, int certIndex, byte[] rand8, String b64Sign) throws Exception {

		byte[] bSign = null;
		byte[] bCert = null;
		byte[] bKey  = null;

		MagicXSign tool = new MagicXSign();
		tool.Init(context, 300);
		tool.MEDIA_Load(1, 3, 1, 3, Environment.getExternalStorageDirectory().getPath());
		
		if( tool.MEDIA_GetCertCount() <= certIndex) {
			System.out.println("- 인증서가 없습니다");
			tool.Finish();
			return null;
		}

		byte[] bMultiSign = null;
		try {
			bCert = tool.MEDIA_ReadCert(certIndex, 1, null);
			bKey = tool.MEDIA_ReadPriKey(certIndex, 1);
			bSign = Base64.decode(b64Sign);

			bMultiSign = addSign(bCert, bKey, rand8, bSign);
		} finally {
			tool.Finish();
		}

		return new String(Base64.encode(bMultiSign));
	}

	public String makeSignB64(String b64Cert, String b64PriKey, byte[] rand8, String b64Data, String fileName) throws Exception {
		byte[] bSign = null;
		byte[] bCert  = Base64.decode(b64Cert);
		byte[] bKey   = Base64.decode(b64PriKey);
		byte[] bData   = Base64.decode(b64Data);
		
		bSign = makeSign(bCert, bKey, rand8, bData, fileName);	
		return new String(Base64.encode(bSign));
	}
	
	public byte[] makeSign(byte[] bCert, byte[] bKey, byte[] rand8, byte[] bData, String fileName) throws Exception {
		printf(" makeSign Start"); 
		
		byte[] name = null;
		byte[] time = null;
		byte[] data = null;

		//////////////// setData ////////////////////
		X509Certificate cert = X509Certificate.getInstance(bCert);
		// The stored key is decrypted with rand8 before use, because makeSignedData signs with the
		// decrypted private key.
		PKCS8PrivateKeyInfo key = new PKCS8(bKey).decrypt(rand8);
		SignedData signedData = makeSignedData(null, cert, key, bData);
		
        name = ASN1Util.setUTF8String(fileName);
        // The signing time is taken now and is not covered by the signature, which makeSignedData
        // computed over bData before this element existed.
        time = ASN1Util.setUtcTime(new Date());
        data = ASN1Util.setOctetString(bData);

        // The four elements are written back to back with no enclosing wrapper, in the order given
        // by Nodes; addSign passes these bytes through ASN1Util.setSequence before indexing them.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(signedData.getEncoded());
        bos.write(name);
        bos.write(time);
        bos.write(data);

        saveFile(fileName+".sig", bos.toByteArray());
        printf(" makeSign End");
 		return bos.toByteArray();
	}
	
	public String addSignB64(String b64Cert, String b64Key, byte[] rand8, String b64Data) throws Exception {
        byte[] bSign = null;
        byte[] bCert  = Base64.decode(b64Cert);
        byte[] bKey   = Base64.decode(b64Key);
        byte[] bData   = Base64.decode(b64Data);
        
        bSign = addSign(bCert, bKey, rand8, bData);	
        return new String(Base64.encode(bSign));
	}
	
	public byte[] addSign(byte[] bCert, byte[] bKey, byte[] rand8, byte[] multiSign) throws Exception {
		printf(" addSign Start"); 
		
		byte[] name = null;
		byte[] time = null;
		byte[] data = null;

		//////////////// setData ////////////////////
		X509Certificate cert = X509Certificate.getInstance(bCert);
		PKCS8PrivateKeyInfo key = new PKCS8(bKey).decrypt(rand8);
		
		// Wraps the concatenated elements so that getNode can address them by position.
		multiSign = ASN1Util.setSequence(multiSign);
		byte[] signedData_node = ASN1Util.getNode(multiSign, Nodes.SIGNEDDATA);
		byte[] name_node = ASN1Util.getNode(multiSign, Nodes.FILENAME);
		byte[] data_node = ASN1Util.getOctetString(ASN1Util.getNode(multiSign, Nodes.PDFINFO));
		
		SignedData signedData = SignedData.getInstance(signedData_node);
		// The existing signatures are checked against the data carried in the container before
		// another signer is added to them.
		signedData.verify(data_node);
		signedData = makeSignedData(signedData, cert, key, data_node);
		
        // The file name is carried over from the input container, the time element is replaced by
        // the current time, and the data element is re-encoded unchanged.
        name = ASN1Util.setUTF8String(new String(ASN1Util.getUTF8String(name_node)));
        time = ASN1Util.setUtcTime(new Date());
        data = ASN1Util.setOctetString(data_node);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(signedData.getEncoded());
        bos.write(name);
        bos.write(time);
        bos.write(data);
        
        saveFile(new String(ASN1Util.getUTF8String(name_node))+".sig.sig", bos.toByteArray());
 		return bos.toByteArray();
	}

	private SignedData makeSignedData(SignedData oldSignData, X509Certificate cert,
			PKCS8PrivateKeyInfo key, byte[] bdata) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeySpecException, SignatureException,
			IOException, UseOrderException, AlreadyExistSignerException,
			ParsingException {
		byte[] tbs;
		byte[] sign;
		SignedDataGenerator generator = null;

		// Starting from oldSignData keeps its signers, so addSign yields a SignedData with one
		// more signer; null starts an empty one for makeSign.
		if (oldSignData == null) {
			generator = new SignedDataGenerator();
		} else {
			generator = new SignedDataGenerator(oldSignData);
		}

		// The content is left out of the SignedData, which is why makeSign and addSign carry the
		// data as a separate last element.
		generator.dontIncludeContent();
		generator.setContent(bdata);

		// Order matters: the content is set before the to-be-signed bytes are taken, and
		// composeSignedData must receive a signature over exactly these bytes, produced here
		// outside the generator with SHA256WithRSA from the JCAOS provider.
		tbs = generator.getTBSData(cert, "SHA256");
		Signature sig = Signature.getInstance("SHA256WithRSA", "JCAOS");
		sig.initSign(key.getPrivateKey());
		sig.update(tbs);

		sign = sig.sign();
		return generator.composeSignedData(sign);

	}

	private void BytePrint(String title, byte[] data, int size) {
		System.out.println("-["+title+"] Start ---------------------------------------");
		int pos = 0;
		for(int i=0; i<data.length; i++) {
			pos = i+1;
			// Ends a row after every size bytes: with size 4 and 10 bytes, the rows hold 4, 4 and
			// 2 values. A size of zero throws ArithmeticException.
			if ( pos %size  == 0 && pos / size > 0 )
				System.out.printf("%02x\n", data[i]);
			else
				System.out.printf("%02x ", data[i]);
		}
		System.out.println("\n-["+title+"]End   ---------------------------------------");
	}
	
	private void WriteFile(String path, String file, byte[] data) throws Exception { 
		try { 
			// A null or empty path falls back to /sdcard, and the file goes to path + "/" + file.
			// Any failure is printed and not rethrown, and try-with-resources closes the stream
			// either way.
			if (path == null) path = "/sdcard";
			if (path.length() == 0) path = "/sdcard";
			
			try (FileOutputStream fos = new FileOutputStream(path +"/"+ file)) {
				fos.write(data, 0, data.length); 
				fos.flush(); 
			}
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
	}
}
