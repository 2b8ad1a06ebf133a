/*
 * Turns single values into standalone DER encodings (tag, length and content) and joins such
 * encodings into one SEQUENCE. It also reads them back: getNode picks one element's full encoding
 * out of a SEQUENCE, and getOctetString or getUTF8String then unwraps it. Every array going in or
 * out is a complete encoding, so one method's output can be passed straight to another.
 */
package com.soltato.magicxsign.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;

/**
 * DER helpers for the registry signature
 */
public class ASN1Util {

	/**
	 * For example, "a" encodes as 0C 01 61.
	 */
	public static byte[] setUTF8String(String sValue) throws IOException {
		return new DERUTF8String(sValue).getEncoded();
	}

	public static byte[] setUtcTime(Date date) throws IOException {
		return new DERUTCTime(date).getEncoded();
	}

	public static byte[] setOctetString(byte[] byValue) throws IOException {
		return new DEROctetString(byValue).getEncoded();
	}

	/**
	 * @param byElements elements already encoded, one after another
	 * @return a SEQUENCE of those elements
	 */
	public static byte[] setSequence(byte[] byElements) throws IOException {
		ASN1EncodableVector elements = new ASN1EncodableVector();
		ASN1InputStream in = new ASN1InputStream(byElements);
		// readObject gives null at the end of the input, so every concatenated element is taken;
		// empty input gives the empty SEQUENCE 30 00.
		for (ASN1Primitive element = in.readObject(); element != null; element = in.readObject())
			elements.add(element);
		in.close();
		// For example, 0C 01 61 followed by 04 00 gives 30 05 0C 01 61 04 00, and getNode(that, 1)
		// then returns 04 00.
		return new DLSequence(elements).getEncoded();
	}

	/**
	 * @return the whole encoding of the i-th element of the SEQUENCE
	 */
	public static byte[] getNode(byte[] bySequence, int i) throws IOException {
		return ASN1Sequence.getInstance(bySequence).getObjectAt(i).toASN1Primitive().getEncoded();
	}

	public static byte[] getOctetString(byte[] byNode) {
		return ASN1OctetString.getInstance(byNode).getOctets();
	}

	public static byte[] getUTF8String(byte[] byNode) {
		return ASN1UTF8String.getInstance(byNode).getString().getBytes(StandardCharsets.UTF_8);
	}
}
