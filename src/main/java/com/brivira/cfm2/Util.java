package com.brivira.cfm2;

import com.brivira.asn1.BitstringTag;
import com.brivira.asn1.BriviraContext1Tag;
import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.Encoder;
import com.brivira.asn1.IntegerTag;
import com.brivira.asn1.ObjectidTag;
import com.brivira.asn1.OctetStringTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.asn1.Tag;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.provider.BriviraProvider;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h3>Full Title:</h3>
 * <b>Brivira CFM2 Util Class</b>
 * <p>
 * <h3>Description:</h3>
 * <li>This class allows partitions to get meta information about the entities
 * stored in the key store
 */
public final class Util {

	/**
	 * Force persistence of a key (both public and private key).
	 * 
	 * @param key
	 *            the {@link com.brivira.key.BriviraKey BriviraKey} to persist
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 * @throws IllegalArgumentException
	 *             if null key is passed
	 */
	public static void persistKey(BriviraKey key) throws CFM2Exception {
		if (key == null) {
			throw new IllegalArgumentException(MessageUtil.getError("INVALID_KEY_NULL"));
		}

		// quick return if the key has been persisted
		if (key.isPersistent()) {
			return;
		}

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = persistKey(lm.getSessionid(), key.getHandle());
		handleCfm2Failure(lm, status, "persistKey");

		// once the key is persisted, set it
		key.setPersistent();
	}

	/**
	 * Delete a key (both public and private key)
	 * 
	 * @param key
	 *            the {@link com.brivira.key.BriviraKey BriviraKey} to delete
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 * @throws IllegalArgumentException
	 *             if null key is passed
	 */
	public static void deleteKey(BriviraKey key) throws CFM2Exception {

		if (key == null) {
			throw new IllegalArgumentException(MessageUtil.getError("INVALID_KEY"));
		}

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = deleteKey(lm.getSessionid(), key.getHandle());
		handleCfm2Failure(lm, status, "deleteKey");
	}

	private static final Logger logger = LogManager.getLogger("Util");
	private static final int RET_RESULT_SIZE = 0x000000b7;
	private static final int ERR_BUFFER_TOO_SMALL = 0x4000020e;

	static final int LIQUIDSECURITY_SOCKET_CONNECT = 0x40000040;
	static final int LIQUIDSECURITY_SOCKET_SND_TIMEOUT = 0x40000041;
	static final int LIQUIDSECURITY_SOCKET_SND_ERROR = 0x40000042;
	static final int LIQUIDSECURITY_SOCKET_SND_PEER_DOWN = 0x40000043;
	static final int LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL = 0x40000044;
	static final int LIQUIDSECURITY_SOCKET_RCV_TIMEOUT = 0x40000045;
	static final int LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN = 0x40000046;

	static final int RET_INVALID_PARTITION_ID = 0x000000bd;
	static final int RET_USER_LOGIN_FAILURE = 0x000000a3;
	static final int RET_USER_PIN_NOT_INITIALIZED = 0x0000009d;
	static final int ERR_READ_PUBLIC_KEY = 0x4000022b;
	static final int LIQUIDSECURITY_INVALID_USER = 0x40000049;

	static final int RET_CLUSTER_OPERATION_FAIL = 0x30000080;
	static final int RET_USER_DOES_NOT_EXIST = 0x000000ce;
	static final int RET_MIN_SRV_FAIL = 0x3000008a;
	static final int RET_MIN_SRV_CLEANUP_FAIL = 0x3000008b;
	/**
	 * No longer used
	 */
	@Deprecated
	public static final int RET_KEY_PAD_AMBIGUITY = 0x00000120;

	static final int LOGIN_RET_CLUSTER_OPERATION_FAIL = 0x60000080;

	/**
	 * The credentials for the user isn't there in the client credentials
	 * database
	 */
	static final int LOGIN_RET_NO_CREDENTIALS_FOUND = 0x60000081;

	/**
	 * The user is already logged in
	 */
	static final int LOGIN_RET_USER_ALREADY_LOGGED_IN = 0x60000082;
	/**
	 * The credentials of the user are invalid
	 */
	static final int LOGIN_RET_USER_CREDS_INVALID = 0x60000083;
	/**
	 * This error indicates an attempt to generate a key using an unsupported
	 * curve name.
	 */
	static final int RET_EC_UNSUPPORTED_CURVE = 0x60000085;

	// digest type identifiers
	@Deprecated
	public static final int MD5_TYPE = 1;
	@Deprecated
	public static final int SHA1_TYPE = 2;
	@Deprecated
	public static final int SHA256_TYPE = 3;
	@Deprecated
	public static final int SHA384_TYPE = 4;
	@Deprecated
	public static final int SHA512_TYPE = 5;
	@Deprecated
	public static final int SHA224_TYPE = 6;

	/**
	 * RSA PKCS#1 signature mechanisms with the given digest
	 */
	@Deprecated
	public static final int SHA1_RSA_PKCS = 0x00000006;
	@Deprecated
	public static final int SHA256_RSA_PKCS = 0x00000040;
	@Deprecated
	public static final int SHA384_RSA_PKCS = 0x00000041;
	@Deprecated
	public static final int SHA512_RSA_PKCS = 0x00000042;
	@Deprecated
	public static final int SHA224_RSA_PKCS = 0x00000046;

	// kept sorted, it is searched with Arrays.binarySearch
	private static String[] supportedGenericSecretAlgorithms = { "genericsecret",
			"hmacsha1", "hmacsha224", "hmacsha256", "hmacsha384", "hmacsha512",
			"tlspremastersecret", "tlsrsapremastersecret" };

	@Deprecated
	public static final int KEY_NOT_FOUND = -3;
	@Deprecated
	public static final int OBJ_CLASS_ANY = -1;
	@Deprecated
	public static final int OBJ_CLASS_DATA = 0;
	@Deprecated
	public static final int OBJ_CLASS_CERTIFICATE = 1;
	@Deprecated
	public static final int OBJ_CLASS_PUBLIC_KEY = 2;
	@Deprecated
	public static final int OBJ_CLASS_PRIVATE_KEY = 3;
	@Deprecated
	public static final int OBJ_CLASS_SECRET_KEY = 4;
	@Deprecated
	public static final int KEY_TYPE_ANY = -1;
	@Deprecated
	public static final int KEY_TYPE_RSA = 0;
	@Deprecated
	public static final int KEY_TYPE_DSA = 1;
	@Deprecated
	public static final int KEY_TYPE_ECDSA = 3;
	@Deprecated
	public static final int KEY_TYPE_EC = 3;
	@Deprecated
	public static final int KEY_TYPE_GENERIC_SECRET = 16;
	@Deprecated
	public static final int KEY_TYPE_RC4 = 18;
	@Deprecated
	public static final int KEY_TYPE_DES = 19;
	@Deprecated
	public static final int KEY_TYPE_DES3 = 21;
	@Deprecated
	public static final int KEY_TYPE_AES = 31;
	@Deprecated
	public static final int KEY_TYPE_VENDOR_DEFINED = 0x80000000;
	@Deprecated
	public static final byte STORAGE_LOCATION_ANY = -1;
	@Deprecated
	public static final byte STORAGE_FLASH = 1;
	@Deprecated
	public static final byte STORAGE_RAM = 0;
	@Deprecated
	public static final int MAX_SEARCH_OBJECTS = 1100;
	@Deprecated
	public static final int CRYPTO_MECH_RSA_OAEP_KEY_WRAP = 9;
	public static final int CRYPTO_MECH_RSA_AES_KEY_WRAP = 4180;
	@Deprecated
	public static final int CRYPTO_MECH_AES_KEY_WRAP = 4241;
	@Deprecated
	public static final int CRYPTO_MECH_AES_KEY_WRAP_NOPADDING = 4240;
	@Deprecated
	public static final int CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING = 4242;
	@Deprecated
	public static final int CRYPTO_MECH_AES_GCM = 4231;
	@Deprecated
	public static final int CRYPTO_MECH_DES3_NIST_WRAP = 310;
	@Deprecated
	public static final String AES_WRAP_WITH_ZERO_PAD_ALGO = "aeswrapwithzeropadding";
	@Deprecated
	public static final String AES_WRAP_WITH_PKCS5_PAD_ALGO = "aeswrapwithpkcs5padding";
	@Deprecated
	public static final String AES_WRAP_NO_PAD_ALGO = "aeswrapnopadding";
	@Deprecated
	public static final String AES_GCM_WRAP_NO_PAD_ALGO = "aesgcmwrapnopadding";
	@Deprecated
	public static final String AES_WRAP_ALGO = "aes";
	@Deprecated
	public static final String DES3_WRAP_NO_PAD_ALGO = "des3wrapnopadding";
	@Deprecated
	public static final int CRYPTO_MECH_RSA_PKCS = 1;

	@Deprecated
	public static int getMessageDigestType(int algorithm) {
		switch (algorithm) {
		case Util.SHA1_RSA_PKCS:
			return Util.SHA1_TYPE;
		case Util.SHA256_RSA_PKCS:
			return Util.SHA256_TYPE;
		case Util.SHA512_RSA_PKCS:
			return Util.SHA512_TYPE;
		case Util.SHA384_RSA_PKCS:
			return Util.SHA384_TYPE;
		case Util.SHA224_RSA_PKCS:
			return Util.SHA224_TYPE;
		default:
			// Unknown mechanisms map to 0, which getMessageDigestName and getHashLen treat as
			// unknown.
			return 0;
		}
	}

	/**
	 * Gets the name of the message digest corresponding to the input.
	 * 
	 * @param digest
	 *            an integer constant denoting the digest algorithm
	 * @return name string of the digest or null if the digest is unknown
	 */
	@Deprecated
	public static String getMessageDigestName(int digest) {
		switch (digest) {
		case Util.SHA1_TYPE:
			return "SHA-1";
		case Util.SHA256_TYPE:
			return "SHA-256";
		case Util.SHA512_TYPE:
			return "SHA-512";
		case Util.SHA384_TYPE:
			return "SHA-384";
		case Util.SHA224_TYPE:
			return "SHA-224";
		case Util.MD5_TYPE:
			return "MD5";
		default:
			return null;
		}
	}

	/**
	 * Gets the output length of the message digest corresponding to the input.
	 * 
	 * @param hashType
	 *            an integer constant denoting the digest algorithm
	 * @return the hash output length or 0 if the digest is unknown
	 */
	@Deprecated
	public static int getHashLen(int hashType) {
		switch (hashType) {
		case Util.SHA1_TYPE:
			return 20;
		case Util.SHA256_TYPE:
			return 32;
		case Util.SHA512_TYPE:
			return 64;
		case Util.SHA384_TYPE:
			return 48;
		case Util.SHA224_TYPE:
			return 28;
		case Util.MD5_TYPE:
			return 16;
		default:
			return 0;
		}
	}

	/**
	 * Gets the name of the MAC corresponding to the input.
	 * 
	 * @param digest
	 *            an integer constant denoting the digest algorithm
	 * @return name string of the digest or null if the digest is unknown
	 */
	@Deprecated
	public static String getMacName(int digest) {
		switch (digest) {
		case Util.SHA1_TYPE:
			return "HmacSHA1";
		case Util.SHA256_TYPE:
			return "HmacSHA256";
		case Util.SHA512_TYPE:
			return "HmacSHA512";
		case Util.SHA384_TYPE:
			return "HmacSHA384";
		case Util.SHA224_TYPE:
			return "HmacSHA224";
		case Util.MD5_TYPE:
			return "HmacMD5";
		default:
			return null;
		}
	}

	/**
	 * Internal utility API to get the OID for the digest algorithm
	 * 
	 * @param digest
	 *            an integer constant denoting the digest algorithm
	 * @return the OID in byte array format or null if not found
	 */
	@Deprecated
	public static byte[] getMessageDigestOID(int digest) {

		switch (digest) {
		case Util.SHA1_TYPE:
			return (new byte[] { (byte) 0x2B, (byte) 0x0E, (byte) 0x03,
					(byte) 0x02, (byte) 0x1A });
		case Util.SHA256_TYPE:
			return (new byte[] { (byte) 0x60, (byte) 0x86, (byte) 0x48,
					(byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04,
					(byte) 0x02, (byte) 0x01 });
		case Util.SHA512_TYPE:
			return (new byte[] { (byte) 0x60, (byte) 0x86, (byte) 0x48,
					(byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04,
					(byte) 0x02, (byte) 0x03 });
		case Util.SHA384_TYPE:
			return (new byte[] { (byte) 0x60, (byte) 0x86, (byte) 0x48,
					(byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04,
					(byte) 0x02, (byte) 0x02 });
		case Util.SHA224_TYPE:
			return (new byte[] { (byte) 0x60, (byte) 0x86, (byte) 0x48,
					(byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04,
					(byte) 0x02, (byte) 0x04 });
		case Util.MD5_TYPE:
			return (new byte[] { (byte) 0x2a, (byte) 0x86, (byte) 0x48,
					(byte) 0x86, (byte) 0xF7, (byte) 0x0d, (byte) 0x02,
					(byte) 0x05 });
		default:
			return null;
		}
	}

	static protected void handleCfm2Failure(LoginManager lm, int status,
			String call) throws CFM2Exception {
		switch (status) {
		case RET_MIN_SRV_FAIL:
			logger.warn("Key create was not successful on minimum required number of nodes");
			throw new CFM2Exception(status, call);
		case RET_MIN_SRV_CLEANUP_FAIL:
			logger.warn("Key create failed and corresponding cleanup was not successful");
			throw new CFM2Exception(status, call);
		// These socket errors invalidate the login through LoginManager.uninitialize before
		// throwing, so the next getInstanceWithLogin starts over. Every other nonzero status only
		// throws.
		case LIQUIDSECURITY_SOCKET_CONNECT:
		case LIQUIDSECURITY_SOCKET_SND_TIMEOUT:
		case LIQUIDSECURITY_SOCKET_SND_ERROR:
		case LIQUIDSECURITY_SOCKET_SND_PEER_DOWN:
		case LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL:
		case LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN:
			logger.warn("Got a client disconneect error, Marking Login invalid");
			LoginManager.uninitialize(lm, status, true);
			throw new CFM2Exception(status, call);
		default:
			// Zero is the only success status. Every other unlisted code is raised as a
			// CFM2Exception carrying the call name.
			if (status != 0) {
				throw new CFM2Exception(status, call);
			} else {
				return;
			}
		}
	}

	static protected void handleCfm2ShortBuffer(LoginManager lm, int status,
			String call) throws CFM2Exception {
		switch (status) {
		// A size-query call reports the needed length with one of these two codes, so both are
		// accepted like success. Any other nonzero code still throws.
		case RET_RESULT_SIZE:
		case ERR_BUFFER_TOO_SMALL:
			return;
		case LIQUIDSECURITY_SOCKET_CONNECT:
		case LIQUIDSECURITY_SOCKET_SND_TIMEOUT:
		case LIQUIDSECURITY_SOCKET_SND_ERROR:
		case LIQUIDSECURITY_SOCKET_SND_PEER_DOWN:
		case LIQUIDSECURITY_SOCKET_SND_PARTIAL_FATAL:
		case LIQUIDSECURITY_SOCKET_RCV_PEER_DOWN:
			LoginManager.uninitialize(lm, status, true);
			throw new CFM2Exception(status, call);
		default:
			if (status != 0) {
				throw new CFM2Exception(status, call);
			} else {
				return;
			}
		}
	}

	/**
	 * 
	 * @param error
	 *            the error code returned by cfm2 function call.
	 * @return: error message corresponding to the error code
	 */
	@Deprecated
	public static native String getCfmErrorText(int error);

	/**
	 * Sets environment variable for the process.
	 * 
	 * @param envName
	 *            the name of the environment variable
	 * @param value
	 *            the value of the environment variable
	 * @return the native status
	 */
	@Deprecated
	public static native int setenv(String envName, String value);

	@Deprecated
	public static void checkHash(int hashType, int hashSize) {
		// Requires both a known digest and a buffer size equal to that digest's output length. For
		// example, SHA256_TYPE needs exactly 32.
		if (Util.getMessageDigestName(hashType) == null
				|| (Util.getHashLen(hashType) != hashSize)) {
			throw new IllegalArgumentException(
					"invalid hash algorithm or mismatch between hash type and buffer size");
		}
	}

	@Deprecated
	public static byte[] generateHash(int algorithm, byte[] message,
			int outputSize) throws CFM2Exception {
		Util.checkHash(algorithm, outputSize);
		byte[] hashOut = new byte[outputSize];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateHash(lm.getSessionid(), algorithm, message, hashOut);
		handleCfm2Failure(lm, status, "generateHash");
		return hashOut;
	}

	private native static int generateHash(int sessionId, int algorithm,
			byte[] message, byte[] hashOut);

	@Deprecated
	public static byte[] generateHmac(int algorithm, long key_handle,
			byte[] message, int outputSize) throws CFM2Exception {
		Util.checkHash(algorithm, outputSize);
		byte[] hashOut = new byte[outputSize];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateHmac(lm.getSessionid(), algorithm, key_handle,
				message, hashOut);
		handleCfm2Failure(lm, status, "generateHmac");
		return hashOut;
	}

	private native static int generateHmac(int sessionId, int algorithm,
			long keyHandle, byte[] message, byte[] hashOut);

	@Deprecated
	static public void checkNotEmpty(String input, String message) {
		if (input == null || input.isEmpty())
			throw new IllegalArgumentException(message + " is null or empty");
	}

	@Deprecated
	public static int findKey(String label, long[] keyHandleOut)
			throws CFM2Exception {
		checkNotEmpty(label, "key label");
		// The native call writes exactly one handle, so the output array must have length 1.
		if (keyHandleOut.length != 1) {
			throw new IllegalArgumentException(
					"key handle array should have only one element");
		}
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = findKey(lm.getSessionid(), label, keyHandleOut);
		handleCfm2Failure(lm, status, "findKey");
		// A handle of 0 or below means no match. KEY_NOT_FOUND (-3) is nonzero, so
		// handleCfm2Failure always throws here.
		if (keyHandleOut[0] <= 0L) {
			handleCfm2Failure(lm, Util.KEY_NOT_FOUND,
					"FindKey - No Key Found");
		}
		return status;
	}

	/**
	 * Finds the key labelled alias with the smallest handle, of any class and type.
	 * 
	 * @param alias
	 *            the key label
	 * @param handles
	 *            receives the smallest matching handle in its only element
	 * @return status of the last search
	 * @throws CFM2Exception
	 *             on CFM2 failure, status KEY_NOT_FOUND when no key matches
	 */
	@Deprecated
	public static int findKeyLowestHandle(String alias, long[] handles)
			throws CFM2Exception {
		checkNotEmpty(alias, "key label");
		if (handles.length != 1) {
			throw new IllegalArgumentException(
					"key handle array should have only one element");
		}
		byte[] label = Util.getCString(alias);
		int numTotal = getKeyCount(alias, Util.OBJ_CLASS_ANY, Util.KEY_TYPE_ANY, null);
		long[] keysFound = new long[Util.MAX_SEARCH_OBJECTS];
		int[] numKeys = new int[1];
		int numFound = 0;
		int status = 0;
		long lowest = 0;
		LoginManager lm = LoginManager.getInstanceWithLogin();
		while (numFound < numTotal) {
			numKeys[0] = Util.MAX_SEARCH_OBJECTS;
			status = Util.searchKeyStore2(lm.getSessionid(), 0, numFound,
					Util.OBJ_CLASS_ANY, Util.KEY_TYPE_ANY,
					Util.STORAGE_LOCATION_ANY, null, label, null, null,
					keysFound, numKeys);
			handleCfm2ShortBuffer(lm, status, "searchKeyStore2");
			if (numKeys[0] == 0) {
				break;
			}
			numFound += numKeys[0];
			for (int i = 0; i < numKeys[0]; i++) {
				if (keysFound[i] > 0 && (lowest == 0 || keysFound[i] < lowest)) {
					lowest = keysFound[i];
				}
			}
		}
		if (lowest <= 0L) {
			handleCfm2Failure(lm, Util.KEY_NOT_FOUND, "FindKey - No Key Found");
		}
		handles[0] = lowest;
		return status;
	}

	private static native int deleteKey(int sessionId, long key_handle);

	private static native int persistKey(int sessionId, long key_handle);

	/**
	 * Gets the domain parameters of a curve supported by Brivira
	 * 
	 * @param curveId
	 *            curve id supported by Brivira
	 * @return the domain parameters of the curve
	 * @throws CFM2Exception
	 */
	@Deprecated
	public static BriviraECKeyDomainParameters getECKeyDomainParameters(
			int curveId) throws CFM2Exception {
		// All output buffers except the 20 byte seed are sized to the prime length. An unsupported
		// curve id throws here, before the native call.
		int primeBytes = getCurvePrimeBytes(curveId);

		byte[] seed = new byte[20];
		byte[] p = new byte[primeBytes];
		byte[] gx = new byte[primeBytes];
		byte[] gy = new byte[primeBytes];
		byte[] a = new byte[primeBytes];
		byte[] b = new byte[primeBytes];
		byte[] order = new byte[primeBytes];
		int[] h = new int[1];

		int status = getECKeyDomainParameters(curveId, seed, p, gx, gy, a, b,
				order, h);
		// Called without a login, so a socket error code reaches LoginManager.uninitialize with a
		// null manager.
		handleCfm2Failure(null, status, "getECKeyDomainParameters");
		return new BriviraECKeyDomainParameters(seed, p, gx, gy, a, b, order,
				h[0]);
	}

	private static native int getECKeyDomainParameters(int curveId,
			byte[] seed, byte[] p, byte[] gx, byte[] gy, byte[] a, byte[] b,
			byte[] order, int[] h);

	/**
	 * Default IV (0xA6 repeated) used for AES key wrap without padding and
	 * with PKCS5 padding; aeswrapwithzeropadding takes no IV from the caller
	 * and uses an all-zero 8 byte IV internally.
	 */
	private static final byte[] default_iv = { (byte) 0xa6, (byte) 0xa6,
			(byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
			(byte) 0xa6 };
	private static final byte[] zero_iv = { 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Behaves like CFM 1.4.x.
	 */
	@Deprecated
	private static final boolean ENABLE_14_X_BEHAVIOUR = false;

	/**
	 * Software offload is disabled.
	 */
	@Deprecated
	private static final boolean ENABLE_SOFTWARE_OFFLOAD = false;

	@Deprecated
	public static boolean is14Behaviour() {
		return ENABLE_14_X_BEHAVIOUR;
	}

	/**
	 * Get the total number of keys from key store
	 * 
	 * @return total number of keys in the key store
	 * @throws CFM2Exception
	 *             on CFM2failure
	 */
	@Deprecated
	static public int getKeyCount() throws CFM2Exception {

		int keyCnt = 0;

		final int search_key_types[] = { Util.KEY_TYPE_DES3,
				Util.KEY_TYPE_AES,
				Util.KEY_TYPE_RSA,
				Util.KEY_TYPE_ECDSA,
				Util.KEY_TYPE_GENERIC_SECRET };

		// KEY_TYPE_ECDSA and KEY_TYPE_EC share the value 3, so EC keys are counted once. Types
		// outside this list are not counted.
		for (int keyType : search_key_types) {
			keyCnt += getKeyCount(null, OBJ_CLASS_ANY, keyType, null);
		}
		return keyCnt;
	}

	/**
	 * Get the total number of keys from key store
	 * 
	 * @return total number of keys in the key store
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 * 
	 */
	@Deprecated
	static public int findKeyCount() throws CFM2Exception {

		int partition = 0;
		int nextIndex = 0;
		int keyClass = Util.OBJ_CLASS_ANY;
		int keyType = Util.KEY_TYPE_ANY;
		byte[] keyId = null;
		byte[] label = null;
		byte[] modulus = null;
		long[] keysFound = null;
		int[] numKeys = new int[1];
		int status = 0;

		LoginManager lm = LoginManager.getInstanceWithLogin();
		status = Util.searchKeyStore(lm.getSessionid(), partition, nextIndex,
				keyClass, keyType, Util.STORAGE_LOCATION_ANY, keyId, label,
				modulus, keysFound, numKeys);
		// A nonzero status goes through the short-buffer handler, because no result buffer is
		// passed (keysFound is null) and only the count is wanted.
		if (status != 0) {
			handleCfm2ShortBuffer(lm, status, "searchKeyStore");
		}
		return numKeys[0];
	}

	/**
	 * Function that loops through find keys and gets a collection of labels.
	 * Sets the status of operation by error code of searchKeyStore function
	 * call. If keys match, the key attributes are again queried to get result
	 * size and result
	 * 
	 * @param labelNames
	 *            , vector collection of labels
	 * @throws CFM2Exception
	 * @return return code of API
	 * @see {@link #searchKeyStore searchKeyStore}
	 * @see {@link #getKeyAttributes getKeyAttributes}
	 */
	@Deprecated
	public static int findAllLabels(Vector<String> labelNames) throws CFM2Exception {
		int partition = 0; /* always 0 */
		int nextIndex = 0;
		int keyClass = Util.OBJ_CLASS_ANY;
		int keyType = Util.KEY_TYPE_ANY;
		byte[] keyId = null;
		byte[] label = null;
		byte[] modulus = null;
		long[] keysFound = null;
		int[] numKeys = new int[1];
		// Zero keys returns early without touching labelNames.
		int keyCnt = findKeyCount();

		if (keyCnt == 0) {
			return 0;
		}
		int numFound = 0;
		int numTotal = keyCnt;
		int status = 0;

		keysFound = new long[Util.MAX_SEARCH_OBJECTS];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		// Pages through the store: nextIndex advances by the number already returned, and each
		// page holds up to MAX_SEARCH_OBJECTS handles. An empty page ends the loop with 0 even if
		// fewer keys than counted were seen.
		while (numFound < numTotal) {
			numKeys[0] = Util.MAX_SEARCH_OBJECTS;
			status = Util.searchKeyStore(lm.getSessionid(), partition,
					nextIndex, keyClass, keyType, Util.STORAGE_LOCATION_ANY,
					keyId, label, modulus, keysFound, numKeys);
			handleCfm2ShortBuffer(lm, status, "searchKeyStore");
			if (numKeys[0] == 0) {
				return 0;
			}
			numFound += numKeys[0];
			nextIndex = numFound;
			for (int i = 0; i < numKeys[0]; i++) {

				byte[] attributes_buffer = Util.getKeyAttributes(keysFound[i]);
				BriviraKeyAttributes attributes = new BriviraKeyAttributes(
						attributes_buffer);
				String labelKey = attributes.getLabel();
				labelNames.add(labelKey);
			}
		}
		return status;
	}

	/**
	 * Get the key count based on the search key criteria
	 * 
	 * @param alias
	 * @param keyClass
	 * @param keyType
	 * @param kcv
	 * @return number of keys matched
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 */
	@Deprecated
	static public int getKeyCount(String alias, int keyClass, int keyType,
			byte[] kcv) throws CFM2Exception {

		int partition = 0;
		int nextIndex = 0;
		byte[] keyId = null;
		byte[] modulus = null;
		byte[] label = Util.getCString(alias);
		long[] keysFound = null;
		int[] numKeys = new int[1];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = Util.searchKeyStore2(lm.getSessionid(), partition,
				nextIndex, keyClass, keyType, Util.STORAGE_LOCATION_ANY, keyId,
				label, modulus, kcv, keysFound, numKeys);
		// Same count-only search. kcv and the C-string alias narrow the match, and null for either
		// means no filter on it.
		if (status != 0) {
			handleCfm2ShortBuffer(lm, status, "searchKeyStore2");
		}
		logger.debug("Alias {} class {} type {} found {}", alias, keyClass,
				keyType, numKeys[0]);
		return numKeys[0];
	}

	/**
	 * Gets all the key labels from key store
	 * 
	 * @param labelNames
	 *            the collection receiving the labels
	 * @param includePublic
	 *            whether labels of public keys are included
	 * @return status of the key search
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 * 
	 */
	@Deprecated
	static public int getAllLabels(Collection<String> labelNames,
			boolean includePublic) throws CFM2Exception {

		Vector<BriviraKey> keys = new Vector<BriviraKey>();

		HashSet<String> duplicateLabels = new HashSet<String>();

		int keyClass = Util.OBJ_CLASS_ANY;
		int keyType = Util.KEY_TYPE_ANY;

		int status = 0;

		status = findKeys(null, 0, keyClass, keyType, null, keys);

		if (status != 0) {
			return status;
		}

		for (BriviraKey key : keys) {
			// Public keys are skipped before the duplicate check when includePublic is false. A
			// private key then keeps its label even if its public half shares it.
			if (!includePublic && key instanceof PublicKey)
				continue;

			if (!labelNames.add(key.getLabel())) {
				duplicateLabels.add(key.getLabel());
				continue;
			}
		}

		// Drop the labels that occur more than once
		labelNames.removeAll(duplicateLabels);

		return status;
	}

	@Deprecated
	public static BriviraKey findBriviraKey(String alias) {
		Vector<BriviraKey> keys = new Vector<BriviraKey>();

		final int MAX_ALLOWED = 2;
		int status = 0;

		try {
			// Ask for the keys with this label, but only if at most
			// MAX_ALLOWED keys match
			status = findKeys(alias, MAX_ALLOWED,
					Util.OBJ_CLASS_ANY,
					Util.KEY_TYPE_ANY, null, keys);
			if (status != 0) {
				logger.error("Got error {} finding alias {}", status, alias);
			}

			// More than MAX_ALLOWED matches never reach here, because findKeys returns nothing in
			// that case. Zero keys therefore also covers "too many".
			if (keys.size() == 0 || keys.size() > MAX_ALLOWED) {
				logger.debug("Find by label returned {} keys", keys.size());
				return null;
			}

			// A single match is returned only if it is not a public key.
			if (keys.size() == 1) {
				BriviraKey ck = keys.get(0);
				if (ck instanceof PublicKey) {
					ck = null;
				}
				return ck;
			}

			// If there are two, they should be a public-private pair
			// Otherwise error condition, just return null

			int pub_count = 0;
			int pub_index = -1;

			// If we have two keys with the same name: one should be a public
			// and the
			// other should be a private key.
			for (int i = 0; i < MAX_ALLOWED; ++i) {
				Key k = keys.get(i);
				if (k instanceof PublicKey) {
					++pub_count;
					pub_index = i;
				}
			}

			// Two matches count only as a valid pair when exactly one of them is public. The other
			// one, the non-public key, is returned.
			if (pub_count != 1) {
				/*
				 * Multiple keys without a public key or multiple pubic keys.
				 * User should make the lookup more specific.
				 */
				return null;
			}

			/*
			 * Return the one that was not the public
			 */
			return keys.get((pub_index == 0) ? 1 : 0);
		} catch (CFM2Exception e) {
			// CFM2 failures are rethrown unchecked, so callers of this method never see
			// CFM2Exception.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Converts a java String into a byte array that is null terminated, as
	 * required by c functions.
	 * 
	 * @param s
	 *            the string
	 * @return a byte array with null padding
	 */
	protected static byte[] getCString(String s) {
		if (s == null) {
			return null;
		}
		// Appends one zero byte as a C terminator. For example, "ab" gives 3 bytes. A null string
		// stays null, so the native search gets no label filter. getBytes uses the platform
		// default charset.
		byte[] src = s.getBytes();
		byte[] dst = new byte[src.length + 1];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	/**
	 * Finds the keys matching the search criteria and adds them to keysOut
	 * 
	 * @param alias
	 * @param maxKeys
	 * @param keyClass
	 * @param keyType
	 * @param kcv
	 * @param keysOut
	 * @return status of the last search, 0 if nothing was searched
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 */
	@Deprecated
	static public int findKeys(String alias, int maxKeys, int keyClass,
			int keyType, byte[] kcv, Vector<BriviraKey> keysOut)
			throws CFM2Exception {
		int partition = 0;
		int nextIndex = 0;
		byte[] keyId = null;
		byte[] label = Util.getCString(alias);
		byte[] modulus = null;
		long[] keysFound = null;
		int[] numKeys = new int[1];
		BigInteger kcvV;
		// The kcv is turned into a number only for the debug log below. A null kcv logs as 0.
		if (kcv == null) {
			kcvV = new BigInteger("0");
		} else {
			kcvV = new BigInteger(1, kcv);
		}
		int keyCnt = getKeyCount(alias, keyClass, keyType, kcv);
		logger.debug("Alias {} Found {} keys of type {} class {} kcv {} maxKeys {}",
				alias, keyCnt, keyType, keyClass, kcvV.intValue(), maxKeys);

		// No keys, or more keys than a positive maxKeys allows, return 0 with keysOut untouched. A
		// maxKeys of 0 or less means no limit.
		if ((keyCnt == 0) || ((maxKeys > 0) && (keyCnt > maxKeys))) {
			return 0;
		}

		int numFound = 0;
		int numTotal = keyCnt;
		int status = 0;

		keysFound = new long[Util.MAX_SEARCH_OBJECTS];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		// Same paging as findAllLabels. Handles that produce no key, from an unknown type or an
		// unrecoverable class, are skipped, so keysOut may hold fewer than keyCnt entries.
		while (numFound < numTotal) {
			numKeys[0] = Util.MAX_SEARCH_OBJECTS;
			status = Util.searchKeyStore2(lm.getSessionid(), partition,
					nextIndex, keyClass, keyType, Util.STORAGE_LOCATION_ANY,
					keyId, label, modulus, kcv, keysFound, numKeys);
			handleCfm2ShortBuffer(lm, status, "searchKeyStore2");
			logger.debug("Search for {} in type {} class {} returned {} keys",
					alias != null ? alias : "null", keyType, keyClass,
					numKeys[0]);
			if (numKeys[0] == 0) {
				return 0;
			}
			numFound += numKeys[0];
			nextIndex = numFound;

			for (int i = 0; i < numKeys[0]; i++) {

				byte[] attributes_buffer = Util.getKeyAttributes(keysFound[i]);

				BriviraKeyAttributes attributes = new BriviraKeyAttributes(
						attributes_buffer);
				BriviraKey key;

				try {
					key = Util.createBriviraKey(keysFound[i], attributes);
					// Can (potentially) be null from invalid key type
					if (key == null) {
						continue;
					}
				} catch (UnrecoverableKeyException e) {
					logger.catching(e);
					continue;
				}
				keysOut.add(key);
			}
		}
		return status;
	}

	/**
	 * Find a key by label
	 * 
	 * @param label
	 * @return the first Brivira key found
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 */
	@Deprecated
	static public BriviraKey findFirstBriviraKey(String label)
			throws CFM2Exception {
		BriviraKey key = null;
		long[] handle = new long[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = findKey(lm.getSessionid(), label, handle);
		handleCfm2Failure(lm, status, "findKey");

		// Unlike findKey, a missing key yields null instead of an exception.
		if (handle[0] <= 0) {
			return null;
		}

		byte[] attributes_buffer = Util.getKeyAttributes(handle[0]);

		BriviraKeyAttributes attributes = new BriviraKeyAttributes(
				attributes_buffer);

		try {
			key = Util.createBriviraKey(handle[0], attributes);
		} catch (UnrecoverableKeyException e) {
			logger.catching(e);
			return null;
		}

		return key;
	}

	protected native static int findKey(int sessionId, String label,
			long[] keyHandleOut);

	@Deprecated
	public static native int searchKeyStore2(int sessionId, int partition,
			int nextIndex, int keyClass, int keyType, byte storageLocation,
			byte[] keyId, byte[] label, byte[] modulus, byte[] kcv,
			long[] keysFound, int[] numKeys);

	@Deprecated
	protected static native int searchKeyStore(int sessionId, int partition,
			int nextIndex, int keyClass, int keyType, byte storageLocation,
			byte[] keyId, byte[] label, byte[] modulus, long[] keysFound,
			int[] numKeys);

	/**
	 * Gets the attributes for a particular key in the keystore
	 * 
	 * @param key_handle
	 *            the handle of the key to look for
	 * @return array containing attributes
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 */
	public static byte[] getKeyAttributes(long key_handle) throws CFM2Exception {
		// Attributes are read into a fixed 8192 byte buffer. The returned array keeps that full
		// length whatever sizeOut reports back.
		int attributesSize = 8192;
		int[] sizeOut = { attributesSize };
		byte[] attributes = new byte[sizeOut[0]];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = getKeyAttributes(lm.getSessionid(), key_handle,
				attributes, sizeOut);
		handleCfm2Failure(lm, status, "getKeyAttributes for values");

		return attributes;
	}

	@Deprecated
	public static native int getKeyAttributes(int sessionId, long keyHandle,
			byte[] attributes, int[] sizeOut);

	@Deprecated
	public static void secureRandom(boolean fips, byte[] bytes)
			throws CFM2Exception {
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = secureRandom(lm.getSessionid(), fips, bytes);
		handleCfm2Failure(lm, status, "secureRandom");
	}

	private static native int secureRandom(int sessionId, boolean fips,
			byte[] bytes);

	/**
	 * Internal method to export a key from the keystore.
	 * 
	 * @param key
	 *            the key to export
	 * @return the exported key bytes
	 * @throws BadPaddingException
	 *             on Brivira server exception
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 */
	@Deprecated
	public static byte[] exportKey(BriviraKey key) throws BadPaddingException,
			CFM2Exception {
		if (key instanceof com.brivira.key.BriviraRSAPublicKey
				|| key instanceof com.brivira.key.BriviraECPublicKey) {
			return exportPublicKey(key.getHandle());
		} else {
			return exportKey(key.getHandle());
		}
	}

	/**
	 * Internal method to export a public key from the keystore.
	 * 
	 * @param key_handle
	 *            the key handle
	 * @return the exported key bytes
	 * @throws BadPaddingException
	 *             on Brivira server exception
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 */
	@Deprecated
	static public byte[] exportPublicKey(long key_handle)
			throws CFM2Exception, BadPaddingException {

		int[] key_len_out = new int[1];
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();

		/*
		 * pass null for the first call, to get the length value
		 */
		status = exportPublicKey(lm.getSessionid(), key_handle, null,
				key_len_out);
		handleCfm2ShortBuffer(lm, status, "exportPublicKey for size");

		byte[] key_out = new byte[key_len_out[0]];
		status = exportPublicKey(lm.getSessionid(), key_handle, key_out,
				key_len_out);
		handleCfm2Failure(lm, status, "exportPublicKey for key");

		return key_out;
	}

	private static native int exportPublicKey(int sessionId, long key_handle,
			byte[] key_out, int[] key_len_out);

	/**
	 * Internal method to export a key from the keystore.
	 * 
	 * @param key_handle
	 *            the key handle
	 * @return the exported key bytes
	 * @throws BadPaddingException
	 *             on Brivira server exception
	 * @throws CFM2Exception
	 *             on CFM2 failure
	 */
	@Deprecated
	static public byte[] exportKey(long key_handle) throws CFM2Exception,
			BadPaddingException {

		int[] key_len_out = new int[1];
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();

		int wrapMech;
		if (Util.is14Behaviour()) {
			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
		} else {
			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP;
		}
		/*
		 * pass null for the first call, to get the length value
		 */
		status = exportKey(lm.getSessionid(), key_handle, null, key_len_out,
				wrapMech);
		handleCfm2ShortBuffer(lm, status, "exportKey for size");

		byte[] tmp = new byte[key_len_out[0]];
		status = exportKey(lm.getSessionid(), key_handle, tmp, key_len_out,
				wrapMech);
		handleCfm2Failure(lm, status, "exportKey for key");
		// The second call may report fewer bytes than were allocated, so the result is trimmed to
		// the returned length.
		return Arrays.copyOf(tmp, key_len_out[0]);
	}

	private static native int exportKey(int sessionId, long key_handle,
			byte[] key_out, int[] key_len_out, int wrapMech);

	/**
	 * Extracts the components of an RSA private key using cfm2 function
	 * getRSAPrivateKeyComponents. The components are stored in a byte array.
	 * The modulus length is stored separately.
	 * 
	 * @param encoded
	 *            RSA private key in PKCS8 format.
	 * @param modLenOut
	 *            modulus length
	 * @return byte array containing the RSA key components
	 * @throws CFM2Exception
	 */
	@Deprecated
	public static byte[] getRSAPrivateKeyComponents(byte[] encoded,
			int[] modLenOut) throws CFM2Exception {

		// Starts with a 1 byte buffer so the first call reports the real component size through
		// componentsSizeOut. The second call then fills a buffer of that size.
		byte[] components = new byte[1];
		int[] componentsSizeOut = new int[1];
		int status = getRSAPrivateKeyComponents(encoded, components,
				componentsSizeOut, modLenOut);
		handleCfm2ShortBuffer(null, status,
				"getRSAPrivateKeyComponents for size");
		components = new byte[componentsSizeOut[0]];
		status = getRSAPrivateKeyComponents(encoded, components,
				componentsSizeOut, modLenOut);
		handleCfm2Failure(null, status, "getRSAPrivateKeyComponents for data");

		return components;

	}

	private native static int getRSAPrivateKeyComponents(byte[] encoded,
			byte[] components, int[] componentsSizeOut, int[] modLenOut);

	/**
	 * Takes in X509EncodedKeySpec and returns RSAPublicKeySpec. This method is
	 * used for RSA public keys
	 * 
	 * @param keySpec
	 *            key information to return RSAPublicKeySpec
	 * @return RSAPublicKeySpec from decoded X509 data.This is further used to
	 *         create the RSA public key
	 */
	@Deprecated
	static public RSAPublicKeySpec convertX509ToRSAPublicKeySpec(
			X509EncodedKeySpec keySpec) {
		ByteBuffer b = ByteBuffer.wrap(keySpec.getEncoded());
		try {
			// A missing top-level tag, or any cast or index error on the expected layout, is
			// rethrown as a RuntimeException.
			Tag t = new Parser().parse(b, b.capacity());
			if (t == null) {
				throw new BriviraParserException(
						"Failed to parse X509EncodedKeySpec");
			}
			// X509 data is:
			// SEQUENCE
			//   SEQUENCE { OBJECT IDENTIFIER rsaEncryption, NULL }
			//   BIT STRING { SEQUENCE { modulus, publicExponent } }

			SequenceTag topLevelTag = (SequenceTag) t;
			BitstringTag bsTag = (BitstringTag) topLevelTag.elementAt(1);
			SequenceTag materialsTag = (SequenceTag) bsTag.elementAt(0);
			IntegerTag modulusTag = (IntegerTag) materialsTag.elementAt(0);
			IntegerTag publicExponentTag = (IntegerTag) materialsTag
					.elementAt(1);
			return new RSAPublicKeySpec(modulusTag.getValue(),
					publicExponentTag.getValue());
		} catch (Throwable t) {
			throw new RuntimeException("BUG: Error parsing X509 data", t);
		}
	}

	/**
	 * Takes in X509EncodedKeySpec and returns ECPublicKeySpec. This method is
	 * used for EC public keys
	 * 
	 * @param keySpec
	 *            key information to return ECPublicKeySpec
	 * @return ECPublicKeySpec from decoded X509 data.This is further used to
	 *         create the EC public key
	 */
	@Deprecated
	static public ECPublicKeySpec convertX509ToECPublicKeySpec(
			X509EncodedKeySpec keySpec) {

		ByteBuffer b = ByteBuffer.wrap(keySpec.getEncoded());
		try {
			// Same parsing rules as the RSA variant. The curve OID selects the parameters through
			// BriviraECKey.getParams.
			Tag t = new Parser().parse(b, b.capacity());
			if (t == null) {
				throw new BriviraParserException(
						"Failed to parse X509EncodedKeySpec");
			}
			// X509 data is:
			// SEQUENCE
			//   SEQUENCE { OBJECT IDENTIFIER ecPublicKey, OBJECT IDENTIFIER curve }
			//   BIT STRING { public point }

			SequenceTag topLevelTag = (SequenceTag) t;
			SequenceTag oidSeqTag = (SequenceTag) topLevelTag.elementAt(0);
			ObjectidTag curveIdTag = (ObjectidTag) oidSeqTag.elementAt(1);

			BitstringTag bsTag = (BitstringTag) topLevelTag.elementAt(1);
			byte[] pointData = bsTag.getContents();

			// Skip the first two bytes and split the rest evenly into x and y.
			final int xend = (pointData.length - 2) / 2 + 2;
			final BigInteger x = new BigInteger(1, Arrays.copyOfRange(
					pointData, 2, xend));
			final BigInteger y = new BigInteger(1, Arrays.copyOfRange(
					pointData, xend, pointData.length));

			return new ECPublicKeySpec(new ECPoint(x, y), BriviraECKey
					.getParams(curveIdTag.getId()));
		} catch (Throwable t) {
			throw new RuntimeException("BUG: Error parsing X509 data", t);
		}
	}

	private static String biToHex(BigInteger bi, int size) {
		byte[] ba = SizeUtil.bigIntToRawBytes(bi, size);
		StringBuilder sb = new StringBuilder();
		for (byte b : ba) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Deprecated
	public static boolean isPointOnCurve(int curveID, ECPoint w) {
		int cid = Util.getECCurveCId(curveID);
		// Coordinates are written as fixed-width hex, two characters per byte. For P-256 that is
		// 32 bytes, so 64 characters each.
		final int pointSize = Util.getCurvePrimeBytes(cid);
		String x = biToHex(w.getAffineX(), pointSize);
		String y = biToHex(w.getAffineY(), pointSize);
		return Util.isPointOnCurve(curveID, x, y);
	}

	private native static boolean isPointOnCurve(int curveID, String x, String y);

	@Deprecated
	static public byte[] wrapKey(BriviraKey caviumkey, java.security.Key key)
			throws InvalidKeyException, CFM2Exception {
		if (caviumkey == null) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
		}
		if (!caviumkey.getAlgorithm().equalsIgnoreCase("aes")) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_ALGO"));
		}

		if (key == null) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
		}
		if (key instanceof PublicKey) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE"));
		}

		// Keys already in the store are wrapped by handle inside the HSM, so the wrapping key must
		// be a persistent (token) key.
		if (key instanceof BriviraKey) {
			if (!key.getAlgorithm().equalsIgnoreCase("rsa")
					&& !key.getAlgorithm().equalsIgnoreCase("ec")
					&& !key.getAlgorithm().equalsIgnoreCase("aes")
					&& !key.getAlgorithm().equalsIgnoreCase("desede")
					&& !key.getAlgorithm().equalsIgnoreCase("genericsecret")) {
				throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_ALGORITHM"));
			}

			if (!caviumkey.isPersistent()) {
				throw new InvalidKeyException(
						MessageUtil.getError("WRAPPING_KEY_NOT_A_TOKEN_KEY"));
			}
			try {
				if (Util.is14Behaviour()) {
					/*
					 * For backwards compatibility we maintain the 1.4.x
					 * behavior.
					 */
					return aesWrapKey(caviumkey, (BriviraKey) key, null,
							Util.AES_WRAP_WITH_PKCS5_PAD_ALGO);
				}
				return aesWrapKey(caviumkey, (BriviraKey) key, null,
						Util.AES_WRAP_WITH_ZERO_PAD_ALGO);
			} catch (CFM2Exception e) {
				throw new InvalidKeyException(e);
			}
		} else {

			/*
			 * Non-brivira keys can only be wrapped in the 1.4.x compatible
			 * mode.
			 */
			if (Util.is14Behaviour()) {
				if (!key.getAlgorithm().equalsIgnoreCase("rsa")
						&& !key.getAlgorithm().equalsIgnoreCase("ec")
						&& !key.getAlgorithm().equalsIgnoreCase("aes")
						&& !key.getAlgorithm().equalsIgnoreCase("desede")
						&& Arrays.binarySearch(
								supportedGenericSecretAlgorithms,
								key.getAlgorithm().toLowerCase()) < 0) {
					throw new InvalidKeyException(
							MessageUtil.getError("UNSUPPORTED_ALGORITHM"));
				}

				byte[] keyData = key.getEncoded();

				// A null encoding means the key cannot be exported, so it cannot be wrapped.
				if (keyData == null) {
					throw new InvalidKeyException("KEY_NOT_EXTRACTABLE");
				}
				try {
					return Cryptography.aesWrap(caviumkey, keyData);
				} catch (CFM2Exception e) {
					throw new InvalidKeyException(e);
				}

			} else {
				throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
			}
		}
	}

	@Deprecated
	static public java.security.Key unwrapKey(BriviraKey caviumkey,
			byte[] keyBytesToUnWrap, String wrappedKeyAlgorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec)
			throws InvalidKeyException, NoSuchAlgorithmException,
			CFM2Exception {

		java.security.Key key = null;

		if (caviumkey == null) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
		}

		if (!caviumkey.getAlgorithm().equalsIgnoreCase("aes")) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_ALGO"));
		}

		// Only private and secret keys can be unwrapped. Public keys are rejected.
		if (wrappedKeyType != Cipher.PRIVATE_KEY
				&& wrappedKeyType != Cipher.SECRET_KEY) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE"));
		}

		// The first check rejects unknown algorithms. The next two branches then enforce that
		// private keys are RSA or EC and secret keys are AES, DESede or a generic secret name.
		if (wrappedKeyAlgorithm == null
				|| !(wrappedKeyAlgorithm.equalsIgnoreCase("rsa")
						|| wrappedKeyAlgorithm
								.equalsIgnoreCase("aes")
						|| wrappedKeyAlgorithm
								.equalsIgnoreCase("ec")
						|| wrappedKeyAlgorithm
								.equalsIgnoreCase("desede") || Arrays
							.binarySearch(supportedGenericSecretAlgorithms,
									wrappedKeyAlgorithm.toLowerCase()) >= 0)) {
			throw new NoSuchAlgorithmException(
					MessageUtil.getError("UNSUPPORTED_UNWRAP_ALGORITHM"));
		}

		else if (wrappedKeyType == Cipher.PRIVATE_KEY
				&& !wrappedKeyAlgorithm.equalsIgnoreCase("rsa")
				&& !wrappedKeyAlgorithm.equalsIgnoreCase("ec")) {
			throw new NoSuchAlgorithmException(
					MessageUtil.getError("UNSUPPORTED_PRIVATE_KEY"));
		}

		else if (wrappedKeyType == Cipher.SECRET_KEY
				&& !wrappedKeyAlgorithm.equalsIgnoreCase("aes")
				&& !wrappedKeyAlgorithm
						.equalsIgnoreCase("desede")
				&& Arrays.binarySearch(supportedGenericSecretAlgorithms,
						wrappedKeyAlgorithm.toLowerCase()) < 0) {
			throw new NoSuchAlgorithmException(
					MessageUtil.getError("UNSUPPORTED_SECRET_KEY"));
		} else {
			// With ENABLE_14_X_BEHAVIOUR false, the zero-padding mechanism is always chosen and no
			// IV is passed.
			if (Util.is14Behaviour()) {
				key = aesUnwrapKey(caviumkey, keyBytesToUnWrap,
						wrappedKeyAlgorithm, wrappedKeyType, spec,
						Util.AES_WRAP_WITH_PKCS5_PAD_ALGO, null);
			} else {
				key = aesUnwrapKey(caviumkey, keyBytesToUnWrap,
						wrappedKeyAlgorithm, wrappedKeyType, spec,
						Util.AES_WRAP_WITH_ZERO_PAD_ALGO, null);
			}

			return key;
		}
	}

	private static byte[] wrapKey(BriviraKey wrappingKey, BriviraKey key,
			int wrapMech, int hash_type, byte[] iv) throws InvalidKeyException,
			CFM2Exception {
		if (wrappingKey == null) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
		}
		// Both the public and the private wrap entry points end here, so a non-persistent wrapping
		// key is always refused.
		if (!wrappingKey.isPersistent()) {
			throw new InvalidKeyException(
					MessageUtil.getError("WRAPPING_KEY_NOT_A_TOKEN_KEY"));
		}
		int[] key_len_out = new int[1];
		int status;
		LoginManager lm = LoginManager.getInstanceWithLogin();

		// The output buffer starts at 4096 bytes. The native call lowers key_len_out[0] to the
		// real wrapped length.
		key_len_out[0] = 4096;
		byte tmp[] = new byte[key_len_out[0]];
		byte tag[] = new byte[16];
		status = wrapKey(lm.getSessionid(), wrappingKey.getHandle(),
				key.getHandle(), tmp, key_len_out, wrapMech, iv, hash_type, tag);
		handleCfm2Failure(lm, status, "Util.wrapKey");
		if (wrapMech == Util.CRYPTO_MECH_AES_GCM) {
			// GCM output is the wrapped key followed by the 16 byte tag
			byte[] key_out = new byte[key_len_out[0] + 16];
			System.arraycopy(tmp, 0, key_out, 0, key_len_out[0]);
			System.arraycopy(tag, 0, key_out, key_len_out[0], 16);
			return key_out;
		}
		return Arrays.copyOf(tmp, key_len_out[0]);
	}

	private native static int wrapKey(int sessionId, long wrappingKeyHandle,
			long keyHandle, byte[] wrappedKeyOut, int[] keyLenOut, int wrapMech,
			byte[] iv, int hashType, byte[] tag);

	private native static int unwrapKey(int sessionId, int keyType,
			byte[] keyBytesToUnWrap, String label, boolean persistent,
			boolean extractable, long[] briviraKeyHandle,
			long wrappingKeyHandle, int wrapMech, byte[] iv, int hashType,
			int tagLen, int keySize);

	/**
	 * Unwraps the wrapped key bytes into a new key in the key store.
	 * 
	 * @param wrappingKey
	 * @param keyBytesToUnWrap
	 * @param keyAlgorithm
	 * @param unWrappedKeyClass
	 * @param spec
	 * @param wrapMech
	 * @param hash_type
	 * @param iv
	 * @param tagLen
	 * @param keySize
	 * @return the unwrapped key
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws CFM2Exception
	 */
	private static BriviraKey unwrapKey(BriviraKey wrappingKey,
			byte[] keyBytesToUnWrap, String keyAlgorithm,
			int unWrappedKeyClass, BriviraKeyGenAlgorithmParameterSpec spec,
			int wrapMech, int hash_type, byte[] iv, int tagLen, int keySize)
			throws InvalidKeyException, NoSuchAlgorithmException,
			CFM2Exception {

		BriviraKey key = null;

		if (wrappingKey == null) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
		}

		if (keyBytesToUnWrap == null) {
			throw new InvalidKeyException(MessageUtil.getError("WRAPPED_KEY_BYTES_NULL"));
		}

		// A null spec becomes a default spec marked extractable. A label is still required, so the
		// call fails on checkNotEmpty unless the default spec supplies one.
		if (spec == null) {
			spec = new BriviraKeyGenAlgorithmParameterSpec();
			spec.setExtractable(true);
		}
		checkNotEmpty(spec.getLabel(), "key label");
		long[] briviraKeyHandle = new long[1];
		int keyType;

		// Maps algorithm and class to the native key type. Private keys must be RSA or EC, and
		// secret keys must be AES, DESede or a name in supportedGenericSecretAlgorithms. Anything
		// else throws before any native call.
		if (keyAlgorithm.equalsIgnoreCase("rsa")
				&& unWrappedKeyClass == Cipher.PRIVATE_KEY) {
			keyType = Util.KEY_TYPE_RSA;
		} else if (keyAlgorithm.equalsIgnoreCase("ec")
				&& unWrappedKeyClass == Cipher.PRIVATE_KEY) {

			keyType = Util.KEY_TYPE_EC;
		} else if (keyAlgorithm.equalsIgnoreCase("aes")
				&& unWrappedKeyClass == Cipher.SECRET_KEY) {
			keyType = Util.KEY_TYPE_AES;

		} else if (keyAlgorithm.equalsIgnoreCase("desede")
				&& unWrappedKeyClass == Cipher.SECRET_KEY) {

			keyType = Util.KEY_TYPE_DES3;
		} else if ((Arrays.binarySearch(supportedGenericSecretAlgorithms,
				keyAlgorithm.toLowerCase()) >= 0)
				&& unWrappedKeyClass == Cipher.SECRET_KEY) {
			keyType = Util.KEY_TYPE_GENERIC_SECRET;
		} else
			throw new NoSuchAlgorithmException(MessageUtil.getError(
					"INVALID_WRAPPED_KEY_TYPE", keyAlgorithm));

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = unwrapKey(lm.getSessionid(), keyType, keyBytesToUnWrap,
				spec.getLabel(), spec.isPersistant(), spec.isExtractable(),
				briviraKeyHandle, wrappingKey.getHandle(), wrapMech, iv,
				hash_type, tagLen, keySize);
		handleCfm2Failure(lm, status, "Unwrapkey");

		// The new handle's attributes are read back so the returned object matches what the store
		// recorded.
		if (keyType == Util.KEY_TYPE_AES) {
			byte[] keyAttributes = Util.getKeyAttributes(briviraKeyHandle[0]);
			key = new BriviraAESKey(briviraKeyHandle[0],
					new BriviraKeyAttributes(keyAttributes));
		} else if (keyType == Util.KEY_TYPE_DES3) {
			byte[] keyAttributes = Util.getKeyAttributes(briviraKeyHandle[0]);
			key = new BriviraDES3Key(briviraKeyHandle[0],
					new BriviraKeyAttributes(keyAttributes));
		} else if (keyType == Util.KEY_TYPE_RSA) {
			byte[] keyAttributes = Util.getKeyAttributes(briviraKeyHandle[0]);
			key = new BriviraRSAPrivateKey(briviraKeyHandle[0],
					new BriviraKeyAttributes(keyAttributes));
		} else if (keyType == Util.KEY_TYPE_EC) {
			byte[] keyAttributes = Util.getKeyAttributes(briviraKeyHandle[0]);
			key = new BriviraECPrivateKey(briviraKeyHandle[0],
					new BriviraKeyAttributes(keyAttributes));
		} else if (keyType == Util.KEY_TYPE_GENERIC_SECRET) {
			byte[] keyAttributes = Util.getKeyAttributes(briviraKeyHandle[0]);
			key = new BriviraGenericSecretKey(briviraKeyHandle[0],
					new BriviraKeyAttributes(keyAttributes));
		}
		return key;
	}

	@Deprecated
	public static byte[] aesWrapKey(BriviraKey wk, BriviraKey keyToWrap,
			byte[] iv, String algo) throws InvalidKeyException, CFM2Exception {

		byte[] internalIV = null;
		int wrapMech;
		/*
		 * Initialize internalIV with the IV if provided
		 */
		if (algo.equalsIgnoreCase(Util.AES_WRAP_NO_PAD_ALGO)) {
			if (keyToWrap instanceof PublicKey || keyToWrap instanceof PrivateKey) {
				throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_2"));
			}
			if (iv == null || iv.length == 0)
				internalIV = default_iv.clone();
			else
				internalIV = iv.clone();
			if (internalIV.length != 8) {
				throw new CFM2Exception(MessageUtil.getError("WRONG_IV_SIZE", 8));
			}
			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP_NOPADDING;
		} else if (algo
				.equalsIgnoreCase(Util.AES_WRAP_WITH_ZERO_PAD_ALGO)) {
			if (keyToWrap instanceof PublicKey) {
				throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE"));
			}
			// Zero-padding wrap takes no IV from the caller and uses 8 zero bytes.
			if (iv == null || iv.length == 0)
				internalIV = zero_iv.clone();
			else {
				throw new CFM2Exception(MessageUtil.getError("IV_NOT_NULL"));
			}
			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP;
		} else if (algo
				.equalsIgnoreCase(Util.AES_WRAP_WITH_PKCS5_PAD_ALGO)) {
			/*
			 * internalIV initialized to the default value if null
			 */
			if (keyToWrap instanceof PublicKey) {
				throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE"));
			}
			if (iv == null || iv.length == 0)
				internalIV = default_iv.clone();
			else
				internalIV = iv.clone();
			// PKCS5 wrap accepts only the 0xA6 default IV. Supplying it explicitly is allowed, any
			// other value is rejected.
			if (!Arrays.equals(internalIV, default_iv)) {
				throw new CFM2Exception(MessageUtil.getError("INVALID_PKCS5Padding_IV"));
			}
			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
		} else {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_AES_WRAP_PADDING"));
		}
		return wrapKey(wk, keyToWrap, wrapMech, -1, internalIV);
	}

	@Deprecated
	public static java.security.Key aesUnwrapKey(BriviraKey wrappingKey,
			byte[] keyBytesToUnWrap, String wrappedKeyAlgorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec,
			String algo, byte[] iv, int keySize) throws InvalidKeyException,
			NoSuchAlgorithmException, CFM2Exception {

		if (!(wrappedKeyAlgorithm.equalsIgnoreCase("aes")
				|| wrappedKeyAlgorithm.equalsIgnoreCase("desede") || wrappedKeyAlgorithm
					.equalsIgnoreCase("rsa")
				|| wrappedKeyAlgorithm.equalsIgnoreCase("ec")|| Arrays
					.binarySearch(supportedGenericSecretAlgorithms,
							wrappedKeyAlgorithm.toLowerCase()) >= 0)) {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_UNWRAP_ALGORITHM"));
		}
		byte[] internalIV = null;
		int wrapMech;
		/*
		 * Initialize internalIV with the IV if provided
		 */
		if (algo.equalsIgnoreCase(Util.AES_WRAP_NO_PAD_ALGO)) {

			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP_NOPADDING;
			// The same IV rules as aesWrapKey, so the wrap and unwrap sides agree on the IV for
			// each padding mode.
			if (iv == null || iv.length == 0)
				internalIV = default_iv.clone();
			else if (iv != null) {
				internalIV = iv.clone();
			}

			if (internalIV.length != 8) {
				throw new CFM2Exception(MessageUtil.getError("WRONG_IV_SIZE", 8));
			}
			/*
			 * internalIV initialized to 0
			 */
		} else if (algo
				.equalsIgnoreCase(Util.AES_WRAP_WITH_ZERO_PAD_ALGO)) {
			if (iv == null || iv.length == 0)
				internalIV = zero_iv.clone();
			else
				throw new CFM2Exception(MessageUtil.getError("IV_NOT_NULL"));
			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP;

			/*
			 * internalIV initialized to the default value if null
			 */
		} else if (algo
				.equalsIgnoreCase(Util.AES_WRAP_WITH_PKCS5_PAD_ALGO)) {
			if (iv == null || iv.length == 0)
				internalIV = default_iv.clone();
			else
				internalIV = iv.clone();
			if (!Arrays.equals(internalIV, default_iv)) {
				throw new CFM2Exception(MessageUtil.getError("INVALID_PKCS5Padding_IV"));
			}
			wrapMech = Util.CRYPTO_MECH_AES_KEY_WRAP_PKCS5PADDING;
		} else
			throw new InvalidKeyException(MessageUtil.getError("INVALID_AES_WRAP_PADDING"));
		return unwrapKey(wrappingKey, keyBytesToUnWrap, wrappedKeyAlgorithm,
				wrappedKeyType, spec, wrapMech, -1, internalIV, 0, keySize);
	}

	@Deprecated
	public static java.security.Key aesUnwrapKey(BriviraKey wrappingKey,
			byte[] keyBytesToUnWrap, String wrappedKeyAlgorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec,
			String algo, byte[] iv) throws InvalidKeyException,
			NoSuchAlgorithmException, CFM2Exception {
		// A keySize of 0 is passed to the native unwrap when no size is given.
		return aesUnwrapKey(wrappingKey, keyBytesToUnWrap, wrappedKeyAlgorithm,
				wrappedKeyType, spec, algo, iv, 0);
	}

	@Deprecated
	public static byte[] desWrapKey(BriviraDES3Key wk, BriviraKey keyToWrap,
			String algo, byte[] iv) throws InvalidKeyException, CFM2Exception {
		if (keyToWrap instanceof PublicKey || keyToWrap instanceof PrivateKey) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_2"));
		}
		// The NIST DES3 wrap uses a 4 byte IV. Null becomes 0xA6 repeated four times, and any
		// other length is rejected.
		int length = 4;
		if (iv == null) {
			iv = new byte[length];
			/*
			 * default to 0xa6a6a6a6
			 */
			iv[0] = (byte) 0xa6;
			iv[1] = (byte) 0xa6;
			iv[2] = (byte) 0xa6;
			iv[3] = (byte) 0xa6;
		}

		if (iv.length != length) {
			throw new CFM2Exception(MessageUtil.getError("WRONG_IV_SIZE", length));
		}
		int wrapMech = Util.CRYPTO_MECH_DES3_NIST_WRAP;
		return wrapKey(wk, keyToWrap, wrapMech, -1, iv);
	}

	@Deprecated
	public static java.security.Key desUnwrapKey(BriviraKey wrappingKey,
			byte[] keyBytesToUnWrap, String wrappedKeyAlgorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec,
			String algo, byte[] iv) throws InvalidKeyException,
			NoSuchAlgorithmException, CFM2Exception {

		// Only secret key algorithms may be unwrapped with DES3, so private keys are refused here.
		if (!(wrappedKeyAlgorithm.equalsIgnoreCase("aes")
				|| wrappedKeyAlgorithm.equalsIgnoreCase("desede") || Arrays
					.binarySearch(supportedGenericSecretAlgorithms,
							wrappedKeyAlgorithm.toLowerCase()) >= 0)) {
			throw new InvalidKeyException(
					MessageUtil.getError("UNSUPPORTED_RSA_UNWRAP_KEY_ALGORITHM"));
		}
		int length = 4;
		int wrapMech = Util.CRYPTO_MECH_DES3_NIST_WRAP;
		if (iv == null) {
			iv = new byte[length];
			/*
			 * default to 0xa6a6a6a6
			 */
			iv[0] = (byte) 0xa6;
			iv[1] = (byte) 0xa6;
			iv[2] = (byte) 0xa6;
			iv[3] = (byte) 0xa6;
		}

		if (iv.length != length) {
			throw new CFM2Exception(MessageUtil.getError("WRONG_IV_SIZE", length));
		}
		return unwrapKey(wrappingKey, keyBytesToUnWrap, wrappedKeyAlgorithm,
				wrappedKeyType, spec, wrapMech, -1, iv, 0, 0);
	}

	@Deprecated
	public static byte[] rsaWrapKey(BriviraRSAPublicKey wrappingKey,
			BriviraKey keyToWrap, String algo) throws InvalidKeyException,
			CFM2Exception {

		// OAEP and PKCS1 wrapping accepts only secret keys. rsaAesWrapKey also accepts private
		// keys.
		if (keyToWrap instanceof PublicKey || keyToWrap instanceof PrivateKey) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_2"));
		}

		int wrapMech = Util.CRYPTO_MECH_RSA_OAEP_KEY_WRAP;
		int hash_type;

		// Every OAEP variant keeps the OAEP mechanism and only changes the hash. PKCS1 switches
		// the mechanism and passes -1 as "no hash".
		if (algo == null) {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
				|| algo.equalsIgnoreCase("OAEPPadding")) {
			wrapMech = Util.CRYPTO_MECH_RSA_OAEP_KEY_WRAP;
			hash_type = Util.SHA1_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
			hash_type = Util.SHA224_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
			hash_type = Util.SHA256_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
			hash_type = Util.SHA384_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
			hash_type = Util.SHA512_TYPE;

		} else if (algo.equalsIgnoreCase("PKCS1Padding")) {
			hash_type = -1;
			wrapMech = Util.CRYPTO_MECH_RSA_PKCS;
		} else {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		}

		return wrapKey(wrappingKey, keyToWrap, wrapMech, hash_type, null);
	}

	@Deprecated
	public static BriviraKey rsaUnwrapKey(BriviraRSAPrivateKey wrappingKey,
			byte[] keyBytesToUnWrap, String wrappedKeyAlgorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec,
			String algo) throws InvalidKeyException, NoSuchAlgorithmException,
			CFM2Exception {

		if (!(wrappedKeyAlgorithm.equalsIgnoreCase("aes")
				|| wrappedKeyAlgorithm.equalsIgnoreCase("desede") || Arrays
					.binarySearch(supportedGenericSecretAlgorithms,
							wrappedKeyAlgorithm.toLowerCase()) >= 0)) {
			throw new InvalidKeyException(
					MessageUtil.getError("UNSUPPORTED_RSA_UNWRAP_KEY_ALGORITHM"));
		}
		int wrapMech = Util.CRYPTO_MECH_RSA_OAEP_KEY_WRAP;
		int hash_type;
		if (algo == null) {
			throw new InvalidKeyException(
					MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
				|| algo.equalsIgnoreCase("OAEPPadding")) {
			wrapMech = Util.CRYPTO_MECH_RSA_OAEP_KEY_WRAP;
			hash_type = Util.SHA1_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
			hash_type = Util.SHA224_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
			hash_type = Util.SHA256_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
			hash_type = Util.SHA384_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
			hash_type = Util.SHA512_TYPE;
		} else if (algo.equalsIgnoreCase("PKCS1Padding")) {
			hash_type = -1;
			wrapMech = Util.CRYPTO_MECH_RSA_PKCS;
		} else {
			throw new InvalidKeyException(
					MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		}
		return unwrapKey(wrappingKey, keyBytesToUnWrap,
				wrappedKeyAlgorithm, wrappedKeyType, spec, wrapMech, hash_type,
				null, 0, 0);
	}

	public static byte[] rsaAesWrapKey(BriviraRSAPublicKey wrappingKey,
			BriviraKey keyToWrap, String algo) throws InvalidKeyException,
			CFM2Exception {
		// The RSA-AES mechanism wraps private keys too, and only public keys are rejected. PKCS1
		// padding is not offered here.
		if (keyToWrap instanceof PublicKey) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_3"));
		}
		int wrapMech = Util.CRYPTO_MECH_RSA_AES_KEY_WRAP;
		int hash_type;
		if (algo == null) {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
				|| algo.equalsIgnoreCase("OAEPPadding")) {
			hash_type = Util.SHA1_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
			hash_type = Util.SHA224_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
			hash_type = Util.SHA256_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
			hash_type = Util.SHA384_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
			hash_type = Util.SHA512_TYPE;
		} else {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		}

		return wrapKey(wrappingKey, keyToWrap, wrapMech, hash_type, null);
	}

	public static BriviraKey rsaAesUnwrapKey(BriviraRSAPrivateKey wrappingKey,
			byte[] keyBytesToUnWrap, String wrappedKeyAlgorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec,
			String algo) throws InvalidKeyException, NoSuchAlgorithmException,
			CFM2Exception {

		// Accepts the same padding names as rsaAesWrapKey, so the hash must match the one used for
		// wrapping.
		int wrapMech = Util.CRYPTO_MECH_RSA_AES_KEY_WRAP;
		int hash_type;
		if (algo == null) {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1Padding")
				|| algo.equalsIgnoreCase("OAEPPadding")) {
			hash_type = Util.SHA1_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding")) {
			hash_type = Util.SHA224_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding")) {
			hash_type = Util.SHA256_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding")) {
			hash_type = Util.SHA384_TYPE;
		} else if (algo.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding")) {
			hash_type = Util.SHA512_TYPE;
		} else {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_ALGORITHM"));
		}
		return unwrapKey(wrappingKey, keyBytesToUnWrap,
				wrappedKeyAlgorithm, wrappedKeyType, spec, wrapMech, hash_type,
				null, 0, 0);
	}

	@Deprecated
	public static byte[] aesGcmWrapKey(BriviraKey wk, BriviraKey keyToWrap,
			byte[] iv, String algo, int tagLenBits) throws InvalidKeyException, CFM2Exception {

		// Only the no-padding GCM mode is accepted, and the IV must be exactly 12 bytes.
		if (algo.equalsIgnoreCase(Util.AES_GCM_WRAP_NO_PAD_ALGO)) {
			/*
			 * Validate input key types: Public keys are not supported for wrap
			 * operations
			 */
			if (keyToWrap instanceof PublicKey) {
				throw new InvalidKeyException(MessageUtil.getError("INVALID_WRAP_KEY_TYPE_3"));
			}

			int wrapMech = Util.CRYPTO_MECH_AES_GCM;

			/* Check if IV is valid */
			if (iv == null || iv.length != 12) {
				throw new CFM2Exception(MessageUtil.getError("WRONG_IV_SIZE", 12));
			}

			int[] supportedTagLengths = { 64, 96, 128 };
			// Arrays.binarySearch needs this array in ascending order. Only 64, 96 and 128 bit
			// tags pass.
			if (Arrays.binarySearch(supportedTagLengths, tagLenBits) < 0) {
				logger.error("Unsupported tag len {}", tagLenBits);
				throw new CFM2Exception(MessageUtil.getError("GCM_WRAP_WRONG_TLEN"));
			}
			byte[] wrappedKey = wrapKey(wk, keyToWrap, wrapMech, -1, iv);
			// keep only tagLenBits of the 16 byte tag
			return Arrays.copyOfRange(wrappedKey, 0, wrappedKey.length - 16 + tagLenBits/8);

		} else {
			throw new InvalidKeyException(
					MessageUtil.getError("INVALID_AES_GCM_WRAP_PADDING"));
		}
	}

	@Deprecated
	public static java.security.Key aesGcmUnwrapKey(BriviraKey wrappingKey,
			byte[] keyBytesToUnWrap, String wrappedKeyAlgorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec,
			String algo, byte[] iv, int tagLenBits) throws InvalidKeyException,
			NoSuchAlgorithmException, CFM2Exception {
		if (algo.equalsIgnoreCase(Util.AES_GCM_WRAP_NO_PAD_ALGO)) {
			if (!(wrappedKeyAlgorithm.equalsIgnoreCase("aes")
					|| wrappedKeyAlgorithm.equalsIgnoreCase("desede")
					|| wrappedKeyAlgorithm.equalsIgnoreCase("rsa")
					|| wrappedKeyAlgorithm.equalsIgnoreCase("ec") || Arrays
						.binarySearch(supportedGenericSecretAlgorithms,
								wrappedKeyAlgorithm.toLowerCase()) >= 0)) {
				throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_UNWRAP_ALGORITHM"));
			}

			int wrapMech = Util.CRYPTO_MECH_AES_GCM;
			/* Check if IV is valid */
			if (iv == null || iv.length != 12) {
				throw new CFM2Exception(MessageUtil.getError("WRONG_IV_SIZE", 12));
			}
			int[] supportedTagLengths = { 64, 96, 128 };
			// The tag length is checked in bits here but passed to unwrapKey in bytes. For
			// example, 96 bits becomes 12.
			if (Arrays.binarySearch(supportedTagLengths, tagLenBits) < 0) {
				logger.error("Unsupported tag len {}", tagLenBits);
				throw new CFM2Exception(MessageUtil.getError("GCM_WRAP_WRONG_TLEN"));
	        }

			return unwrapKey(wrappingKey, keyBytesToUnWrap,
					wrappedKeyAlgorithm, wrappedKeyType, spec, wrapMech, -1,
					iv, tagLenBits/8, 0);
		} else {
			throw new InvalidKeyException(
					MessageUtil.getError("INVALID_AES_GCM_WRAP_PADDING"));
		}
	}

	@Deprecated
	public static byte[] computeKCV(byte[] encoding) {

		if (encoding == null) {
			return null;
		}
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
			logger.catching(e);
			return null;
		}
		md.update(encoding);
		byte[] digest = md.digest();
		// The KCV is the first 3 bytes of the SHA-1 digest. A null encoding, or a missing SHA-1
		// implementation, yields null instead of an exception.
		return Arrays.copyOfRange(digest, 0, 3);
	}

	private final static byte[] RSA_ENCRYPTION_OID = { 0x2a, (byte) 0x86,
			(byte) 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x1, 0x01 };
	private final static byte[] SHA_1_WITH_RSA_ENCRYPTION_OID = { 0x2a,
			(byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x1,
			0x05 };
	private final static byte[] SHA_256_WITH_RSA_ENCRYPTION_OID = { 0x2a,
			(byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x1,
			0x0b };
	private final static byte[] SHA_384_WITH_RSA_ENCRYPTION_OID = { 0x2a,
			(byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x1,
			0x0c };
	private final static byte[] SHA_512_WITH_RSA_ENCRYPTION_OID = { 0x2a,
			(byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x1,
			0x0d };
	private final static byte[] EC_SECP384R1_OID = { 0x2b, (byte) 0x81, 0x04,
			(byte) 0x00, 0x22 };
	private final static byte[] EC_PRIME256_OID = { 0x2a, (byte) 0x86, 0x48,
			(byte) 0xce, 0x3d, 3, 1, 7 };
	private final static byte[] SHA_1_WITH_ECDSA_ENCRYPTION_OID = {
			(byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, 0x3d,
			0x04, 0x01 };
	private final static byte[] SHA_256_WITH_ECDSA_ENCRYPTION_OID = {
			(byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, 0x3d,
			0x04, 0x03, 0x02 };
	private final static byte[] SHA_384_WITH_ECDSA_ENCRYPTION_OID = {
			(byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, 0x3d,
			0x04, 0x03, 0x03 };
	private final static byte[] SHA_512_WITH_ECDSA_ENCRYPTION_OID = {
			(byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0xce, 0x3d,
			0x04, 0x03, 0x04 };
	private final static byte[] COMMON_NAME_OID = { 0x55, 0x04, 0x03 };
	private final static byte[] COUNTRY_NAME_OID = { 0x55, 0x04, 0x06 };
	private final static byte[] LOCALITY_NAME_OID = { 0x55, 0x04, 0x07 };
	private final static byte[] STATE_OR_PROVINCE_NAME_OID = { 0x55, 0x04, 0x08 };
	private final static byte[] ORGANIZATION_NAME_OID = { 0x55, 0x04, 0x0a };
	private final static byte[] ORGANIZATION_UNIT_OID = { 0x55, 0x04, 0x0b };

	/*
	 * Name ::= Set of AttributeTypeValuePair AttributeTypeValuePair :: =
	 * Sequence { type OBJECT IDENTIFIER, value PrintableString }
	 */
	@Deprecated
	private static byte[] encodeName(byte[] objectIdentifier, String value) {
		return Encoder.encodeSet(new byte[][] { Encoder.encodeSequence(
				Encoder.encodeOid(objectIdentifier),
				Encoder.encodePrintableString(value)) });
	}

	/**
	 * Method to compute the KCV for the RSA private key.
	 * 
	 * 
	 * @param k
	 * @return array holding the KCV value
	 */
	@Deprecated
	public static byte[] computeKCVRSA(RSAPrivateKey k) {

		// The cast assumes a BriviraRSAPrivateKey, because only that type supplies the public
		// exponent needed to build the public encoding.
		final BigInteger modulus = k.getModulus();
		final BriviraRSAPrivateKey rsaPrivateKey = (BriviraRSAPrivateKey) k;
		final BigInteger publicExponent = rsaPrivateKey.getPublicExponent();

		byte[] publicKeyMaterial = getRSAPublicKeyEncoded(modulus,
				publicExponent);
		return computeKCV(publicKeyMaterial);
	}

	/**
	 * Method to compute the KCV for an EC key pair.
	 * 
	 * @param key
	 * @return array holding the KCV value
	 */
	@Deprecated
	public static byte[] computeKCVEC(BriviraKey key) {
		// The KCV is computed from the exported private key. Any export or parse failure returns
		// null.
		BriviraECPrivateKey ecPrivateKey = (BriviraECPrivateKey) key;

		try {
			byte[] encoding = exportKey(ecPrivateKey);
			Parser p = new Parser();
			SequenceTag top = (SequenceTag) p.parse(ByteBuffer.wrap(encoding),
					encoding.length);
			if (top == null) {
				logger.error("Could not get top level tag");
				return null;
			}
			SequenceTag id_tag = (SequenceTag) top.elementAt(1);
			ObjectidTag ec_oid = (ObjectidTag) id_tag.elementAt(0);
			ObjectidTag curve_oid = (ObjectidTag) id_tag.elementAt(1);
			OctetStringTag os_tag = (OctetStringTag) top.elementAt(2);
			SequenceTag key_tag = (SequenceTag) os_tag.elementAt(0);

			BriviraContext1Tag cct = (BriviraContext1Tag) key_tag.elementAt(2);
			BitstringTag public_key_bits = (BitstringTag) cct.elementAt(0);
			byte[] tmp = public_key_bits.getContents();
			// Drops the first byte of the bit string contents before re-encoding, so the rebuilt
			// public key encoding carries only the point bytes after it.
			byte[] public_key_bytes = Arrays
					.copyOfRange(tmp, 1, tmp.length);
			// Rebuilds a public key encoding from the two OIDs and the point. The KCV is taken
			// over this encoding, not over the exported private key bytes.
			byte[] public_encoding = Encoder.encodeSequence(Encoder
					.encodeSequence(Encoder.encodeOid(ec_oid.getId()),
							Encoder.encodeOid(curve_oid.getId())), Encoder
					.encodeBitstring(public_key_bytes));

			return computeKCV(public_encoding);
		} catch (Exception e) {
			logger.catching(e);
			return null;
		}
	}

	/**
	 * Method to compute the KCV for an EC key pair from the public point read
	 * from the HSM, so it works for keys that cannot be exported.
	 * 
	 * @param key
	 * @return array holding the KCV value
	 */
	@Deprecated
	public static byte[] computeKCVForECKeyUsingHSM(BriviraECPrivateKey key) {
		try {
			return computeKCV(getECPublicKeyEncoded(getECKeyPublicPoint(key),
					key.getCurveId()));
		} catch (CFM2Exception e) {
			logger.catching(e);
			return null;
		}
	}

	/**
	 * Method to generate x509v3 certificate with the private key and public key
	 * passed .
	 * 
	 * @param privateKey
	 * @param publicKey
	 * @return Certificate in x509 format
	 */
	@Deprecated
	public static Certificate getBriviraCertificate(PrivateKey privateKey,
			PublicKey publicKey, String country, String state, String city,
			String organization, String organizationUnit, String commonName) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			byte[] cert = generateSelfSignedCertificate(privateKey, publicKey,
					country, state, city, organization, organizationUnit,
					commonName);
			if (cert == null) {
				logger.error("Failed to generate self signed certificate");
				return null;
			}
			// A null from generation is logged and turned into null. Parse errors from
			// CertificateFactory are also returned as null.
			return cf.generateCertificate(new ByteArrayInputStream(cert));
		} catch (CertificateException e) {
			logger.catching(e);
			return null;
		}
	}

	/**
	 * Returns the first registered provider that is a BriviraProvider.
	 */
	private static Provider getBriviraProvider() throws NoSuchProviderException {
		for (Provider p : Security.getProviders()) {
			if (p instanceof BriviraProvider)
				return p;
		}
		throw new NoSuchProviderException();
	}

	/*
	 * @param publicKey
	 * 
	 * @return Byte array of the self-signed certificate
	 */
	private static byte[] generateSelfSignedCertificate(PrivateKey privateKey,
			PublicKey publicKey, String country, String state, String city,
			String organization, String organizationUnit, String commonName) {

		/*
		 * TBSCertificate
		 */

		/*
		 * Version - V3
		 */
		byte[] version = Encoder.encodeConstructed((byte) 0x00,
				new byte[][] { Encoder.encodePositiveBigInteger(new BigInteger(
						"2")) });

		/*
		 * Certificate Serial Number - Must be unique.
		 */
		byte[] serialNo = Encoder.encodePositiveBigInteger(new BigInteger(1,
				computeKCV(publicKey.getEncoded())));
		byte[] signatureOid = null;
		String sigAlgoName = null;
		byte[] signatureId;
		// The signature algorithm follows the key type: SHA-512 with RSA or with ECDSA. Mismatched
		// or other key types give null instead of an exception.
		if (publicKey instanceof RSAPublicKey) {

			if (privateKey instanceof RSAPrivateKey) {
				/*
				 * Signature algorithm
				 */
				signatureOid = SHA_512_WITH_RSA_ENCRYPTION_OID;
				sigAlgoName = "SHA512WithRSA";
			} else {
				logger.warn("BUG: Wrong keytype {} to generate certificate",
						privateKey.getClass().getCanonicalName());
				return null;
			}
		} else if (publicKey instanceof ECPublicKey) {
			if (privateKey instanceof ECPrivateKey) {
				/*
				 * Signature algorithm
				 */
				signatureOid = SHA_512_WITH_ECDSA_ENCRYPTION_OID;
				sigAlgoName = "SHA512WithECDSA";
			} else {
				logger.warn("BUG: Wrong keytype {} to generate certificate",
						privateKey.getClass().getCanonicalName());
				return null;
			}

		} else {
			logger.warn("BUG: Wrong keytype {} to generate certificate",
					publicKey.getClass().getCanonicalName());
			return null;
		}
		// signatureId is placed both inside the signed TBS data and in the outer certificate, and
		// the two copies must match.
		signatureId = Encoder.encodeSequence(Encoder.encodeOid(signatureOid),
				Encoder.encodeNull());

		/*
		 * Issuer name, also used as the subject name
		 */
		byte[] issuer = Encoder.encodeSequence(

		encodeName(COUNTRY_NAME_OID, country),
				encodeName(STATE_OR_PROVINCE_NAME_OID, state),
				encodeName(LOCALITY_NAME_OID, city),

				encodeName(ORGANIZATION_NAME_OID, organization),
				encodeName(ORGANIZATION_UNIT_OID, organizationUnit),
				encodeName(COMMON_NAME_OID, commonName));

		/*
		 * Validity
		 */
		Calendar c = Calendar.getInstance();
		// notBefore is set one day back and notAfter one year after that, so the certificate is
		// valid from yesterday until a year minus a day from now.
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date notBefore = c.getTime();
		c.add(Calendar.YEAR, 1);
		Date notAfter = c.getTime();
		byte[] validity = Encoder.encodeSequence(
				Encoder.encodeUTCTime(notBefore),
				Encoder.encodeUTCTime(notAfter));

		/*
		 * Subject public key info
		 */
		byte[] key = publicKey.getEncoded();

		/*
		 * Build Certificate.
		 */
		byte[] certificate = Encoder.encodeSequence(version, serialNo,
				signatureId, issuer, validity, issuer, key);

		byte[] signature = null;
		try {
			/*
			 * Sign the certificate.
			 */
			Signature sig = Signature.getInstance(sigAlgoName,
					getBriviraProvider());
			sig.initSign(privateKey);
			sig.update(certificate);
			signature = Encoder.encodeBitstring(new byte[][] { sig.sign() });
		} catch (Exception e) {
			logger.catching(e);
			return null;
		}

		byte[] x509 = Encoder.encodeSequence(certificate, signatureId,
				signature);
		return x509;
	}

	@Deprecated
	public static BriviraKey createBriviraKey(long keyHandle,
			BriviraKeyAttributes attributes) throws UnrecoverableKeyException {
		BriviraKey key = null;

		// Unknown key types return null, while a known type with the wrong class throws. findKeys
		// skips both.
		switch (attributes.getKeyType()) {
		case Util.KEY_TYPE_RSA:
			if (attributes.getKeyClass() == Util.OBJ_CLASS_PUBLIC_KEY) {
				key = new BriviraRSAPublicKey(keyHandle, attributes);
			} else if (attributes.getKeyClass() == Util.OBJ_CLASS_PRIVATE_KEY) {
				key = new BriviraRSAPrivateKey(keyHandle, attributes);
			} else
				throw new UnrecoverableKeyException(
						MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
			break;
		case Util.KEY_TYPE_EC:
			if (attributes.getKeyClass() == Util.OBJ_CLASS_PUBLIC_KEY) {
				key = new BriviraECPublicKey(keyHandle, attributes);
			} else if (attributes.getKeyClass() == Util.OBJ_CLASS_PRIVATE_KEY) {
				key = new BriviraECPrivateKey(keyHandle, attributes);
			} else
				throw new UnrecoverableKeyException(
						MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
			break;
		case Util.KEY_TYPE_GENERIC_SECRET:
			if (attributes.getKeyClass() == Util.OBJ_CLASS_SECRET_KEY) {
				key = new BriviraGenericSecretKey(keyHandle, attributes);
			} else
				throw new UnrecoverableKeyException(
						MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
			break;
		case Util.KEY_TYPE_DES3:
			if (attributes.getKeyClass() == Util.OBJ_CLASS_SECRET_KEY) {
				key = new BriviraDES3Key(keyHandle, attributes);
			} else
				throw new UnrecoverableKeyException(
						MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
			break;
		case Util.KEY_TYPE_AES:
			if (attributes.getKeyClass() == Util.OBJ_CLASS_SECRET_KEY) {
				key = new BriviraAESKey(keyHandle, attributes);
			} else
				throw new UnrecoverableKeyException(
						MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
			break;
		default:
			break;
		}
		return key;
	}

	@Deprecated
	public native static int getECPublicPoint(int sessionId, long keyHandle,
			int cid, byte[] x, byte[] y);

	/**
	 * Get EC public key point from the private key
	 * 
	 * @param pk
	 * @return the public point
	 * @throws CFM2Exception
	 */
	@Deprecated
	public static ECPoint getECKeyPublicPoint(BriviraECPrivateKey pk)
			throws CFM2Exception {
		// Buffers are sized from the key's curve, and the native call fills x and y as unsigned
		// big-endian values.
		final int numBytes = pk.getCurvePrimeBytes();
		byte[] x_out = new byte[numBytes];
		byte[] y_out = new byte[numBytes];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		logger.debug("Calling getECPublicPoint with cid = {}",
				pk.getCurveCId());
		int status = getECPublicPoint(lm.getSessionid(), pk.getHandle(),
				pk.getCurveCId(), x_out, y_out);
		handleCfm2Failure(lm, status, "getECPublicPoint");
		return new ECPoint(new BigInteger(1, x_out), new BigInteger(1, y_out));
	}

	@Deprecated
	public static int getECCurveCId(int nid) {
		// Maps the NID curve ids onto the curve ids that getCurvePrimeBytes accepts. Unknown NIDs
		// give P_INVALID, which getCurvePrimeBytes then rejects.
		switch (nid) {
		case Util.EC_CURVE_ID_X9_62_prime256v1:
			return Util.P256;
		case Util.EC_CURVE_ID_secp384r1:
			return Util.P384;
		case Util.EC_CURVE_ID_secp256k1:
			return Util.Secp256k1;
		default:
			return Util.P_INVALID;
		}
	}

	@Deprecated
	public static byte[] getECCurveOID(int curveId) {
		switch (curveId) {
		case EC_CURVE_ID_X9_62_prime256v1:
			return getEcCurvePrime256();
		case EC_CURVE_ID_secp256k1:
			return getEcCurveK256();
		case EC_CURVE_ID_secp384r1:
			return getEcCurvePrime384();

		default:
			return null;
		}
	}

	@Deprecated
	public static byte[] getECPublicKeyEncoded(ECPoint w, int curveId) {
		final int pointSize = Util.getCurvePrimeBytes(getECCurveCId(curveId));

		// Uncompressed point: a 4 prefix and then x and y, each padded to the curve prime size.
		// For P-256 that is 1 + 32 + 32 = 65 bytes.
		return Encoder.encodeSequence(
				Encoder.encodeSequence(Encoder.encodeOid(getEcPublicKeyOid()),
						Encoder.encodeOid(getECCurveOID(curveId))),
				Encoder.encodeBitstring(new byte[] { 4 },
						SizeUtil.exactBytes(
								SizeUtil.bigIntToRawBytes(w.getAffineX()),
								pointSize),
						SizeUtil.exactBytes(
								SizeUtil.bigIntToRawBytes(w.getAffineY()),
								pointSize)));

	}

	@Deprecated
	public static byte[] getRsaOid() {
		// Returns a copy, so callers cannot change the shared OID array.
		return RSA_OID.clone();
	}

	@Deprecated
	public static byte[] getRSAPublicKeyEncoded(BigInteger modulus,
			BigInteger publicExponent) {
		return Encoder.encodeSequence(Encoder.encodeSequence(
				Encoder.encodeOid(Util.getRsaOid()), Encoder.encodeNull()),
				Encoder.encodeBitstring(Encoder.encodeSequence(Encoder
						.encodeBigInteger(modulus), Encoder
						.encodeBigInteger(publicExponent))));
	}

	private final static byte[] RSA_OID = { 0x2a, (byte) 0x86, (byte) 0x48,
			(byte) 0x86, (byte) 0xf7, 0xd, 0x1, 0x1, 0x01 };

	static final byte[] EC_PUBLIC_KEY_OID = { 0x2a, (byte) 0x86, (byte) 0x48,
			(byte) 0xce, 0x3d, 0x02, 0x01 };

	static final byte[] EC_CURVE_PRIME256 = { 0x2a, (byte) 0x86, 0x48,
			(byte) 0xce, 0x3d, 0x03, 0x01, 0x07 };
	static final byte[] EC_CURVE_PRIME384 = { (byte) 0x2b, (byte) 0x81, 0x04, 0x0,
			0x22 };
	static final byte[] EC_CURVE_K256 = { (byte) 0x2b, (byte) 0x81, 0x04, 0x0, 0x0A };

	@Deprecated
	public static final int P_INVALID = -1;
	/**
	 * Curve id for P192
	 */
	@Deprecated
	public static final int P192 = 0x00;
	/**
	 * Curve id for Secp224r1
	 */
	@Deprecated
	public static final int P224 = 0x01;
	/**
	 * Curve id for prime256v1 (secp256r1)
	 */
	@Deprecated
	public static final int P256 = 0x02;
	/**
	 * Curve id for secp384r1
	 */
	@Deprecated
	public static final int P384 = 0x03;
	/**
	 * Curve id for Secp256k1
	 */
	@Deprecated
	public static final int Secp256k1 = 0x05;

	/**
	 * NID Curve id for prime256v1 (secp256r1)
	 */
	@Deprecated
	public static final int EC_CURVE_ID_X9_62_prime256v1 = 0x019f;
	/**
	 * NID Curve id for secp384r1
	 */
	@Deprecated
	public static final int EC_CURVE_ID_secp384r1 = 0x02cb;
	/**
	 * NID Curve id for Secp256k1
	 */
	@Deprecated
	public static final int EC_CURVE_ID_secp256k1 = 0x02ca;

	@Deprecated
	public static byte[] getEcCurvePrime256() {
		return EC_CURVE_PRIME256.clone();
	}

	@Deprecated
	public static byte[] getEcCurveK256() {
		return EC_CURVE_K256.clone();

	}

	@Deprecated
	public static byte[] getEcCurvePrime384() {
		return EC_CURVE_PRIME384.clone();
	}

	@Deprecated
	public static byte[] getEcPublicKeyOid() {
		return EC_PUBLIC_KEY_OID.clone();
	}

	@Deprecated
	public static int getCurvePrimeBytes(int curveCId) {
		// Only P256, Secp256k1 and P384 are sized. P192, P224 and P_INVALID throw.
		switch (curveCId) {
		case P256:
		case Secp256k1:
			return 32;
		case P384:
			return 48;
		default:
			throw new IllegalArgumentException("BUG: Unknown curve id: "
					+ curveCId);
		}
	}

	@Deprecated
	public static int getHSMKeyCount() throws CFM2Exception {
		int[] key_count_out = new int[1];
		LoginManager lm = LoginManager.getInstanceWithLogin();
		logger.debug("Partition name is {}", lm.getPartitionName());
		int status = getKeyCount(lm.getSessionid(), lm.getPartitionName(),
				key_count_out);
		handleCfm2Failure(lm, status, "getKeyCount");
		return key_count_out[0];
	}

	/**
	 * Gets the total number of keys in the partition
	 * 
	 * @param partitionName
	 *            name of the partition
	 * @param key_count_out
	 *            receives the total number of keys in the partition
	 * @return the native status
	 */
	@Deprecated
	public static native int getKeyCount(int sessionId, String partitionName,
			int[] key_count_out);

	/**
	 * Gets CFM runtime information.
	 * 
	 * @return if in client mode return true, false otherwise
	 */
	public static native boolean isClientMode();

	/**
	 * @return software offload status
	 */
	@Deprecated
	public static boolean isSoftwareOffloadEnabled() {
		return ENABLE_SOFTWARE_OFFLOAD;
	}

	/**
	 * Util function to validate secret key size.
	 * 
	 * @param key
	 * @return true if valid secret key, false otherwise
	 */
	@Deprecated
	public static boolean isValidSecretKey(Key key) {
		String algo = key.getAlgorithm();
		byte[] keyData = key.getEncoded();

		// A null algorithm or an empty or missing encoding is never valid. Keys that cannot be
		// exported therefore fail this check.
		if (algo == null || keyData == null || keyData.length == 0) {
			return false;
		}

		int keyLength = keyData.length;

		if (algo.equalsIgnoreCase("aes")) {
			// AES must be 16, 24 or 32 bytes and DESede exactly 24. The generic secret and HMAC
			// names allow up to 800 bytes.
			if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
				return false;
			} else {
				return true;
			}
		} else if (algo.equalsIgnoreCase("desede")) {
			if (keyLength != 24) {
				return false;
			} else {
				return true;
			}
		} else if (algo.equalsIgnoreCase("TlsRsaPremasterSecret")
				|| algo.equalsIgnoreCase("TlsPremasterSecret")
				|| algo.equalsIgnoreCase("genericSecret")
				|| algo.equalsIgnoreCase("hmacSha1")
				|| algo.equalsIgnoreCase("hmacSha224")
				|| algo.equalsIgnoreCase("hmacSha256")
				|| algo.equalsIgnoreCase("hmacSha384")
				|| algo.equalsIgnoreCase("hmacSha512")) {
			if (keyLength > 800) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Util function to validate RSA key size.
	 * 
	 * @param key
	 * @return true if the RSA key size is allowed, false otherwise
	 */
	@Deprecated
	public static boolean isValidRSAKeySize(Key key) throws CFM2Exception {
		int notAllowedInFips = 1024;
		int notAllowedInNonFips = 512;
		int maxRsaKeySize = 4096;
		String algo = key.getAlgorithm();
		byte[] keyData = key.getEncoded();

		if (algo == null || keyData == null || keyData.length == 0) {
			return false;
		}

		int ksz;

		if (!("RSA".equalsIgnoreCase(algo)) || !(key instanceof RSAKey))
			return false;
		// Rounds the modulus bit length up to a whole number of bytes, expressed in bits. For
		// example, 2047 bits gives (2047 + 7) / 8 * 8 = 2048, and 1025 bits gives 1032.
		ksz = (((RSAKey) key).getModulus().bitLength() + 7) / 8 * 8;
		// In non-FIPS state the size must be above 512 and at most 4096 bits. Otherwise it must be
		// above 1024 and at most 4096, so a 1024 bit key is rejected in FIPS state.
		if (Util.isNonFipsState()) {
			if (ksz <= notAllowedInNonFips) {
				return false;
			}
			if (ksz > maxRsaKeySize) {
				return false;
			}
		} else {
			if (ksz <= notAllowedInFips) {
				return false;
			}
			if (ksz > maxRsaKeySize) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Gets the FIPS state of the cluster.
	 * 
	 * @param fipsStateOut
	 *            receives the FIPS state
	 * @return the native status
	 */
	@Deprecated
	private native static int getFipsState(int sessionId, String partitionname,
			int[] fipsStateOut);

	/**
	 * @return true if the HSM is in Non Fips state.
	 * @throws CFM2Exception
	 */
	@Deprecated
	public static boolean isNonFipsState() throws CFM2Exception {
		int[] fips_state_out = { -1 };
		int status = -1;

		LoginManager manager = LoginManager.getInstanceWithLogin();

		status = getFipsState(manager.getSessionid(),
				manager.getPartitionName(), fips_state_out);
		handleCfm2Failure(manager, status, "getFipsState");
		// A FIPS state of 0 is the only value read as non-FIPS. Any other value, including the
		// initial -1 if the native call leaves it untouched, counts as FIPS.
		if (fips_state_out[0] == 0) {
			return true;
		}
		return false;
	}

	@Deprecated
	public static boolean isBriviraSupportedCurve(Key key) {
		String algo = key.getAlgorithm();
		byte[] keyData = key.getEncoded();

		if (algo == null || keyData == null || keyData.length == 0) {
			return false;
		}

		if (!("EC".equalsIgnoreCase(algo)) || !(key instanceof ECKey))
			return false;

		ECParameterSpec spec = ((ECKey) key).getParams();
		// Both the curve parameters and the EC type must be supported. A key with no encoding
		// fails first.
		if (!BriviraECKeyDomainParameters.isSpecSupported(spec)) {
			return false;
		}

		return true;
	}
}
