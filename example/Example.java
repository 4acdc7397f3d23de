/*
 * Registers the provider, logs in to a partition, hashes a string, draws random bytes, and seals
 * and opens a message under AES/GCM with a fresh 256-bit key. Each result is printed as hex before
 * the code logs out. Every engine is requested from the provider by name, so these calls must come
 * after registration and login.
 */
import com.brivira.cfm2.LoginManager;
import com.brivira.provider.BriviraProvider;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Registers the Brivira provider, logs in to the HSM (the stand-in's user), and uses it.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Security.addProvider(new BriviraProvider());
		LoginManager lm = LoginManager.getInstance();
		lm.login("PARTITION_1", "crypto_user", "user_password");

		byte[] digest = MessageDigest.getInstance("SHA-256", "Brivira").digest("hello HSM".getBytes());
		System.out.println("SHA-256(\"hello HSM\") = " + HexFormat.of().formatHex(digest));

		byte[] random = new byte[16];
		SecureRandom.getInstance("X9-17-RNG", "Brivira").nextBytes(random);
		System.out.println("16 random bytes      = " + HexFormat.of().formatHex(random));

		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "Brivira");
		keyGenerator.init(256);
		SecretKey key = keyGenerator.generateKey();
		byte[] iv = new byte[12];
		// The 12-byte nonce comes from the provider's generator. Decryption must be given the same
		// nonce and key again.
		SecureRandom.getInstance("X9-17-RNG", "Brivira").nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "Brivira");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		// With a 128-bit tag, the output is the 14 message bytes followed by 16 tag bytes, 30
		// bytes in all.
		byte[] sealed = cipher.doFinal("secret message".getBytes());
		System.out.println("AES/GCM ciphertext   = " + HexFormat.of().formatHex(sealed));
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
		System.out.println("decrypted            = " + new String(cipher.doFinal(sealed)));

		lm.logout();
	}
}
