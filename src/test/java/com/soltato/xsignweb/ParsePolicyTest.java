/*
 * Checks the OID table lookup and the RDN matching of ParsePolicy with fixed strings.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParsePolicyTest {

	@Test
	public void knownPolicyOIDsGetTheirNameOthersStay() {
		assertEquals("yessign 은행/보험용", ParsePolicy.ParseOID("1.2.410.200005.1.1.4"));
		assertEquals("CrossCert 범용(개인)", ParsePolicy.ParseOID("1.2.410.200004.5.4.1.1"));
		assertEquals("1.2.410.200005.1.1.99", ParsePolicy.ParseOID("1.2.410.200005.1.1.99"));
	}

	@Test
	public void dnValueIsMatchedByKeyAtTheStartOfAnRDN() {
		// The OU value contains o=, which must not match, because keys are compared only at the
		// start of an RDN.
		String sDN = "CN=홍길동()0001,OU=personal4IB,OU=xo=not this,O=yessign,C=kr";
		assertEquals("yessign", ParsePolicy.GetDataFromString("o=", sDN));
		assertEquals("홍길동()0001", ParsePolicy.GetDataFromString("cn=", sDN));
		assertEquals("kr", ParsePolicy.GetDataFromString("C=", "cn=a, o=b, c=kr"));
		// An escaped comma stays in the value, backslash included.
		assertEquals("a\\,b", ParsePolicy.GetDataFromString("o=", "CN=x,O=a\\,b"));
		assertNull(ParsePolicy.GetDataFromString("l=", sDN));
	}
}
