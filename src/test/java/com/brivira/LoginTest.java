/*
 * Runs in a fixed order against one shared login manager. The first test covers login from system
 * properties on first use, the second explicit login and logout, and the third failed logins and
 * their status codes. The last test logs in again so that later classes find a live session.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.LoginManager;
import com.brivira.cfm2.LoginManager.CredentialSource;

import java.security.MessageDigest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

	@BeforeAll
	static void install() throws Exception {
		Hsm.install();
	}

	@Test
	@Order(1)
	void firstUseLogsInFromSystemProperties() throws Exception {
		LoginManager lm = LoginManager.getInstance();
		// Logging out first makes the next provider call the one that has to log in.
		lm.logout();
		assertFalse(lm.isLoggedIn());
		// This digest call must trigger the login by itself.
		MessageDigest.getInstance("SHA-256", Hsm.PROVIDER).digest(new byte[] { 1 });
		assertTrue(lm.isLoggedIn());
		assertEquals(CredentialSource.CS_SYSTEM_PROPERTIES, LoginManager.getCredentialSource());
	}

	@Test
	@Order(2)
	void explicitLoginAndLogout() throws Exception {
		LoginManager lm = LoginManager.getInstance();
		long before = lm.getId();
		lm.login("PARTITION_1", "crypto_user", "user_password");
		assertTrue(lm.isLoggedIn());
		assertNotEquals(0, lm.getSessionid());
		// A new login must give an id different from the one before it.
		assertNotEquals(before, lm.getId());
		assertEquals(CredentialSource.CS_MANUAL, LoginManager.getCredentialSource());
		assertEquals("PARTITION_1", lm.getPartitionName());
		lm.logout();
		assertFalse(lm.isLoggedIn());
		// Logout resets the session id to zero.
		assertEquals(0, lm.getSessionid());
	}

	@Test
	@Order(3)
	void badCredentialsEndInAReadableCFM2Exception() throws Exception {
		LoginManager lm = LoginManager.getInstance();
		lm.login("PARTITION_1", "crypto_user", "user_password");
		CFM2Exception wrongPassword = assertThrows(CFM2Exception.class,
				() -> lm.login("PARTITION_1", "crypto_user", "wrong"));
		// The wrong password must surface as module status 0xa3, with a message that names the
		// failed login.
		assertEquals(0xa3, wrongPassword.getStatus());
		// the failed login ended the earlier session
		assertFalse(lm.isLoggedIn());
		assertTrue(wrongPassword.getMessage().contains("login failed"), wrongPassword.getMessage());
		// An unknown partition also fails.
		assertThrows(CFM2Exception.class, () -> lm.login("PARTITION_2", "crypto_user", "user_password"));
		CFM2Exception missing = assertThrows(CFM2Exception.class, () -> lm.login("PARTITION_1", "crypto_user", ""));
		// An empty password fails with a different status from the wrong one.
		assertEquals(1610612867, missing.getStatus());
		assertFalse(lm.isLoggedIn());
		// leave a session for the other test classes
		lm.login("PARTITION_1", "crypto_user", "user_password");
	}
}
