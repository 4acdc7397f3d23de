package com.brivira;

import com.brivira.cfm2.LoginManager;

import java.security.MessageDigest;

/** The current session id, logging in from the system properties if needed. */
final class LoginManagerSession {
	private LoginManagerSession() {
	}

	static int id() throws Exception {
		MessageDigest.getInstance("SHA-1", Hsm.PROVIDER).digest();
		return LoginManager.getInstance().getSessionid();
	}
}
