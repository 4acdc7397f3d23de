package com.brivira;

import com.brivira.provider.BriviraProvider;

import java.io.IOException;
import java.security.Security;

/**
 * Registers the provider once for all tests; the first HSM call logs in from the system
 * properties that the build sets.
 */
public final class Hsm {
	public static final String PROVIDER = "Brivira";

	private Hsm() {
	}

	public static synchronized void install() throws IOException {
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BriviraProvider());
		}
	}
}
