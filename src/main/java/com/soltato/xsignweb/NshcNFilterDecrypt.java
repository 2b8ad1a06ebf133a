/*
 * Derives a hex key string from an input key and a static code, and decrypts hex-encoded AES data.
 * makeNshcEncKey mixes the input with its own MD5, combines its eight 8-character blocks by AND
 * and OR, and hashes the result together with the static code. It does this through the byte-wise
 * XOR, AND and OR helpers, which all truncate to the shorter input. AES_Decode turns a hex string
 * into bytes with string2hex and decrypts them with AES in ECB mode with PKCS5 padding. The static
 * code is shared by every instance and changes only through setCoworkCode.
 */
package com.soltato.xsignweb;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NshcNFilterDecrypt {
	static private String sCoworkCode = "COWORK_CODE_PLACEHOLDER";
		
	/**
	 * A null argument leaves the current code in place.
	 */
	public static void setCoworkCode(String sCode){
		if(sCode != null) sCoworkCode = sCode;
	}

	public String hex2string( byte[] data ) {
		StringBuffer strbuf = new StringBuffer();		
		for( int i = 0; i < data.length; i++)
			strbuf.append(String.format("%02x", data[i] & 0xff));
		return strbuf.toString();		
	};

	/**
	 * Reads two hex digits per byte, so "0aff" gives {0x0a, 0xff}; a trailing odd character is
	 * ignored, so "abc" gives one byte.
	 */
	public byte[] string2hex( String s ) {
		int len = s.length()/2;
		byte[] data = new byte[len];
		char[] chars = s.toCharArray();
		for(int i=0; i<data.length; i++) {
			int index = i*2;
			int v = Character.digit(chars[index], 16) << 4 | Character.digit(chars[index+1], 16);
			data[i] = (byte)(v & 0xff);
		}
		return data;
	};
	
	private byte[] makeXOR( String xsrc, String xkey ) {
		return makeXOR(xsrc.getBytes(), xkey.getBytes());
	};
	
	/**
	 * The output length is the shorter of the two inputs: 5 source bytes with a 3-byte key give 3
	 * bytes, and the rest of the source is dropped.
	 */
	private byte[] makeXOR( byte[] src, byte[] key ) {
		int s = src.length;
		if( src.length > key.length ) {
			s = key.length;
		}
		byte[] out = new byte[s];
		for( int i=0;i<out.length;i++) {
			out[i] = (byte)(src[i] ^ key[i]);
		}
		return out;
	};

	private byte[] makeAND( String xsrc, String xkey ) {
		return makeAND(xsrc.getBytes(), xkey.getBytes());
	};
	
	private byte[] makeAND( byte[] src, byte[] key ) {
		int s = src.length;
		if( src.length > key.length ) {
			s = key.length;
		}
		byte[] out = new byte[s];
		for( int i=0;i<out.length;i++) {
			out[i] = (byte)(src[i] & key[i]);
		}
		return out;
	};
	
	private byte[] makeOR( String xsrc, String xkey ) {
		return makeOR(xsrc.getBytes(), xkey.getBytes());
	};
	
	private byte[] makeOR( byte[] src, byte[] key ) {
		int s = src.length;
		if( src.length > key.length ) {
			s = key.length;
		}
		byte[] out = new byte[s];
		for( int i=0;i<out.length;i++) {
			out[i] = (byte)(src[i] | key[i]);
		}
		return out;
	};	
	
	private byte[] makeMD5( byte[] data ) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data);
		return md.digest();
	};

	public String makeNshcEncKey( String xkey ) throws NoSuchAlgorithmException {
		// 1. md5key = hex( MD5( key ) )
		// 2. xorkey = md5key xor key
		// 3. split key into 8 blocks of 8 chars:
		//    (AND of blocks 0..3) xor (OR of blocks 4..7), hashed and hex encoded
		// 4. result = hex( MD5( coworkCode xor ( xorkey xor step 3 ) ) )

		byte[] bkey = xkey.getBytes();
		// xmd5 is 32 hex characters, so the XOR with the key bytes keeps only 32 bytes.
		byte[] xmd5 = hex2string(makeMD5(bkey)).getBytes();
		byte[] xkey16 = makeXOR(xmd5, bkey);

		String[] key =  new String[8];
		// xkey must be at least 64 characters long; a shorter key throws
		// StringIndexOutOfBoundsException here.
		for(int i=0;i<8;i++) {
			key[i] = xkey.substring(i*8, (i*8)+8);
		}

		byte[] andKey = makeAND(makeAND(key[0], key[1]), makeAND(key[2], key[3]));
		byte[] orKey = makeOR(makeOR(key[4], key[5]), makeOR(key[6], key[7]));
		byte[] xenckey_md5 = makeXOR(xkey16, hex2string(makeMD5(makeXOR(andKey, orKey))).getBytes());

		return  hex2string(makeMD5(makeXOR(sCoworkCode.getBytes(), xenckey_md5)));
	};

	public byte[] AES_Decode(String hex, byte[] key) throws Exception {
		byte[] xplain;
		SecretKeySpec skeySpec;
		Cipher cipher;

		// AES needs a key of 16, 24 or 32 bytes; the 32-character hex string from makeNshcEncKey,
		// taken as bytes, is 32 bytes long.
		skeySpec = new SecretKeySpec(key, "AES");

		cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		xplain = cipher.doFinal(string2hex(hex));

		return xplain;
	};
};
