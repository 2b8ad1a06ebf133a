/*
 * Maps certificate policy OIDs to display names through a fixed table, and pulls one attribute
 * value out of a DN string; both are plain static lookups with no shared state.
 */
package com.soltato.xsignweb;

/**
 * 인증서 정책 OID 이름과 DN 값 읽기
 */
public class ParsePolicy {
	private static final String[][] sPolicyNames = {
		{"1.2.410.200005.1.1.1",	"yessign 범용(개인)"},
		{"1.2.410.200005.1.1.4",	"yessign 은행/보험용"},
		{"1.2.410.200005.1.1.5",	"yessign 범용(법인)"},
		{"1.2.410.200004.5.1.1.5",	"SignKorea 범용(개인)"},
		{"1.2.410.200004.5.2.1.2",	"KICA 범용(개인)"},
		{"1.2.410.200004.5.4.1.1",	"CrossCert 범용(개인)"},
		{"1.2.410.200012.1.1.1",	"TradeSign 범용(개인)"},
	};

	/**
	 * @param sOID 인증서 정책 OID
	 * @return 정책 이름 (모르는 OID는 그대로)
	 */
	public static String ParseOID(String sOID) {
		for (String[] sPolicy : sPolicyNames) {
			if (sPolicy[0].equals(sOID))
				return sPolicy[1];
		}
		return sOID;
	}

	/**
	 * @param sKey RDN 이름과 '=' (예: "o=", "cn="), 대소문자 무시
	 * @param sDN DN 문자열
	 * @return 그 RDN의 값 (없으면 null)
	 */
	public static String GetDataFromString(String sKey, String sDN) {
		if (sKey == null || sDN == null)
			return null;
		// Splits on commas and plus signs that are not preceded by a backslash, so escaped
		// separators stay in the value with their backslash; the first RDN whose start matches the
		// key wins.
		for (String sRDN : sDN.split("(?<!\\\\)[,+]")) {
			sRDN = sRDN.trim();
			if (sRDN.regionMatches(true, 0, sKey, 0, sKey.length()))
				return sRDN.substring(sKey.length());
		}
		return null;
	}
}
