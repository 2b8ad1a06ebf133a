/*
 * Checks that starting the example activity registers a plugin bound to that activity, that the
 * message calls show their text as a toast, and how the last error and the SDK flag are reported.
 */
package com.soltato.xsignweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class XSignWebActivityTest extends BridgeTestSupport {

	@Test
	public void startRegistersTheBridgeOnTheWebView() {
		assertNotNull(bridge);
		assertEquals(XSignWebPlugin.XSIGN_OK, bridge.getLastErr());
		// The plugin keeps the activity that created it.
		assertEquals(activity, bridge.lActivity);
	}

	@Test
	public void messagesShowAToastWithTheirText() {
		bridge.showToast("인증서를 선택하세요");
		assertEquals("인증서를 선택하세요", ShadowToast.getTextOfLatestToast());
		bridge.sendMessage("서명 완료");
		assertEquals("서명 완료", ShadowToast.getTextOfLatestToast());
		bridge.sendToast("비밀번호 오류");
		assertEquals("비밀번호 오류", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastErrorTellsCodeAndTextAndFlagIsKept() {
		// No certificate is stored, so the list is null and the no-certificate code is set.
		assertNull(bridge.pki_getcertlist("[\"name\"]"));
		assertEquals(XSignWebPlugin.XSIGN_ERR_PKI_NO_CERT, bridge.getLastErr());
		assertTrue(bridge.getLastErrString().contains("인증서가 없습니다"));
		XSignWebPlugin.setFinCertSdkLoaded(true);
		assertTrue(XSignWebPlugin.getFinCertSdkLoaded());
	}
}
