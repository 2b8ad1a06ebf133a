/*
 * Connects a WebView's JavaScript to on-device certificate signing and to end-to-end encryption;
 * the methods marked @JavascriptInterface are the ones page scripts call, and they name a
 * certificate by its index in the list loaded from storage. Every PKI helper creates a fresh
 * MagicXSign, calls Init and then MEDIA_Load with the static iPKIType, iKeyType, iStorage and
 * sSDCardPath settings, checks the index against MEDIA_GetCertCount, and releases the handle with
 * MEDIA_UnLoad and Finish in a finally block. Failures are not thrown to the page: they set the
 * static iLastError and sLastError and return null or false, and scripts read them back through
 * getLastErr and getLastErrString. Encryption keeps a session string in one of two slots chosen by
 * bUseStaticSession, and e2e_setServerCert has to run before e2e_encrypt. The _NSHC variants first
 * decrypt the passwords with NshcNFilterDecrypt, using a key built from a public key the caller
 * supplies.
 */
package com.soltato.xsignweb;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.soltato.e2e.MagicSE2;
import com.soltato.jcaos.exception.AlreadyExistSignerException;
import com.soltato.magicxsign.MagicXSign;
import com.soltato.magicxsign.MagicXSign_Exception;
import com.soltato.magicxsign.util.MakeIrosSign;

import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static settings, which every instance shares (PKI type, storage, key type, sign type,
 * error state, system context), with per-instance E2E state (e2eSession, sServerCert, sNSHCKey),
 * so changing a setting or creating another instance affects every plugin object in the process.
 */
public class XSignWebPlugin {
	
	/**
	 * Public and not final, so any caller can overwrite this reported text at runtime.
	 */
	public static String sVersion=" 1.4.x";
	//Root CA certificate (DER) passed to MagicSE_MakeSessionKey
	byte[] byRootCert = {
	(byte) 0x30, (byte) 0x82, (byte) 0x03, (byte) 0x5B, (byte) 0x30, (byte) 0x82, (byte) 0x02, (byte) 0x43,
	(byte) 0xA0, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x02, (byte) 0x02, (byte) 0x01, (byte) 0x01,
	(byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86,
	(byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x0B, (byte) 0x05, (byte) 0x00, (byte) 0x30,
	(byte) 0x5D, (byte) 0x31, (byte) 0x0B, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x03, (byte) 0x55,
	(byte) 0x04, (byte) 0x06, (byte) 0x13, (byte) 0x02, (byte) 0x4B, (byte) 0x52, (byte) 0x31, (byte) 0x16,
	(byte) 0x30, (byte) 0x14, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0A, (byte) 0x0C,
	(byte) 0x0D, (byte) 0x44, (byte) 0x72, (byte) 0x65, (byte) 0x61, (byte) 0x6D, (byte) 0x53, (byte) 0x65,
	(byte) 0x63, (byte) 0x75, (byte) 0x72, (byte) 0x69, (byte) 0x74, (byte) 0x79, (byte) 0x31, (byte) 0x12,
	(byte) 0x30, (byte) 0x10, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0B, (byte) 0x0C,
	(byte) 0x09, (byte) 0x4D, (byte) 0x61, (byte) 0x67, (byte) 0x69, (byte) 0x63, (byte) 0x53, (byte) 0x45,
	(byte) 0x76, (byte) 0x32, (byte) 0x31, (byte) 0x22, (byte) 0x30, (byte) 0x20, (byte) 0x06, (byte) 0x03,
	(byte) 0x55, (byte) 0x04, (byte) 0x03, (byte) 0x0C, (byte) 0x19, (byte) 0x44, (byte) 0x72, (byte) 0x65,
	(byte) 0x61, (byte) 0x6D, (byte) 0x53, (byte) 0x65, (byte) 0x63, (byte) 0x75, (byte) 0x72, (byte) 0x69,
	(byte) 0x74, (byte) 0x79, (byte) 0x20, (byte) 0x72, (byte) 0x6F, (byte) 0x6F, (byte) 0x74, (byte) 0x43,
	(byte) 0x41, (byte) 0x20, (byte) 0x32, (byte) 0x30, (byte) 0x34, (byte) 0x38, (byte) 0x30, (byte) 0x1E,
	(byte) 0x17, (byte) 0x0D, (byte) 0x31, (byte) 0x31, (byte) 0x30, (byte) 0x38, (byte) 0x32, (byte) 0x39,
	(byte) 0x30, (byte) 0x32, (byte) 0x33, (byte) 0x31, (byte) 0x31, (byte) 0x30, (byte) 0x5A, (byte) 0x17,
	(byte) 0x0D, (byte) 0x33, (byte) 0x36, (byte) 0x30, (byte) 0x38, (byte) 0x32, (byte) 0x39, (byte) 0x30,
	(byte) 0x32, (byte) 0x33, (byte) 0x31, (byte) 0x31, (byte) 0x30, (byte) 0x5A, (byte) 0x30, (byte) 0x5D,
	(byte) 0x31, (byte) 0x0B, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04,
	(byte) 0x06, (byte) 0x13, (byte) 0x02, (byte) 0x4B, (byte) 0x52, (byte) 0x31, (byte) 0x16, (byte) 0x30,
	(byte) 0x14, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0A, (byte) 0x0C, (byte) 0x0D,
	(byte) 0x44, (byte) 0x72, (byte) 0x65, (byte) 0x61, (byte) 0x6D, (byte) 0x53, (byte) 0x65, (byte) 0x63,
	(byte) 0x75, (byte) 0x72, (byte) 0x69, (byte) 0x74, (byte) 0x79, (byte) 0x31, (byte) 0x12, (byte) 0x30,
	(byte) 0x10, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0B, (byte) 0x0C, (byte) 0x09,
	(byte) 0x4D, (byte) 0x61, (byte) 0x67, (byte) 0x69, (byte) 0x63, (byte) 0x53, (byte) 0x45, (byte) 0x76,
	(byte) 0x32, (byte) 0x31, (byte) 0x22, (byte) 0x30, (byte) 0x20, (byte) 0x06, (byte) 0x03, (byte) 0x55,
	(byte) 0x04, (byte) 0x03, (byte) 0x0C, (byte) 0x19, (byte) 0x44, (byte) 0x72, (byte) 0x65, (byte) 0x61,
	(byte) 0x6D, (byte) 0x53, (byte) 0x65, (byte) 0x63, (byte) 0x75, (byte) 0x72, (byte) 0x69, (byte) 0x74,
	(byte) 0x79, (byte) 0x20, (byte) 0x72, (byte) 0x6F, (byte) 0x6F, (byte) 0x74, (byte) 0x43, (byte) 0x41,
	(byte) 0x20, (byte) 0x32, (byte) 0x30, (byte) 0x34, (byte) 0x38, (byte) 0x30, (byte) 0x82, (byte) 0x01,
	(byte) 0x22, (byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48,
	(byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x00,
	(byte) 0x03, (byte) 0x82, (byte) 0x01, (byte) 0x0F, (byte) 0x00, (byte) 0x30, (byte) 0x82, (byte) 0x01,
	(byte) 0x0A, (byte) 0x02, (byte) 0x82, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0xD3, (byte) 0xB7,
	(byte) 0x6D, (byte) 0x74, (byte) 0x8F, (byte) 0x09, (byte) 0x63, (byte) 0x3D, (byte) 0xD7, (byte) 0x8B,
	(byte) 0x51, (byte) 0x29, (byte) 0xE1, (byte) 0x16, (byte) 0x8D, (byte) 0x86, (byte) 0x21, (byte) 0x1F,
	(byte) 0x13, (byte) 0x95, (byte) 0x7B, (byte) 0x3E, (byte) 0x9B, (byte) 0xC1, (byte) 0xE8, (byte) 0xC4,
	(byte) 0x7D, (byte) 0xD1, (byte) 0x64, (byte) 0xE1, (byte) 0x88, (byte) 0x66, (byte) 0x3C, (byte) 0xA6,
	(byte) 0x14, (byte) 0xA9, (byte) 0xCA, (byte) 0xF4, (byte) 0xE6, (byte) 0x88, (byte) 0xB9, (byte) 0xC2,
	(byte) 0x98, (byte) 0x84, (byte) 0x4D, (byte) 0xD4, (byte) 0xA9, (byte) 0x4E, (byte) 0xBD, (byte) 0x07,
	(byte) 0x82, (byte) 0x2D, (byte) 0xE4, (byte) 0x3F, (byte) 0x0D, (byte) 0x02, (byte) 0x07, (byte) 0x7E,
	(byte) 0x43, (byte) 0xBB, (byte) 0x7F, (byte) 0x59, (byte) 0xBC, (byte) 0x2C, (byte) 0xC0, (byte) 0x6F,
	(byte) 0x6F, (byte) 0xF6, (byte) 0x9E, (byte) 0xBF, (byte) 0xD9, (byte) 0x57, (byte) 0x22, (byte) 0x38,
	(byte) 0x6E, (byte) 0x94, (byte) 0x1A, (byte) 0x55, (byte) 0xE4, (byte) 0x95, (byte) 0x68, (byte) 0xB6,
	(byte) 0x0A, (byte) 0xDF, (byte) 0x60, (byte) 0xA7, (byte) 0xEF, (byte) 0x1C, (byte) 0x79, (byte) 0x90,
	(byte) 0xE0, (byte) 0xDB, (byte) 0x8B, (byte) 0x2B, (byte) 0x1E, (byte) 0xC6, (byte) 0x4E, (byte) 0x01,
	(byte) 0xC9, (byte) 0xEF, (byte) 0xBF, (byte) 0x08, (byte) 0xB4, (byte) 0x74, (byte) 0xDE, (byte) 0xBE,
	(byte) 0x73, (byte) 0xCD, (byte) 0x09, (byte) 0xB3, (byte) 0x2B, (byte) 0x4E, (byte) 0xB7, (byte) 0x5C,
	(byte) 0x95, (byte) 0xBF, (byte) 0xC1, (byte) 0x58, (byte) 0xFD, (byte) 0x73, (byte) 0xAF, (byte) 0x61,
	(byte) 0x44, (byte) 0x8C, (byte) 0x5B, (byte) 0x42, (byte) 0xBA, (byte) 0x21, (byte) 0x84, (byte) 0x00,
	(byte) 0xBC, (byte) 0x77, (byte) 0x42, (byte) 0xF3, (byte) 0xFA, (byte) 0xDF, (byte) 0xA1, (byte) 0xD1,
	(byte) 0xAA, (byte) 0x38, (byte) 0x3C, (byte) 0x0F, (byte) 0xC8, (byte) 0x89, (byte) 0xF4, (byte) 0xAE,
	(byte) 0x84, (byte) 0xE2, (byte) 0xF8, (byte) 0x0C, (byte) 0xC1, (byte) 0x7C, (byte) 0x2F, (byte) 0x7C,
	(byte) 0x43, (byte) 0xFD, (byte) 0x1C, (byte) 0xF2, (byte) 0x53, (byte) 0x9D, (byte) 0x6A, (byte) 0xBB,
	(byte) 0x0B, (byte) 0xC1, (byte) 0xDA, (byte) 0x37, (byte) 0xF0, (byte) 0x36, (byte) 0xBB, (byte) 0x73,
	(byte) 0x1D, (byte) 0x7A, (byte) 0x73, (byte) 0x61, (byte) 0x6C, (byte) 0x95, (byte) 0x4D, (byte) 0xA7,
	(byte) 0xF3, (byte) 0xA3, (byte) 0xE7, (byte) 0x2E, (byte) 0xEB, (byte) 0x35, (byte) 0x88, (byte) 0x96,
	(byte) 0xDE, (byte) 0xA3, (byte) 0x34, (byte) 0x62, (byte) 0xD4, (byte) 0x8D, (byte) 0x6D, (byte) 0x6C,
	(byte) 0x1D, (byte) 0x38, (byte) 0x6C, (byte) 0x54, (byte) 0xB0, (byte) 0x5F, (byte) 0xF6, (byte) 0x99,
	(byte) 0xB9, (byte) 0x63, (byte) 0x2E, (byte) 0x15, (byte) 0x3D, (byte) 0xB5, (byte) 0x9B, (byte) 0x98,
	(byte) 0xF3, (byte) 0xC0, (byte) 0x37, (byte) 0x7D, (byte) 0xFF, (byte) 0x61, (byte) 0x19, (byte) 0x20,
	(byte) 0xF1, (byte) 0x04, (byte) 0xA3, (byte) 0x0A, (byte) 0xA9, (byte) 0x24, (byte) 0xBF, (byte) 0xDE,
	(byte) 0x46, (byte) 0xA5, (byte) 0xFD, (byte) 0x54, (byte) 0x49, (byte) 0xF7, (byte) 0x1A, (byte) 0x13,
	(byte) 0xBD, (byte) 0xEB, (byte) 0xF9, (byte) 0x97, (byte) 0xD6, (byte) 0x2F, (byte) 0xE5, (byte) 0x01,
	(byte) 0x3B, (byte) 0x4D, (byte) 0x27, (byte) 0x84, (byte) 0x40, (byte) 0x1F, (byte) 0xB1, (byte) 0xE6,
	(byte) 0xF6, (byte) 0x75, (byte) 0x6A, (byte) 0xCC, (byte) 0x2F, (byte) 0x29, (byte) 0x02, (byte) 0x03,
	(byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0xA3, (byte) 0x26, (byte) 0x30, (byte) 0x24, (byte) 0x30,
	(byte) 0x12, (byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x13, (byte) 0x01, (byte) 0x01,
	(byte) 0xFF, (byte) 0x04, (byte) 0x08, (byte) 0x30, (byte) 0x06, (byte) 0x01, (byte) 0x01, (byte) 0xFF,
	(byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x30, (byte) 0x0E, (byte) 0x06, (byte) 0x03, (byte) 0x55,
	(byte) 0x1D, (byte) 0x0F, (byte) 0x01, (byte) 0x01, (byte) 0xFF, (byte) 0x04, (byte) 0x04, (byte) 0x03,
	(byte) 0x02, (byte) 0x02, (byte) 0x04, (byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A,
	(byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x0B,
	(byte) 0x05, (byte) 0x00, (byte) 0x03, (byte) 0x82, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x33,
	(byte) 0xFC, (byte) 0xD1, (byte) 0x52, (byte) 0x03, (byte) 0xBB, (byte) 0x09, (byte) 0xA0, (byte) 0xF9,
	(byte) 0x5C, (byte) 0xCD, (byte) 0x97, (byte) 0x03, (byte) 0x21, (byte) 0xD7, (byte) 0xB5, (byte) 0x1C,
	(byte) 0x52, (byte) 0xFC, (byte) 0x50, (byte) 0x71, (byte) 0x9B, (byte) 0x01, (byte) 0xD4, (byte) 0xDC,
	(byte) 0x96, (byte) 0xF0, (byte) 0x86, (byte) 0x21, (byte) 0x60, (byte) 0x0F, (byte) 0x61, (byte) 0x46,
	(byte) 0x00, (byte) 0x85, (byte) 0x0C, (byte) 0x7E, (byte) 0x18, (byte) 0xAF, (byte) 0x51, (byte) 0x3E,
	(byte) 0x7C, (byte) 0xC6, (byte) 0x06, (byte) 0x24, (byte) 0x8F, (byte) 0x60, (byte) 0x0A, (byte) 0x6B,
	(byte) 0xC9, (byte) 0x87, (byte) 0x48, (byte) 0x34, (byte) 0x6F, (byte) 0xD6, (byte) 0xAF, (byte) 0x1E,
	(byte) 0xA2, (byte) 0xAB, (byte) 0x5D, (byte) 0x7C, (byte) 0xD8, (byte) 0xFD, (byte) 0x73, (byte) 0x87,
	(byte) 0x68, (byte) 0xB8, (byte) 0x05, (byte) 0xB9, (byte) 0x4F, (byte) 0x19, (byte) 0xF5, (byte) 0x12,
	(byte) 0x04, (byte) 0xF8, (byte) 0xD4, (byte) 0xBA, (byte) 0xAB, (byte) 0xD3, (byte) 0xAA, (byte) 0x84,
	(byte) 0xEF, (byte) 0xB1, (byte) 0xA5, (byte) 0x17, (byte) 0xE5, (byte) 0xF9, (byte) 0xE4, (byte) 0xAF,
	(byte) 0x7B, (byte) 0x0C, (byte) 0x63, (byte) 0x98, (byte) 0xF1, (byte) 0x40, (byte) 0xA5, (byte) 0x9D,
	(byte) 0x8A, (byte) 0x24, (byte) 0x73, (byte) 0xA9, (byte) 0x87, (byte) 0xEE, (byte) 0xCD, (byte) 0x9C,
	(byte) 0x12, (byte) 0x22, (byte) 0x59, (byte) 0xC5, (byte) 0xE8, (byte) 0x16, (byte) 0xD9, (byte) 0x6C,
	(byte) 0xA3, (byte) 0x57, (byte) 0x00, (byte) 0x50, (byte) 0x10, (byte) 0x3F, (byte) 0x7F, (byte) 0x7A,
	(byte) 0xB0, (byte) 0xA2, (byte) 0xE7, (byte) 0x09, (byte) 0xCE, (byte) 0xC5, (byte) 0x9A, (byte) 0xD1,
	(byte) 0x3F, (byte) 0xF5, (byte) 0x06, (byte) 0x0F, (byte) 0x84, (byte) 0xA4, (byte) 0xE5, (byte) 0xC2,
	(byte) 0xF2, (byte) 0x6E, (byte) 0xA4, (byte) 0x2D, (byte) 0x9D, (byte) 0x2E, (byte) 0x5A, (byte) 0xE0,
	(byte) 0x00, (byte) 0xED, (byte) 0xC2, (byte) 0x4B, (byte) 0x43, (byte) 0x27, (byte) 0xC1, (byte) 0x11,
	(byte) 0x85, (byte) 0x12, (byte) 0xD2, (byte) 0x6E, (byte) 0xAE, (byte) 0xC2, (byte) 0xFB, (byte) 0x13,
	(byte) 0x8C, (byte) 0x01, (byte) 0x07, (byte) 0xC0, (byte) 0x4A, (byte) 0xCE, (byte) 0x90, (byte) 0x39,
	(byte) 0x87, (byte) 0x1D, (byte) 0x27, (byte) 0xAB, (byte) 0xC3, (byte) 0x53, (byte) 0x69, (byte) 0x4C,
	(byte) 0x43, (byte) 0x2C, (byte) 0xE2, (byte) 0x2B, (byte) 0x37, (byte) 0x63, (byte) 0x46, (byte) 0x1F,
	(byte) 0xF1, (byte) 0xE0, (byte) 0x20, (byte) 0x05, (byte) 0x21, (byte) 0xCF, (byte) 0xC1, (byte) 0x1F,
	(byte) 0x1F, (byte) 0x56, (byte) 0xD4, (byte) 0x60, (byte) 0x73, (byte) 0x09, (byte) 0x77, (byte) 0x5A,
	(byte) 0x54, (byte) 0xE1, (byte) 0x4F, (byte) 0x54, (byte) 0x21, (byte) 0xD4, (byte) 0xD3, (byte) 0x23,
	(byte) 0x3D, (byte) 0xEC, (byte) 0x75, (byte) 0x29, (byte) 0x91, (byte) 0xCF, (byte) 0xFA, (byte) 0xA0,
	(byte) 0xD9, (byte) 0x59, (byte) 0x31, (byte) 0x69, (byte) 0xA9, (byte) 0x3E, (byte) 0xD6, (byte) 0x99,
	(byte) 0xD2, (byte) 0xF4, (byte) 0x7F, (byte) 0x37, (byte) 0x87, (byte) 0x34, (byte) 0x62, (byte) 0x99,
	(byte) 0x9F, (byte) 0x7C, (byte) 0x47, (byte) 0x36, (byte) 0x64, (byte) 0xBE, (byte) 0xB9, (byte) 0x02,
	(byte) 0x6C, (byte) 0x10, (byte) 0xD6, (byte) 0xEA, (byte) 0x92, (byte) 0x36, (byte) 0xCC, (byte) 0xD6,
	(byte) 0xE2, (byte) 0x24, (byte) 0xC7, (byte) 0x04, (byte) 0x6A, (byte) 0xC5, (byte) 0x59
	};

	

	private long lMRSStartTime=0;
	
	//PKI Option
	public static final int			XSIGN_PKI_OPT_NONE                              = 0x0000;
	/**
	 * Each option is a distinct bit, so options combine with OR; for example USE_PKCS7 |
	 * NO_CONTENT gives 0x0001 | 0x0004 = 0x0005.
	 */
	public static final int			XSIGN_PKI_OPT_USE_PKCS7                         = 0x0001;
	public static final int			XSIGN_PKI_OPT_USE_CONTENT_INFO                  = 0x0002;   //EnvelopData ContentInfo 사용
	public static final int			XSIGN_PKI_OPT_NO_CONTENT                        = 0x0004;   //SignData Content 미상재
	public static final int			XSIGN_PKI_OPT_SET_CAPUBS                        = 0x0008;   //CAPUBS 검사 			
	public static final int			XSIGN_PKI_OPT_SIGNGATE                          = 0x0020;	//Signgate
	

	//add for choice PKI type
	public static int		iPKIType				= 0x0F;		//또는 15
	//NPKI:0x01	GPKI:0x02 	PPKI:0x04 	MPKI:0x08
	
	//add for USE sdcard storage
	public static int		iStorage				= 0;		//0x00:안드로이드(Default) 0x01:외부스토리지 0x02:양쪽
	/**
	 * Passed as the last argument of every MEDIA_Load call in this class; setSDCardPath replaces
	 * it and restores "/sdcard" when given null.
	 */
	public static String    sSDCardPath				= "/sdcard";
	/**
	 * Passed to every MEDIA_Load call, and also used directly as the key type by makeviddata
	 * (MEDIA_ReadPriKey) and getCertInfo (MEDIA_ReadCert); setKeyType writes it without range
	 * checks.
	 */
	public static int		iKeyType				= 1;		//1이면 SignPri/EncPri 2면 EnvelopPri 3이면 둘다
	
	
	//iSignType = 1 CAdES, 2 CMS, 3 PKCS#1
	public static int		iSignType 				= 2;//CMS
	
	public static final String XSIGN_JAVASCRIPT_BRIDGE  				  = "XSignWebPluginJSConnector";

	/**
	 * Codes stored in iLastError and returned to scripts by getLastErr; XSIGN_OK (0) means no
	 * error was recorded, and the other codes are grouped by hundreds by area (input/context, E2E,
	 * PKI, library errors, certificate management).
	 */
	public static final int XSIGN_OK										= 0;
	public static final int XSIGN_ERR_SYSTEM_CONTEXT_NULL					= 110;
	public static final int XSIGN_ERR_INPUT_NULL							= 120;
	public static final int XSIGN_ERR_SERVERCERT_NULL						= 130;
	
	/**
	 * Set by e2e_encrypt and e2e_decrypt whenever MagicSE2 throws; both also clear the current
	 * session at that point.
	 */
	public static final int XSIGN_ERR_E2E									= 210;
	
	/**
	 * General PKI failure set by the public wrappers when an exception escapes a helper, and on
	 * decryption failure in the _NSHC methods.
	 */
	public static final int XSIGN_ERR_PKI_ERR								= 300;
	/**
	 * Set by getCert, getCertKey, makesigndata, makesigndata_signature, makeviddata and
	 * makesigndata_ucpid when the index is not below MEDIA_GetCertCount.
	 */
	public static final int XSIGN_ERR_PKI_INPUT_WRONG						= 310;
	/**
	 * Set by pki_getcertlist when getCertInfo returns an empty array.
	 */
	public static final int XSIGN_ERR_PKI_NO_CERT							= 320;
	/**
	 * Chosen in every MagicXSign_Exception handler that sees the library's wrong-password error
	 * code, so scripts can tell a bad password apart from other signing failures.
	 */
	public static final int XSIGN_ERR_PKI_WRONGPASSWORD						= 330;
	/**
	 * Set by the signing and read helpers for any other library or Java error; getCert and
	 * getCertKey reuse it even though they only read.
	 */
	public static final int XSIGN_ERR_PKI_SIGN								= 340;
	/**
	 * makeviddata's counterpart of XSIGN_ERR_PKI_SIGN for failures other than a wrong password.
	 */
	public static final int XSIGN_ERR_PKI_RANDOM							= 350;
	/**
	 * Set only by pki_iros_addsign when MakeIrosSign.addSign throws AlreadyExistSignerException.
	 */
	public static final int XSIGN_ERR_PKI_SAMECERT							= 360;
	
	/**
	 * Set by pki_getcertlist when getCertInfo throws, for example when the filter text is not a
	 * valid JSON array.
	 */
	public static final int XSIGN_ERR_PKI_JAVAERROR							= 500;
	public static final int XSIGN_ERR_PKI_RESULT_NULL						= 510;
	/**
	 * Used by pki_certdel and the password-change methods when the index is not below the
	 * certificate count.
	 */
	public static final int XSIGN_ERR_PKI_CERT_INDEX_OVER					= 610;
	/**
	 * Set by pki_certdel when MEDIA_DeleteCertificate returns false, as opposed to throwing.
	 */
	public static final int XSIGN_ERR_PKI_CERT_DEL							= 620;
	/**
	 * Set by pki_certdel when the library or Java throws during load or delete.
	 */
	public static final int XSIGN_ERR_PKI_CERT_DEL_EXECEPRION				= 630;
	/**
	 * Set when MEDIA_ChangePassword returns false without throwing.
	 */
	public static final int XSIGN_ERR_PKI_CERT_CHANGEPASSWORD				= 650;
	/**
	 * Set when the password change throws anything other than the wrong-password error.
	 */
	public static final int XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION	= 660;
	
	public static final int XSIGN_ERR_MRS_INIT								= 800;
	public static final int XSIGN_ERR_MRS_MAKE_AUTH_CODE					= 810;
	public static final int XSIGN_ERR_MRS_GET_CERT							= 820;
	public static final int XSIGN_ERR_MRS_SAVE_CERT							= 830;
	public static final int XSIGN_ERR_MRS_STOP								= 840;
	public static final int XSIGN_ERR_MRS_TIMEOUT							= 850;
	public static final int XSIGN_ERR_MRS_EXECEPRION						= 860;
	
	//NSHC
	public static final int XSIGN_ERR_NSHC_ERR								= 900;
	
	/**
	 * Gates print; it starts true, so every print call writes to System.out until
	 * setDebugMode(false).
	 */
	public static boolean bDebug=true;
	/**
	 * Static, so switching it changes which session slot getE2ESession and setE2ESession use for
	 * every instance at once.
	 */
	public static boolean bUseStaticSession=false;
	/**
	 * Session slot shared by all instances; used only while bUseStaticSession is true.
	 */
	public static String e2eSessionStatic=null;
	
	/**
	 * Static, so concurrent calls from several pages or instances overwrite each other's code.
	 * Most methods write it only on failure, so scripts should read it right after a null or false
	 * result.
	 */
	public static int iLastError=0;
	public static String sLastError=null;
	/**
	 * Static and set only by the constructors when they get a non-null context; it feeds
	 * MagicXSign.Init, MagicSE2 and the Toast methods.
	 */
	public static Context gSystemContext=null;
	public WebView mWebView=null;
	/**
	 * Set by the three-argument constructor or by setActivity; the two-argument constructor clears
	 * it to null.
	 */
	public Activity lActivity=null;
	
	/**
	 * Per-instance session slot, used while bUseStaticSession is false.
	 */
	public String e2eSession=null;
	/**
	 * Pending server certificate from e2e_setServerCert; e2e_encrypt uses it to derive a session
	 * and sets it back to null after a successful encryption.
	 */
	public String sServerCert=null;
		
	/**
	 * Key derived by nshc_SetPublicKey and read by nshc_Decrypt, so the set call must come first;
	 * each _NSHC method calls both in that order.
	 */
	private String sNSHCKey=null;
	
	/**
	 * @param iTempKeyType 키 종류 (1: SignPri, EncPri | 2: EnvelopPri | 3:All)
	 * @return 설정된 키 종류
	 */
	public int setKeyType(int iTempKeyType){
		// Writes the shared static field, so the new key type applies to every later MEDIA_Load in
		// all instances.
		iKeyType = iTempKeyType;
		return iKeyType;
	}
	
	/**
	 * @param iTempStorage : 사용할 스토리지(Storage), ( 0:안드로이드(Default), 1:외부스토리지, 2:양쪽)
	 * @return 설정된 스토리지 값
	 */
	public int setStorage(int iTempStorage){		
		// Writes the shared static field; later MEDIA_Load calls in every instance use the new
		// storage choice.
		iStorage = iTempStorage;
		return iStorage;
	}
	
	/**
	 * @param setPKI : PKI 종류 (NPKI, PPKI, GPKI, MPKI), 그 외에는 NPKI
	 * @return 항상 0 반환
	 */
	public static int setPKIType(String setPKI) {
		// Compares names case-insensitively and stores exactly one bit, so "gpki" gives 0x02. null
		// or any unknown name gives 0x01. The initial 0x0F (0x01|0x02|0x04|0x08) only holds until
		// the first call.
		print("[XSignWebPlugin][pki_setPKIType]["+setPKI+"]");
		try{
			if(setPKI == null)
				iPKIType = 0x01;
			else if("NPKI".equalsIgnoreCase(setPKI))
				iPKIType = 0x01;
			
			else if("PPKI".equalsIgnoreCase(setPKI))
				iPKIType = 0x04;
			else if("GPKI".equalsIgnoreCase(setPKI))
				iPKIType = 0x02;
			else if("MPKI".equalsIgnoreCase(setPKI))
				iPKIType = 0x08;
			else
				iPKIType = 0x01;
		}catch (Exception e) {
			e.printStackTrace();
			iPKIType = 0x01;
		}
		return 0;
	}
	
	/**
 	 * @param SDCard : 사용할 SD 카드 경로 (null이면 "/sdcard")
	 * @return 항상 0 반환
	 */
	public static int setSDCardPath(String SDCard) {
		// The path is stored as given; no check is made that it exists.
		print("[XSignWebPlugin][pki_setSDCardPath]["+SDCard+"]");
		try{
			if(SDCard == null)
				sSDCardPath = "/sdcard";
			else
				sSDCardPath = SDCard;
		}catch (Exception e) {
			e.printStackTrace();
			sSDCardPath = "/sdcard";
		}
		return 0;
	}
	
	/**
	 * Replaces any earlier key in sNSHCKey, so the public key given to the most recent _NSHC call
	 * decides how later decryptions on this instance work.
	 */
	private void nshc_SetPublicKey(String sPublicKey) throws NoSuchAlgorithmException{
		NshcNFilterDecrypt nd = new NshcNFilterDecrypt();
		
		sNSHCKey = nd.makeNshcEncKey(sPublicKey);

	}
	
	//decrypt the NSHC encrypted password with the key made from the public key
	private byte[] nshc_Decrypt(String sEncPass) throws Exception{
		// Uses the bytes of sNSHCKey in the platform's default charset as the AES_Decode key; if
		// nshc_SetPublicKey never succeeded, sNSHCKey is null and getBytes throws, which the
		// callers report as a decryption error.
		NshcNFilterDecrypt nd = new NshcNFilterDecrypt();
		
		return nd.AES_Decode(sEncPass, sNSHCKey.getBytes());

	}
	
	/**
	 * Static pass-through to NshcNFilterDecrypt.setCoworkCode; not exposed to JavaScript.
	 */
	public static void NSHC_setCoworkCode(String code){
		NshcNFilterDecrypt.setCoworkCode(code);
	}
	
	/**
	 * Decrypts the password, signs with the global iSignType through makesigndata, and returns the
	 * raw Base64 signature, not the {"sign":...} JSON that pki_makeSign returns.
	 */
	@JavascriptInterface
	public String pki_makeSign_NSHC(int index, String certpassword, String sPlainText, String sPublicKey) {
		String sSignValue = null;
		byte[] byPassword = null;
		
		try{
			print("- makesign Start");
			print("- PlainText ["+sPlainText+"]");
			print("- CertIndex ["+index+"]");
			print("- CertPassword NSHC Encrypted ["+certpassword+"]");

			//NSHC
			try{
				// Decryption failures get their own message and return before any certificate
				// storage is opened.
				nshc_SetPublicKey(sPublicKey);
				byPassword = nshc_Decrypt(certpassword);
			}catch(Exception e){
				iLastError = XSIGN_ERR_PKI_ERR;
				sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n"+e.getMessage();
				return null;
			}

			// makesigndata has already recorded iLastError and sLastError when it returns null, so
			// this path returns without overwriting them.
			byte[] bySignData = makesigndata(index,sPlainText,byPassword,iSignType);
			if(bySignData == null)
				return null;
			
			// This instance is used only for BASE64_Encode; it is never given Init or MEDIA_Load.
			MagicXSign signer = new MagicXSign();
			sSignValue = signer.BASE64_Encode(bySignData);
			//Clear
			for(int ii=0;ii<byPassword.length;ii++)
				byPassword[ii]=0x00;
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:Sign] 오류\n"+e.getMessage();
			return null;
		}
		//Return
		return sSignValue;
	}


	
	/**
	 * Decrypts the password, then returns makeviddata's Base64 VID random string directly, with no
	 * JSON wrapper.
	 */
	@JavascriptInterface
	public String pki_makeVIDRandom_NSHC(int index, String certpassword, String sPublicKey) {
		String sVidRandom=null;
		byte[] byPassword = null;
		
		try{
			print("- makesign Start");
			print("- CertIndex ["+index+"]");
			print("- CertPassword NSHC Encrypted ["+certpassword+"]");

			//Random
			try{
				nshc_SetPublicKey(sPublicKey);
				byPassword = nshc_Decrypt(certpassword);
			}catch(Exception e){
				iLastError = XSIGN_ERR_PKI_ERR;
				sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n"+e.getMessage();
				return null;
			}
	
			// makeviddata records its own error on failure, so a null result is passed through
			// unchanged.
			sVidRandom = makeviddata(index, byPassword);
			//Clear
			for(int ii=0;ii<byPassword.length;ii++)
				byPassword[ii]=0x00;
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:VID] 오류\n"+e.getMessage();
			return null;
		}
		
		return sVidRandom;
	}
	
	
	
	/**
	 * Returns {"sign":...,"vidrandom":...}. The password is decrypted into two separate arrays
	 * because the first is zeroed right after signing; if one buffer served both steps,
	 * makeviddata would receive all zeros.
	 */
	@JavascriptInterface
	public String pki_makeSignAndVidRandom_NSHC(int index, String certpassword, String sPlainText,String sPublicKey) {
		byte[] byPassword = null;
		byte[] byPassword2 = null;
		String sSignValue = null;
		String sVidRandom = null;
		
		try{
			print("- makesign Start");
			print("- PlainText ["+sPlainText+"]");
			print("- CertIndex ["+index+"]");
			print("- CertPassword NSHC Encrypted ["+certpassword+"]");

			//NSHC
			try{
				nshc_SetPublicKey(sPublicKey);
				byPassword = nshc_Decrypt(certpassword);
				// Second, independent copy, kept intact for the VID step after byPassword is
				// wiped.
				byPassword2 = nshc_Decrypt(certpassword);
			}catch(Exception e){
				iLastError = XSIGN_ERR_PKI_ERR;
				sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n"+e.getMessage();
				return null;
			}
			
			//Sign
			byte[] bySignData = makesigndata(index,sPlainText,byPassword,iSignType);
			if(bySignData == null){
				print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL");
				return null;
			}
			//Clear
			for(int ii=0;ii<byPassword.length;ii++)
				byPassword[ii]=0x00;
			
			MagicXSign signer = new MagicXSign();
			sSignValue = signer.BASE64_Encode(bySignData);
			if(sSignValue==null){
				print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL");
				return null;
			}
			
			//VID Random
			sVidRandom = makeviddata(index, byPassword2);
			//Clear
			for(int ii=0;ii<byPassword2.length;ii++)
				byPassword2[ii]=0x00;
			// byPassword2 is wiped before this check, so the buffer is cleared even when the VID
			// step fails.
			if(sVidRandom==null){
				print("[XSIGN][pki_makeSignAndVidRandom] VID NULL");
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류\n"+e.getMessage();
			return null;
		}

		//Make JSON
		JSONObject oJson = new JSONObject();
		// Both keys are always present in the output, since nulls for either value return earlier.
		try {
			oJson.put("sign", sSignValue);
			oJson.put("vidrandom", sVidRandom);
		} catch (JSONException e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류2\n"+e.getMessage();
			return null;
		}
		//Return
		return oJson.toString();
	}
	

	
	/**
	 * Decrypts the old and new passwords, then changes the password of the certificate at
	 * iCertIndex. The boolean result comes only from iLastError, which is reset on entry and must
	 * still be XSIGN_OK at the end.
	 */
	@JavascriptInterface
	public boolean pki_certchagepassword_NSHC(int iCertIndex,String sOldPassword, String sNewPassword,String sPublicKey) {
		print("[XSIGN][pki_certchagepassword] Start");
		MagicXSign signer = null;
		boolean bRet=false;
		// Needed because the result is read back from iLastError; a code left by an earlier call
		// would otherwise make a successful change report false.
		iLastError = XSIGN_OK;

		try{
			print("[XSIGN][pki_certchagepassword] Index ["+iCertIndex+"]");
			print("[XSIGN][pki_certchagepassword] Old NSHC Encrypt ["+sOldPassword+"]");
			print("[XSIGN][pki_certchagepassword] New NSHC Encrypt ["+sNewPassword+"]");
			
			byte[] byOldPassword = null;
			byte[] byNewPassword = null;
			
			try{
				nshc_SetPublicKey(sPublicKey);
				byOldPassword = nshc_Decrypt(sOldPassword);
				byNewPassword = nshc_Decrypt(sNewPassword);
			}catch(Exception e){
				iLastError = XSIGN_ERR_PKI_ERR;
				sLastError = "[NSHC:Nfilter] nSaferDecrypt 오류\n"+e.getMessage();
				return false;
			}
			
			signer = new MagicXSign();

			try{
				signer.Init(gSystemContext,0);
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				// Only the upper bound is checked; with 2 certificates, index 2 sets
				// XSIGN_ERR_PKI_CERT_INDEX_OVER and the passwords are not touched.
				if( iCertIndex >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_CERT_INDEX_OVER;
				}else{
					// A false return sets the change-password code below, while a thrown
					// MagicXSign_Exception is sorted into wrong-password or general failure in the
					// catch.
					bRet = signer.MEDIA_ChangePassword(iCertIndex,byOldPassword,byNewPassword);
					//Clear
					for(int ii=0;ii<byOldPassword.length;ii++)
						byOldPassword[ii]=0x00;
					for(int ii=0;ii<byNewPassword.length;ii++)
						byNewPassword[ii]=0x00;
					if(bRet == false){
						//인증서 변경 오류
						iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD;
					}
				}
			}catch (MagicXSign_Exception e) {
				// Only the wrong-password error code gets its own result code; every other library
				// code is folded into the exception code, with the library's number kept in
				// sLastError.
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[XSIGN] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
					sLastError = "[XSIGN:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
				sLastError = "[PKI] 오류\n"+e.getMessage();
			}finally {
				//Clear
				signer.MEDIA_UnLoad();
				// Runs on every path, including the index-over branch, so the loaded media and the
				// library handle are released before returning.
				signer.Finish();
			}
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
			sLastError = "[PKI] 오류2\n"+e.getMessage();
		}
		
		// Any code set in the branches above, whether from a false return or an exception, turns
		// into false here.
		if(iLastError!=XSIGN_OK){
			return false;
		}
		
		return true;
	}
	
	
	
	
	/**
	 * Switching does not copy the session between slots; for example, turning it on while only
	 * e2eSession holds a session makes getE2ESession return the possibly null static slot, and
	 * e2e_checkSession then reports 1.
	 */
	@JavascriptInterface
	public boolean setUseStaticSession(boolean bUse){
		bUseStaticSession = bUse;
		return bUseStaticSession;
	}
	
	/**
	 * Every E2E method reads the session through this method, so the flag decides which slot it
	 * sees.
	 */
	public String getE2ESession(){
		if(bDebug){
			print("[XSIGN][getE2ESession] UseStatic["+bUseStaticSession+"]");
		}
		if(bUseStaticSession)
			return e2eSessionStatic;
		else
			return e2eSession;
		
	}
	/**
	 * Writes only the slot the flag currently selects; the other slot keeps its value.
	 */
	public void setE2ESession(String sSessionData){
		if(bUseStaticSession){
			e2eSessionStatic = sSessionData;
			print("[XSIGN][setE2ESession] Static True");
		}else{
			e2eSession = sSessionData;
			print("[XSIGN][setE2ESession] Static False");
		}
	}
	
	/**
	 * Clears only the selected slot, so after a mode switch the other slot can still hold an old
	 * session.
	 */
	public void resetE2ESession(){
		setE2ESession(null);
	}
	
	
	/**
	 * A null context leaves the previous static gSystemContext in place, and a non-null one
	 * replaces it for every existing instance. lActivity is always reset to null here.
	 */
	public XSignWebPlugin(Context _context,WebView _view) {
		if(_context != null){
			gSystemContext = _context;
		}
		lActivity = null;
		print("---------------------------------------");
		print("- XSignWebPlugin Init");
		print("---------------------------------------");
		
		e2eSession = null;
		sServerCert = null;
		
		mWebView = _view;
	}
	/**
	 * Like the two-argument constructor, but a null activity leaves lActivity unchanged instead of
	 * clearing it.
	 */
	public XSignWebPlugin(Context _context, Activity _activity, WebView _view) {
		if(_context != null){
			gSystemContext = _context;
		}
		if(_activity!=null){
			lActivity = _activity;
		}
		print("---------------------------------------");
		print("- XSignWebPlugin Init");
		print("---------------------------------------");
		
		e2eSession = null;
		sServerCert = null;
		
		mWebView = _view;
	}
	public void setActivity(Activity _activity){
		lActivity = _activity;
	}

	/**
	 * Read by the signing wrappers that pass iSignType to makesigndata; makesigndata_ucpid always
	 * signs with type 2, whatever this value is.
	 */
	public static void setSignType(int _Sign){
		iSignType = _Sign;
	}
	
	
	/**
	 * Affects only output sent through print; lines written with System.out.println directly are
	 * not gated by it.
	 */
	public static void  setDebugMode(boolean _mode) {
		bDebug = _mode; 
	}
	
	/**
	 * Every diagnostic line in this class that goes through here is dropped when bDebug is false.
	 */
	public static void print(String sMessage) {
		try {
			if (bDebug)
				System.out.println(sMessage);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[print] [" + e.getMessage() +"]");
		}
	}
	
	/**
	  get message e2e session information
	  *
	  *	1: no session
	  	0: Normal.
	  */
	@JavascriptInterface
	public int e2e_checkSession(){
		// Reflects only the slot the current bUseStaticSession selects, so the same session can
		// report 0 or 1 depending on that flag.
		print("[XSignWebPlugin][checkSession]");
		
		if(getE2ESession()==null)
			return 1;
		else
			return 0;
	}
	
	/**
	 * 암호화 응답(서버)인증서 등록
	 * @param _server
	 * @return 0 : 성공
	 */
	@JavascriptInterface
	public int e2e_setServerCert(String _server){
		// Clears the selected session first, so the next e2e_encrypt derives a new session from
		// this certificate. Passing null clears both the pending certificate and the session, and
		// the next e2e_encrypt then fails with XSIGN_ERR_SERVERCERT_NULL.
		print("[XSignWebPlugin][e2e_setServerCert]["+_server+"]");
		
		resetE2ESession();
		sServerCert = _server;
		
		return 0;
	}
	
	/**
	 * 암호화(암호화)
	 * @param _plain
	 * @return 성공하면 e2e 암호화 문서 반환 실패하면 null 반환
	 */
	@JavascriptInterface
	public String e2e_encrypt(String _plain){
		// Derives a session from the pending server certificate when one is set, encrypts the
		// plain text with the current session, and then derives the session again and drops the
		// certificate. In per-instance mode each call therefore needs its own e2e_setServerCert,
		// while static mode can keep reusing the stored session.
		MagicSE2 magicSE;
		String e2ecipher = null;
		print("[XSignWebPlugin][e2e_encrypt]");
		print("[XSignWebPlugin][e2e_encrypt:sServerCert]["+sServerCert+"]");
		if(gSystemContext == null){
			iLastError = XSIGN_ERR_SYSTEM_CONTEXT_NULL;
			sLastError = "[E2E:ENC] 시스템 정보가 없습니다";
			return null;
		}
		if(_plain == null){
			iLastError = XSIGN_ERR_INPUT_NULL;
			sLastError = "[E2E:ENC] 암호 원문이 없습니다";
			return null;
		}
		// Without a pending certificate, encryption goes on only in static mode with an existing
		// session; no certificate and no session, or no certificate in per-instance mode, both
		// fail with XSIGN_ERR_SERVERCERT_NULL.
		if(sServerCert == null){
			if(getE2ESession() == null){
				iLastError = XSIGN_ERR_SERVERCERT_NULL;
				sLastError = "[E2E:ENC] 서버인증서가 없습니다";
				return null;
			}else if(!bUseStaticSession){
				iLastError = XSIGN_ERR_SERVERCERT_NULL;
				sLastError = "[E2E:ENC] 서버인증서가 없습니다.";
				return null;
			}
		}
		
		try{
			magicSE = new MagicSE2(gSystemContext);
			
			// The derivation takes the server certificate, the current session (null on the first
			// call after a reset) and byRootCert, and its result becomes the session used for the
			// encryption below.
			if(sServerCert!=null){
				setE2ESession(magicSE.MagicSE_MakeSessionKey(sServerCert, getE2ESession(),byRootCert));
			}
			
			print("[XSignWebPlugin][e2e_encrypt:SessionKey]");
			
			// getBytes uses the platform default charset, which on Android is UTF-8, matching the
			// UTF-8 decoding in e2e_decrypt.
			e2ecipher = magicSE.MagicSE_EncData(getE2ESession(), _plain.getBytes());
			print("[XSignWebPlugin][e2e_encrypt:EncData][" +e2ecipher+"]");
			
			// Stores a second derivation built from the session just used, and then clears
			// sServerCert so the next call takes the no-certificate branch above.
			if(sServerCert!=null){
				setE2ESession(magicSE.MagicSE_MakeSessionKey(sServerCert,getE2ESession(),byRootCert));
				sServerCert=null;
			}
		}catch (Exception e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_E2E;
			sLastError = "[E2E:ENC] 오류\n"+e.getMessage();
			
			System.out.println("[XSignWebPlugin][e2e_encrypt:EncData][Error:"+e.getMessage() +"]");
			
			// After a failure the session is cleared; if the failure came before sServerCert was
			// cleared, the certificate stays pending and a retry can derive a new session from it.
			resetE2ESession();
			
			return null;
		}
		return e2ecipher;
	}
	
	/**
	 * 암호화 된 문서를 복호화 하는 부분
	 * @param _cipher
	 * @return 성공하면  복호화 원문 string리턴 실패하면 null 리턴
	 */
	@JavascriptInterface
	public String e2e_decrypt(String _cipher){
		// Decrypts with the currently selected session and returns the result as a UTF-8 string,
		// or null with iLastError set.
		print("[XSignWebPlugin][e2e_decrypt]["+_cipher+"]");
		
		if(gSystemContext == null){
			iLastError = XSIGN_ERR_SYSTEM_CONTEXT_NULL;
			sLastError = "[E2E:DEC] 시스템 정보가 없습니다";
			return null;
		}
		// Texts shorter than two characters, for example "A", are rejected as missing input before
		// MagicSE2 is created.
		if(_cipher == null || _cipher.length()<2){
			iLastError = XSIGN_ERR_INPUT_NULL;
			sLastError = "[E2E:DEC] 암호 스트링이 없습니다";
			return null;
		}
		// Rejects the call only when neither a session nor a pending certificate exists.
		if(getE2ESession() == null){
			if(sServerCert==null){
				iLastError = XSIGN_ERR_SERVERCERT_NULL;
				sLastError = "[E2E:DEC] 서버인증서가 없습니다";
				return null;
			}
		}
		
		byte[] plain = null;
		MagicSE2 magicSE = null;
		try{
			magicSE = new MagicSE2(gSystemContext);
			plain = magicSE.MagicSE_DecData(getE2ESession(),_cipher);
			return new String(plain,"utf-8");
		}catch (Exception e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_E2E;
			sLastError = "[E2E:DEC] 오류\n"+e.getMessage();
			// Any decryption failure also clears the selected session, so the next encryption
			// needs a new server certificate unless one is still pending.
			resetE2ESession();
		}
		return null;
		
	}
	
	/**
	 * Returns the code stored by the most recent failing call on any instance, since iLastError is
	 * static.
	 */
	@JavascriptInterface
	public int getLastErr(){
		return iLastError;
	}
	
	/**
	 * Message paired with getLastErr; it holds the library's own error text for library failures
	 * and can be null when no error was recorded yet.
	 */
	@JavascriptInterface
	public String getLastErrString(){
		return sLastError;
	}
	
	
	/**
	 * PKI sign
	 * return json object in the following forms
	 * {"sign":"encrypted signature"}
	 */	
	@JavascriptInterface
	public String pki_makeSign(int index, byte[] certpassword, String sPlainText) {
		// Signs the text bytes with the global iSignType through makesigndata, which records its
		// own errors, and wraps the Base64 signature as JSON.
		String sSignValue = null;
		try{
			byte[] bySignData = makesigndata(index,sPlainText,certpassword,iSignType);
			if(bySignData == null)
				return null;
			
			MagicXSign signer = new MagicXSign();
			sSignValue = signer.BASE64_Encode(bySignData);
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:Sign] 오류\n"+e.getMessage();
			return null;
		}
		
		//Make JSON
		JSONObject oJson = new JSONObject();
		try {
			oJson.put("sign", sSignValue);
		} catch (JSONException e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류2\n"+e.getMessage();
			return null;
		}
		//Return
		return oJson.toString();
	}
	
	/**
	 * PKI sign
	 * return json object in the following forms
	 * {"sign":"signature","cert":"certificate"}
	 */	
	@JavascriptInterface
	public String pki_makeSign_signature(int index, byte[] certpassword, String sPlainText) {
		// Any exception here returns null and leaves iLastError as makesigndata_signature set it.
		JSONObject oJson = null;
		try{
			oJson = makesigndata_signature(index,sPlainText,certpassword);
			// org.json's get throws when a key is absent, so a result without "sign" ends in the
			// catch below and returns null.
			if(oJson.get("sign") == null)
				return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
		
		//Return
		return oJson.toString();
	}
	
	/**
	 * VID random
	 * @return Base64 encoded VID random (if error, return null)
	 */		
	@JavascriptInterface
	public String pki_makeVIDRandom(int index, byte[] certpassword) {
		// Thin wrapper: makeviddata does the work and records its own errors, and this catch
		// handles only exceptions that escape it.
		String sVidRandom = null;
		try{
			sVidRandom = makeviddata(index, certpassword);
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:VID] 오류\n"+e.getMessage();
			return null;
		}
		
		return sVidRandom;
	}
	
	/**
	 * PKI sign And VID
	 * return json object in the following forms
	 * {"sign":"encrypted signature" , "vidrandom":"VID random"}
	 */		
	@JavascriptInterface
	public String pki_makeSignAndVidRandom(int index, byte[] certpassword, String sPlainText) {
		// Signs first and then derives the VID random with a copy of the password, so the VID step
		// gets the bytes exactly as passed in, whatever the signing call does with the first
		// array.
		String sSignValue = null;
		String sVidRandom = null;
		
		// A null or empty password returns null before any storage access, and iLastError is not
		// set.
		if (certpassword == null || certpassword.length == 0) {
			print("input password is null!!");
			return null;
		}
		
		// clone password
		byte[] certpassword2 = new byte[certpassword.length];
		System.arraycopy(certpassword, 0, certpassword2, 0, certpassword2.length);
		
		
		try{
			byte[] bySignData = makesigndata(index,sPlainText,certpassword,iSignType);
			if(bySignData == null){
				print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL");
				return null;
			}

			
			MagicXSign signer = new MagicXSign();
			sSignValue = signer.BASE64_Encode(bySignData);
			if(sSignValue==null){
				print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL");
				return null;
			}
			
			//makeviddata
			sVidRandom = makeviddata(index, certpassword2);
			if(sVidRandom==null){
				print("[XSIGN][pki_makeSignAndVidRandom] VID NULL");
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류\n"+e.getMessage();
			return null;
		}
		
		//Make JSON
		JSONObject oJson = new JSONObject();
		try {
			oJson.put("sign", sSignValue);
			oJson.put("vidrandom", sVidRandom);
		} catch (JSONException e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류2\n"+e.getMessage();
			return null;
		}
		//Return
		return oJson.toString();
	}
	
	@JavascriptInterface
	public String pki_makeSignAndVidRandom(int index, byte[] certpassword, byte[] idn, String sPlainText) {
		String sSignValue = null;
		String sVidRandom = null;
		
		// clone password
		byte[] certpassword2 = new byte[certpassword.length];
		System.arraycopy(certpassword, 0, certpassword2, 0, certpassword2.length);
		
		try{
			byte[] bySignData = makesigndata(index,sPlainText,certpassword,iSignType);
			if(bySignData == null){
				print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL");
				return null;
			}

			
			MagicXSign signer = new MagicXSign();
			sSignValue = signer.BASE64_Encode(bySignData);
			if(sSignValue==null){
				print("[XSIGN][pki_makeSignAndVidRandom] SignData NULL");
				return null;
			}
			
			//makeviddata
			sVidRandom = makeviddata(index, certpassword2);
			if(sVidRandom==null){
				print("[XSIGN][pki_makeSignAndVidRandom] VID NULL");
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류\n"+e.getMessage();
			return null;
		}
		
		//Make JSON
		JSONObject oJson = new JSONObject();
		try {
			oJson.put("sign", sSignValue);
			oJson.put("vidrandom", sVidRandom);
			// new String(idn) decodes with the platform default charset.
			oJson.put("idn", new String(idn));
		} catch (JSONException e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류2\n"+e.getMessage();
			return null;
		}
		//Return
		return oJson.toString();
	}
	
	/**
	 * PKI 인증서 목록
	 * return json array in the following forms
	 * [
	 * {'oidname': 'OID Name','policy': 'Policy of Cert' , 'CERT_ATTR_NAME' : 'CERT_ATTR_DATA'},{...}
	 * ]
	 * int "CERT_ATTR_VERSION"					= 1;	//버전
		int "CERT_ATTR_SERIALNUM"				= 2;	//시리얼번호
		int "CERT_ATTR_ISSUR"					= 3;	//발행자
		int "CERT_ATTR_VALIDATION_FROM"			= 4;	//유효기간 시작
		int "CERT_ATTR_VALIDATION_TO"			= 5;	//유효기간 종료
		int "CERT_ATTR_SUBJECT"					= 6;	//주체자이름
		int "CERT_ATTR_PUBKEY_ALG"				= 7;	//공개키 알고리즘
		int "CERT_ATTR_PUBKEY"					= 8;	//공개키
		int "CERT_ATTR_AIA"						= 9;	//AIA
		int "CERT_ATTR_AKI"						= 10;	//AKI
		int "CERT_ATTR_SKI"						= 11;	//SKI
		int "CERT_ATTR_KEY_USAGE"				= 12;	//키 사용
		int "CERT_ATTR_POLICY"					= 13;	//서비스
		int "CERT_ATTR_POLICY_OID"				= 14;	//응용 OID 값설명
		int "CERT_ATTR_SUBJECT_ALT_NAME"		= 15;	//주체자 대안적 이름
		int "CERT_ATTR_CRL_DP"					= 16;   //CRL 배포 주소
	 *  
	 */
	@JavascriptInterface
	public String pki_getcertlist(String filter) {
		// filter is the JSON array text of attribute names, such as ["name","end"], and the result
		// is a JSON array with one object of those attributes per readable certificate. An empty
		// list sets XSIGN_ERR_PKI_NO_CERT, and invalid filter text ends in the catch with
		// XSIGN_ERR_PKI_JAVAERROR.
		JSONArray result = null;
    	
    	try{
			result = getCertInfo(filter);
			if (result.length() == 0) {
				iLastError = XSIGN_ERR_PKI_NO_CERT;
				sLastError = "[PKI] 인증서가 없습니다";
				return null;
			}
    	}catch(Exception e){
    		if(bDebug){
    			e.printStackTrace();
    		}
    		iLastError = XSIGN_ERR_PKI_JAVAERROR;
    		sLastError = "[PKI:List] 오류\n"+e.getMessage();
    		return null;
    	}
    	if(result==null){
    		iLastError = XSIGN_ERR_PKI_NO_CERT;
    		sLastError = "[PKI] 인증서가 없습니다";
    		return null;
    	}
    	
		
		return result.toString();
	}
	
	
	
	
	/**
	 * Deletes the certificate at iCertIndex from the loaded media. As in the password change, the
	 * result is taken from iLastError, which is reset on entry.
	 */
	@JavascriptInterface
	public boolean pki_certdel(int iCertIndex) {
		MagicXSign signer = null;
		boolean bRet=false;
		iLastError = XSIGN_OK;
		
		
		
		try{
			print("[XSIGN][pki_certdel] CertIndex ["+iCertIndex+"]");
			
			signer = new MagicXSign();

			try{
				signer.Init(gSystemContext,300);
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				// The index is counted in the list loaded with the current static settings, so a
				// script must have listed certificates under the same PKI type, key type and
				// storage for the index to point at the same certificate.
				if( iCertIndex >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_CERT_INDEX_OVER;
					sLastError = "[PKI] 인증서 Index 오류";
				}else{
					//Delete Cert
					bRet = signer.MEDIA_DeleteCertificate(iCertIndex);
					// A false result without an exception means the library refused the deletion,
					// which gets its own code below, separate from thrown errors.
					print("[XSIGN][pki_certdel] Del Result ["+bRet+"]");
					if(bRet == false){
						iLastError = XSIGN_ERR_PKI_CERT_DEL;
						sLastError = "[PKI] 인증서 삭제 오류";
					}
				}
			}catch (MagicXSign_Exception e) {
				iLastError = XSIGN_ERR_PKI_CERT_DEL_EXECEPRION;
				sLastError = "[XSIGN:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
			}catch(Exception e){
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_CERT_DEL_EXECEPRION;
				sLastError = "[PKI] 오류\n"+e.getMessage();
			}finally {
				//Clear
				signer.MEDIA_UnLoad();
				// Always runs, so the media stays loaded only for the length of this one call.
				signer.Finish();
			}
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_CERT_DEL_EXECEPRION;
			sLastError = "[PKI] 오류\n"+e.getMessage();
		}
		
		print("[XSIGN][pki_certdel] iLastError ["+iLastError+"]");
		
		if(iLastError!=XSIGN_OK){
			return false;
		}
		
		return true;

	}
	
	/**
	 * Same flow as pki_certchagepassword_NSHC, but it takes the old and new passwords as plain
	 * byte arrays and leaves their contents as passed.
	 */
	@JavascriptInterface
	public boolean pki_certchagepassword(int iCertIndex, byte[] byOldPassword, byte[] byNewPassword) {
		print("[XSIGN][pki_certchagepassword] Start");
		MagicXSign signer = null;
		iLastError = XSIGN_OK;

		try{
			signer = new MagicXSign();

			try{
				signer.Init(gSystemContext,0);
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				if( iCertIndex >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_CERT_INDEX_OVER;
				}else{
					// A false return, not an exception, sets XSIGN_ERR_PKI_CHANGEPASSWORD together
					// with a message.
					if(!signer.MEDIA_ChangePassword(iCertIndex,byOldPassword,byNewPassword)){
						//인증서 변경 오류
						iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD;
						sLastError = "[XSIGN] 인증서 비밀번호 변경 오류";
					}
				}
			}catch (MagicXSign_Exception e) {
				// The wrong-password error code is reported separately so scripts can ask the user
				// again instead of showing a general failure.
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[XSIGN] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
					sLastError = "[XSIGN:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			}catch(Exception e){
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
				sLastError = "[PKI] 오류\n"+e.getMessage();
			}finally {
				//Clear
				signer.MEDIA_UnLoad();
				signer.Finish();
			}
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_CERT_CHANGEPASSWORD_EXECEPRION;
			sLastError = "[PKI] 오류2\n"+e.getMessage();
		}
		
		if(iLastError!=XSIGN_OK){
			return false;
		}
		
		return true;
	}
	
	/**
	 * IROS sign
	 * return json object in the following forms
	 * {"irossign":"signature"}
	 */
	@JavascriptInterface
	public String pki_iros_makesign(int index, String certpassword, String sPdfName, String sPdfData) {
		String sIrosSign = null;
		try{
			print("[XSIGN][pki_iros_makesign] Start");
			print("- CertIndex ["+index+"]");
			print("- PDFNAME ["+sPdfName+"]");
			print("- PDFDATA ["+sPdfData.length()+"]["+sPdfData+"]");
			
			byte[] byCert = getCert(index, 1);
			byte[] byCertKey = getCertKey(index, 1, certpassword.getBytes());
			// getCertKey has already recorded why the key could not be read, so this returns null
			// without touching the error state.
			if(byCertKey == null)
				return null;
			
			MakeIrosSign irosSigner = new MakeIrosSign();
			MagicXSign signer = new MagicXSign();
			// The PDF data is Base64-decoded once for the logged length and again for the signing
			// call.
			print("- PDF Byte ["+signer.BASE64_Decode(sPdfData).length+"]");
			sIrosSign = signer.BASE64_Encode(irosSigner.makeSign(byCert, byCertKey, certpassword.getBytes(), signer.BASE64_Decode(sPdfData), sPdfName));
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:IrosSign] 오류\n"+e.getMessage();
			return null;
		}
		
		//Make JSON
		JSONObject oJson = new JSONObject();
		try {
			oJson.put("irossign", sIrosSign);
		} catch (JSONException e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:IrosSign] 오류2\n"+e.getMessage();
			return null;
		}
		System.out.println("JSON ["+oJson.toString()+"]");
		//Return
		return oJson.toString();
	}
	
	/**
	 * IROS add sign
	 * return json object in the following forms
	 * {"irosaddsign":"signature"}
	 */
	@JavascriptInterface
	public String pki_iros_addsign(int index, byte[] certpassword, String sSignData) {
		// Adds a signature with the certificate at index to existing Base64 signed data and
		// returns {"irosaddsign":...}.
		String sIrosSign = null;
		try{
			byte[] byCert = getCert(index, 1);
			byte[] byCertKey = getCertKey(index, 1, certpassword);
			if(byCertKey == null)
				return null;
			
			MakeIrosSign irosSigner = new MakeIrosSign();
			MagicXSign signer = new MagicXSign();
			sIrosSign = signer.BASE64_Encode(irosSigner.addSign(byCert, byCertKey, certpassword, signer.BASE64_Decode(sSignData)));
		}catch(AlreadyExistSignerException e){
			// The specific exception catch comes before the general one, so a certificate that
			// already signed the data reports XSIGN_ERR_PKI_SAMECERT instead of the general PKI
			// error.
			iLastError = XSIGN_ERR_PKI_SAMECERT;
			sLastError = "[PKI:IrosAddSign] 서명에 인증서가 존재합니다";
			return null;
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:IrosAddSign] 오류\n"+e.getMessage();
			return null;
		}
		
		//Make JSON
		JSONObject oJson = new JSONObject();
		try {
			oJson.put("irosaddsign", sIrosSign);
		} catch (JSONException e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:IrosAddSign] 오류2\n"+e.getMessage();
			return null;
		}
		//Return
		return oJson.toString();
	}
	
	
	/**
	 * Read Certificate
	 * @param index
	 * @param keytype
	 * @return	Certificate (if error, return null)
	 */
	public byte[] getCert(int index,int keytype) {
		
		// Loads the media, reads the certificate at index with the given keytype, and unloads
		// again, so every call costs a full load cycle. It returns null with iLastError set on a
		// bad index or a library error.
		MagicXSign signer = null;
		byte[] byCert = null;
		
		try {
			signer = new MagicXSign();
			try {
				// Init
				signer.Init(gSystemContext, 0x0000);
				//Load PKI
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				
				if( index >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
					sLastError = "[PKI] 인증서 Index 오류";
				}else{
					//Read Cert
					byCert = signer.MEDIA_ReadCert(index, keytype, null);
				} 
			} catch (MagicXSign_Exception e) {
				e.printStackTrace();
				System.out.println("- Err Code["+e.getErrorCode()+"]");
				System.out.println("- Err Msg ["+e.getErrorMessage()+"]");
				// Reading a certificate reuses the signing helpers' mapping, so a failure here
				// reports XSIGN_ERR_PKI_SIGN or the wrong-password code.
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[PKI] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_SIGN;
					sLastError = "[PKI:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI] 오류\n"+e.getMessage();
				byCert = null;
			} finally {
				//Clear
				signer.MEDIA_UnLoad();
				signer.Finish();			
			}
		} catch (MagicXSign_Exception e) {
			e.printStackTrace();
		}
		
		return byCert;
	}
	


	
	/**
	 * Read Certificate Private Key
	 * @param index
	 * @param keytype
	 * @return	Private key (if error, return null)
	 */
	public byte[] getCertKey(int index, int keytype) {
		// Delegates with a null password.
		return getCertKey(index, keytype, null);
	}

	/**
	 * Reads the private key bytes of the given keytype at index in their own load cycle;
	 * pki_iros_makesign and pki_iros_addsign pass these bytes to MakeIrosSign together with the
	 * password.
	 */
	public byte[] getCertKey(int index, int keytype, byte[] password) {

		MagicXSign signer = null;
		byte[] bPriKey = null;

		try {
			signer = new MagicXSign();
			try {
				// Init
				signer.Init(gSystemContext, 0x0000);
				// Load PKI
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);

				if (index >= signer.MEDIA_GetCertCount()) {
					iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
					sLastError = "[PKI] 인증서 Index 오류";
				} else {
					// Read PriKey
					bPriKey = signer.MEDIA_ReadPriKey(index,keytype);
				}
			} catch (MagicXSign_Exception e) {
				e.printStackTrace();
				System.out.println("- Err Code["+e.getErrorCode()+"]");
				System.out.println("- Err Msg ["+e.getErrorMessage()+"]");
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[PKI] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_SIGN;
					sLastError = "[PKI:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI] 오류\n"+e.getMessage();
				bPriKey = null;
			} finally {
				// Clear
				signer.MEDIA_UnLoad();
				signer.Finish();
			}
		} catch (MagicXSign_Exception e) {
			e.printStackTrace();
		}

		return bPriKey;
	}
	
	
	/**
	 * Signature with certificate
	 * @param index (사용할 Index)
	 * @param sPlainText (서명할 원문)
	 * @param certpassword (인증서 비밀번호)
	 * @return {"sign":서명값, "cert":인증서} (Index 오류이면 null)
	 */
	public JSONObject makesigndata_signature(int index, String sPlainText,byte[] certpassword) {
		// Signs with CRYPTO_SignData, using the certificate and private key of type 1 read at
		// index. The index-over case returns null, a library error returns an empty JSONObject
		// (the puts are never reached), and success returns both "sign" and "cert" in Base64.
		MagicXSign signer = null;
		byte[] bysignres = null;
		byte[] byRealCert = null;
		JSONObject oJson = null;
		try{
			oJson = new JSONObject();
			
			//Make Sign
			signer = new MagicXSign();
			try{
				//Sign
				signer.Init(gSystemContext,0);
				//Load PKI
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				
				if( index >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
					sLastError = "[PKI] 인증서 Index 오류";
					// Returning null here, instead of an empty object, is what tells a bad index
					// apart from a failed signature for callers.
					oJson = null;
				}else{
					//Read Cert
					byRealCert = signer.MEDIA_ReadCert(index, 1, null);
					//Read Pri Key
					byte[] byPriKey = signer.MEDIA_ReadPriKey(index, 1);
					//Sign
					bysignres = signer.CRYPTO_SignData(byRealCert,byPriKey, certpassword, sPlainText.getBytes());
					// The certificate is returned next to the signature, so the receiver does not
					// have to look it up separately.
					oJson.put("sign", signer.BASE64_Encode(bysignres));
					oJson.put("cert", signer.BASE64_Encode(byRealCert));
				}
			} catch (MagicXSign_Exception e) {
				e.printStackTrace();
				System.out.println("- Err Code["+e.getErrorCode()+"]");
				System.out.println("- Err Msg ["+e.getErrorMessage()+"]");
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[PKI] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_SIGN;
					sLastError = "[PKI:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI] 오류\n"+e.getMessage();
				bysignres = null;
			} finally {
				//Clear
				signer.MEDIA_UnLoad();
				signer.Finish();			
			}
		} catch (MagicXSign_Exception e) {
			e.printStackTrace();
		}
		
		return oJson;
	}
	/**
	 * CMS sign
	 * @param index (사용할 Index)
	 * @param sPlainText (서명할 원문)
	 * @param certpassword (인증서 비밀번호)
	 * @param iSigntype (서명 종류)
	 * @return 서명 데이터 (실패하면 null)
	 */
	public byte[] makesigndata(int index, String sPlainText,byte[] certpassword, int iSigntype) {
		// The library signs with CMS_SignData by certificate index after loading the media; the
		// plain text is turned into bytes with the platform default charset. It returns null with
		// iLastError and sLastError set on a bad index, a wrong password or any other failure.
		MagicXSign signer = null;
		byte[] bysignres = null;
		
		try{
			//Make Sign
			signer = new MagicXSign();
			try{
				//Sign
				signer.Init(gSystemContext,0);
				//Load PKI
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				
				if( index >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
					sLastError = "[PKI] 인증서 Index 오류";
				}else{
					// iSigntype is passed through unchanged; the shown callers pass the static
					// iSignType.
					bysignres = signer.CMS_SignData(iSigntype,index, certpassword, sPlainText.getBytes());
				}
			} catch (MagicXSign_Exception e) {
				e.printStackTrace();
				System.out.println("- Err Code["+e.getErrorCode()+"]");
				System.out.println("- Err Msg ["+e.getErrorMessage()+"]");
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[PKI] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_SIGN;
					sLastError = "[PKI:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI] 오류\n"+e.getMessage();
				bysignres = null;
			} finally {
				//Clear
				signer.MEDIA_UnLoad();
				signer.Finish();			
			}
		} catch (MagicXSign_Exception e) {
			e.printStackTrace();
		}
		
		return bysignres;
	}
	/**
	 * VID 생성
	 * @param index (사용할 Index)
	 * @param certpassword (인증서 비밀번호)
	 * @return Base64 인코딩된 VID Random (실패하면 null)
	 */
	public String makeviddata(int index,byte[] certpassword) {
		// Reads the private key with the static iKeyType, not the fixed type 1 used by
		// makesigndata_signature, and derives the VID random from it and the password with
		// VID_GetRandom, returned as Base64.
		MagicXSign signer = null;
		String sRet=null;
		try{
			signer = new MagicXSign();
			try{
				//Sign
				signer.Init(gSystemContext,0);
				//Load PKI
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				
				if( index >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
					sLastError = "[PKI] 인증서 Index 오류";
				}else{
					//Read Pri Key
					byte[] byPriKey = signer.MEDIA_ReadPriKey(index,iKeyType);
					
					//VID Random
					byte[] byVID = signer.VID_GetRandom(byPriKey, certpassword);
					// Base64 keeps the random bytes transportable as a JavaScript string.
					sRet = signer.BASE64_Encode(byVID);
				}
			} catch (MagicXSign_Exception e) {
				e.printStackTrace();
				System.out.println("- Err Code["+e.getErrorCode()+"]");
				System.out.println("- Err Msg ["+e.getErrorMessage()+"]");
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[PKI] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_RANDOM;
					sLastError = "[PKI:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			}catch (Exception e) {
				// Non-library exceptions also report XSIGN_ERR_PKI_RANDOM, so every VID failure
				// other than a wrong password maps to the same code.
				iLastError = XSIGN_ERR_PKI_RANDOM;
				sLastError = "[PKI] 오류\n"+e.getMessage();
				e.printStackTrace();
				sRet = null;
			} finally {
				//Clear
				signer.MEDIA_UnLoad();
				signer.Finish();			
			}
		} catch (MagicXSign_Exception e) {
			e.printStackTrace();
		}
		
		return sRet;
	}

	/**
	 * Get Cert Info
	 * @param _sign (사용할 MagicXSign, null이면 새로 생성)
	 * @param byCert (인증서)
	 * @param json (가져올 속성 이름 목록)
	 * @return JSONObject
	 */
	public JSONObject getcertdata(MagicXSign _sign, byte[] byCert, JSONArray json) throws Exception {
		//Init Signer
		JSONObject oJson = new JSONObject();
		// Builds one JSONObject of the requested attribute names for byCert. If _sign is given,
		// that signer is used and left open; otherwise one is created here and finished at the
		// end.
		MagicXSign signer = null;

		try{
			if(_sign != null){
				signer = _sign;
			}else{
				signer = new MagicXSign();
				signer.Init(gSystemContext,300);
			}
			
			//First Get Init Cert
			signer.CERT_GetAttribute(byCert, 1, true);
			
			// Names not matched below are skipped without output, and a repeated name simply
			// writes the same key again.
			for(int ii=0;ii<json.length();ii++){
				try{
					// "ver" passes byCert again, while most other attributes pass null and read
					// from the certificate loaded by the first CERT_GetAttribute call above, so
					// that call has to stay before this loop.
					if("ver".equals(json.get(ii))){
						String version = signer.CERT_GetAttribute(byCert, 1, false);
						if(version!=null){
							oJson.put("ver", version);
							print("[ver][" +version +"]");
						}
						version= null;
					}else if("oidname".equals(json.get(ii))){
						String sOIDName = signer.CERT_GetAttribute(null, 14, false);
						if(sOIDName!=null){
							// The raw attribute text is passed through ParsePolicy.ParseOID before
							// it is stored.
							oJson.put("oidname", ParsePolicy.ParseOID(sOIDName));
							print("[oidname][" +ParsePolicy.ParseOID(sOIDName) +"]");
						}
						sOIDName= null;
					}else if("issuer".equals(json.get(ii))){
						String sIssuer = signer.CERT_GetAttribute(null, 3, false);
						if(sIssuer!=null){
							// Only the value after "o=" is kept here; "issuedn" below stores the
							// full issuer text.
							sIssuer = ParsePolicy.GetDataFromString("o=", sIssuer);
							oJson.put("issuer", sIssuer);
							print("[issuer][" +sIssuer+"]");
						}
						sIssuer= null;
					}else if(json.get(ii).equals("name")){
						//CERT_ATTR_SUBJECT
						String sSubj = signer.CERT_GetAttribute(null, 6, false);
						if(sSubj!=null){
							// Stores only the value after "cn=" from the subject.
							oJson.put("name", ParsePolicy.GetDataFromString("cn=", sSubj));
						}
					}else if(json.get(ii).equals("sn")){
						String sSerial = signer.CERT_GetAttribute(null, 2, false);
						if(sSerial!=null){
							oJson.put("sn", sSerial);
							print("[sn][" +sSerial+"]");
						}
						sSerial = null;
					}else if(json.get(ii).equals("issuedn")){
						String sIssuer = signer.CERT_GetAttribute(null, 3, false);
						if(sIssuer!=null){
							oJson.put("issuedn", sIssuer);
							print("[issuedn][" +sIssuer+"]");
						}
						sIssuer = null;
					}else if(json.get(ii).equals("start")){
						String sVFrom = signer.CERT_GetAttribute(null, 4, false);
						if(sVFrom!=null){
							oJson.put("start", sVFrom);
							print("[start][" +sVFrom+"]");
						}
						sVFrom = null;
					}else if(json.get(ii).equals("end")){
						String sVTo = signer.CERT_GetAttribute(null, 5, false);
						if(sVTo!=null){
							oJson.put("end", sVTo);
							print("[end][" +sVTo+"]");
						}
						sVTo = null;
					}else if(json.get(ii).equals("subjdn")){
						// Unlike the other lookups, this one passes byCert with true.
						String sSUBJ = signer.CERT_GetAttribute(byCert, 6, true);
						if(sSUBJ!=null){
							oJson.put("subjdn", sSUBJ);
							print("[subjdn][" +sSUBJ+"]");
						}
						sSUBJ = null;
					}else if(json.get(ii).equals("pubkeyalgo")){
						String sPABAlgo = signer.CERT_GetAttribute(null, 7, false);
						if(sPABAlgo!=null){
							oJson.put("pubkeyalgo", sPABAlgo);
							print("[pubkeyalgo][" +sPABAlgo+"]");
						}
						sPABAlgo = null;
					}else if(json.get(ii).equals("pubkey")){
						String sPAB = signer.CERT_GetAttribute(null, 8, false);
						if(sPAB!=null){
							oJson.put("pubkey", sPAB);
							print("[pubkey][" +sPAB+"]");
						}
						sPAB = null;
					}else if(json.get(ii).equals("aia")){
						String sAIA = signer.CERT_GetAttribute(null, 9, false);
						if(sAIA!=null){
							oJson.put("aia", sAIA);
							print("[aia][" +sAIA+"]");
						}
						sAIA = null;
					}else if(json.get(ii).equals("aki")){
						String sAKI = signer.CERT_GetAttribute(null, 10, false);
						if(sAKI!=null){
							oJson.put("aki", sAKI);
							print("[aki][" +sAKI+"]");
						}
						sAKI = null;
					}else if(json.get(ii).equals("ski")){
						String sSKI = signer.CERT_GetAttribute(null, 11, false);
						// There is no null check here; org.json's put with a null value removes
						// the key, so a null SKI leaves "ski" out of the object.
						oJson.put("ski", sSKI);
						print("[ski][" +sSKI+"]"); 
						sSKI = null;
					}else if(json.get(ii).equals("keyuse")){
						String sKU = signer.CERT_GetAttribute(null, 12, false);
						if(sKU!=null){
							oJson.put("keyuse", sKU);
							print("[keyuse][" +sKU+"]");
						}
						sKU = null;
					}else if(json.get(ii).equals("policy")){
						String sPolicy = signer.CERT_GetAttribute(null, 13, false);
						if(sPolicy!=null){
							oJson.put("policy", sPolicy);
							print("[policy][" +sPolicy+"]");
						}
						sPolicy = null;
					}else if(json.get(ii).equals("policyid")){
						String sPID = signer.CERT_GetAttribute(null, 14, false);
						if(sPID!=null){
							oJson.put("policyid", sPID);
							print("[policyid][" +sPID+"]");
						}
						sPID = null;
					}else if(json.get(ii).equals("subaltname")){
						String sSUBALTNAME = signer.CERT_GetAttribute(null, 15, false);
						if(sSUBALTNAME!=null){
							oJson.put("subaltname", sSUBALTNAME);
							print("[subaltname][" +sSUBALTNAME+"]");
						}
						sSUBALTNAME = null;
					}else if(json.get(ii).equals("crl")){
						String sCRL = signer.CERT_GetAttribute(null, 16, false);
						if(sCRL!=null){
							oJson.put("crl", sCRL);
							print("[crl][" +sCRL+"]");
						}
						sCRL = null;
					}
				} catch (Exception e) {				
					// A failing attribute is stored as a single space under its own name, so one
					// bad attribute does not drop the whole certificate entry.
					oJson.put(""+json.get(ii), " ");
					e.printStackTrace();
					print("- [Error][getCertInfo][" +e.getMessage()+"]"); 
				}
			}
		    //Clear
		    byCert=null;
				
		}catch(Exception e){
			e.printStackTrace();
		}

		// Only a signer created inside this method is finished; a caller-supplied one stays open
		// so getCertInfo can reuse it for every certificate.
		if(_sign == null){
			print("- getcertdata XSIGN NULL1 ["+ signer+"]");
			signer.Finish();
			print("- getcertdata XSIGN NULL2 ["+ signer+"]");
			signer = null;
		}
		print("- getcertdata Resultlen ["+ oJson.length()+"]");
		return oJson;
	}

	/**
	 * Parses predefinedinfo as a JSON array of attribute names, loads the media once, and adds a
	 * getcertdata object for each certificate read with iKeyType. Errors are logged and rethrown,
	 * and the finally block always unloads.
	 */
	public JSONArray getCertInfo(String predefinedinfo) throws Exception{
        //Init Signer
		MagicXSign signer = new MagicXSign();
		JSONArray result = null;
		try{
			// Parsing happens before Init, so invalid filter text throws before the library
			// touches storage.
			JSONArray json = new JSONArray(predefinedinfo);
			
			signer.Init(gSystemContext,0);
			signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
			
	    	result = new JSONArray();
			
			int iCertCount = signer.MEDIA_GetCertCount();
			
			for(int i=0;i<iCertCount;i++){
			    //Read Cert
				int[] iCertType = new int[1];
				// Certificates that read as null or empty are skipped, so the array can be shorter
				// than MEDIA_GetCertCount and its positions then differ from the certificate
				// indexes.
				byte[] byCert = signer.MEDIA_ReadCert(i, iKeyType, iCertType);
				
				if(byCert!=null && byCert.length>0){
					// Passing the already loaded signer avoids a separate Init per certificate.
					result.put(getcertdata(signer, byCert, json));
				}
			}

			print("- ["+ result.toString().length()+"]["+ result.toString()+"]");
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			//Clear
		    signer.MEDIA_UnLoad();
		    signer.Finish();
		}
		
		return result;
	}

	/**
	 * PKI UCPID sign
	 * return json object in the following forms
	 * {"sign":"encrypted signature"}
	 */	
	@JavascriptInterface
	public String pki_makeSign_UCPID(int index, byte[] certpassword, String sPlainText) {
		// sPlainText is Base64, decoded to raw bytes before signing, unlike pki_makeSign, which
		// signs the text's own bytes. The result is wrapped as {"sign":...}.
		String sSignValue = null;
		try{			
			MagicXSign signer = new MagicXSign();
			// iSignType is passed on, but makesigndata_ucpid always signs with type 2.
			byte[] bySignData = makesigndata_ucpid(index,signer.BASE64_Decode(sPlainText),certpassword, iSignType);
			if(bySignData == null)
				return null;
			
			sSignValue = signer.BASE64_Encode(bySignData);
			
		}catch(Exception e){
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:Sign] 오류\n"+e.getMessage();
			return null;
		}
		
		//Make JSON
		JSONObject oJson = new JSONObject();
		try {
			oJson.put("sign", sSignValue);
		} catch (JSONException e) {
			e.printStackTrace();
			iLastError = XSIGN_ERR_PKI_ERR;
			sLastError = "[PKI:SignV] 오류2\n"+e.getMessage();
			return null;
		}
		//Return
		return oJson.toString();
	}
	
	/**
	 * CMS sign
	 * @param index (사용할 Index)
	 * @param plainText (서명할 원문 바이트)
	 * @param certpassword (인증서 비밀번호)
	 * @return 서명 데이터 (실패하면 null)
	 */
	public byte[] makesigndata_ucpid(int index, byte[] plainText,byte[] certpassword, int iSigntype) {
		// Same flow as makesigndata, but it signs raw bytes and always passes type 2 to
		// CMS_SignData, whatever iSigntype holds.
		MagicXSign signer = null;
		byte[] bysignres = null;
		
		try{
			//Make Sign
			signer = new MagicXSign();
			try{
				//Sign
				signer.Init(gSystemContext,0);
				//Load PKI
				signer.MEDIA_Load(iPKIType, 3, iKeyType, iStorage, sSDCardPath);
				
				if( index >= signer.MEDIA_GetCertCount()){
					iLastError = XSIGN_ERR_PKI_INPUT_WRONG;
					sLastError = "[PKI] 인증서 Index 오류";
				}else{
					bysignres = signer.CMS_SignData(2,index, certpassword, plainText);
				}
			} catch (MagicXSign_Exception e) {
				e.printStackTrace();
				System.out.println("- Err Code["+e.getErrorCode()+"]");
				System.out.println("- Err Msg ["+e.getErrorMessage()+"]");
				if(e.getErrorCode()==2004){//비밀번호오류
					iLastError = XSIGN_ERR_PKI_WRONGPASSWORD;
					sLastError = "[PKI] 인증서 비밀번호 오류";
				}else{
					iLastError = XSIGN_ERR_PKI_SIGN;
					sLastError = "[PKI:"+e.getErrorCode()+"] 오류\n"+e.getErrorMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				iLastError = XSIGN_ERR_PKI_SIGN;
				sLastError = "[PKI] 오류\n"+e.getMessage();
				bysignres = null;
			} finally {
				//Clear
				signer.MEDIA_UnLoad();
				signer.Finish();			
			}
		} catch (MagicXSign_Exception e) {
			e.printStackTrace();
		}
		
		return bysignres;
	}
	

	/**
	 * Show toast
	 * @param toast
	 */	
	@JavascriptInterface
	public void showToast(String toast) {
	    // Uses the shared static gSystemContext; sendMessage and sendToast below do exactly the
	    // same.
	    Toast.makeText(gSystemContext, toast, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Show toast
	 * @param sValue
	 */	
	@JavascriptInterface
	public void sendMessage(String sValue) {
	    Toast.makeText(gSystemContext, sValue, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Show toast
	 * @param sValue
	 */	
	@JavascriptInterface
	public void sendToast(String sValue) {
	    Toast.makeText(gSystemContext, sValue, Toast.LENGTH_SHORT).show();
	}
	
	
	
	
	//edit for certificate check SDK
	public static boolean bFinCetSdkLoaded = false;
	@JavascriptInterface
	//set Fincert SDK Loaded status
	public static void setFinCertSdkLoaded(boolean status){
		
		// Stores a plain static flag that getFinCertSdkLoaded returns.
		bFinCetSdkLoaded = status;
	}
	//get Fincert SDK Loaded status
	@JavascriptInterface
	public static boolean getFinCertSdkLoaded(){
		// Returns the value last stored by setFinCertSdkLoaded, or false if it was never set.
		return bFinCetSdkLoaded;
	}
	
	
}
