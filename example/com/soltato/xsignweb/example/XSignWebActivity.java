/*
 * Creates a WebView with JavaScript enabled, builds the plugin with this activity as both of its
 * first arguments, registers the plugin under the bridge name, and only then shows the WebView.
 */
package com.soltato.xsignweb.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.soltato.xsignweb.XSignWebPlugin;

/**
 * 앱의 몫: WebView에 XSignWebPlugin을 JavaScript 브리지로 등록
 */
public class XSignWebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		XSignWebPlugin plugin = new XSignWebPlugin(this, this, webView);
		webView.addJavascriptInterface(plugin, XSignWebPlugin.XSIGN_JAVASCRIPT_BRIDGE);
		setContentView(webView);
	}
}
