/*
 * Stand-in for the vendor toolkit's JCA provider. It registers, once, a provider named JCAOS
 * whose Signature SHA256WithRSA (PKCS#1 v1.5 over SHA-256) is Bouncy Castle's.
 */
package com.soltato;

import java.security.Provider;
import java.security.Security;

public class JCAOSProvider extends Provider {
	private JCAOSProvider() {
		super("JCAOS", "1.0", "JCAOS stand-in: SHA256WithRSA by Bouncy Castle");
		put("Signature.SHA256WithRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA256");
	}

	public static synchronized void installProvider() {
		if (Security.getProvider("JCAOS") == null)
			Security.addProvider(new JCAOSProvider());
	}
}
