/*
 * Stand-in for the hardware security module and its native client library (see README, "The HSM
 * stand-in"). stubs/caviumjca.c forwards every native method declared in com/brivira/cfm2 to the
 * static method of the same name and descriptor here. The keys live in this JVM's memory and the
 * cryptography runs in the JDK's own providers, named explicitly, and in BouncyCastle where the
 * JDK lacks something (secp256k1, short GCM tags, PSS over a given hash). Every failure is a
 * status, never an exception thrown into the caller.
 */
package hsmstub;

import com.brivira.cfm2.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

public final class HsmStandIn {

	// Statuses the Java side reads with a meaning of its own
	static final int OK = 0;
	static final int RESULT_SIZE = 0xb7;
	static final int LOGIN_FAILURE = 0xa3;
	static final int PKCS1_VERIFY_MISMATCH = 239;
	static final int PSS_VERIFY_MISMATCH = 0x1b;
	static final int ECDSA_VERIFY_MISMATCH = 0x40;
	// The stand-in's own failures
	static final int NO_SESSION = 0x70000001;
	static final int NO_SUCH_KEY = 0x70000002;
	static final int BAD_ARGUMENT = 0x70000003;
	static final int NOT_EXTRACTABLE = 0x70000004;
	static final int WRONG_KEY = 0x70000005;
	static final int OPERATION_FAILED = 0x70000006;
	static final int BAD_TAG = 0x70000007;
	static final int UNSUPPORTED = 0x70000008;
	static final int BUFFER_TOO_SMALL = 0x70000009;

	private static final Map<Integer, String> TEXTS = Map.ofEntries(Map.entry(OK, "success"),
			Map.entry(RESULT_SIZE, "result size reported"), Map.entry(LOGIN_FAILURE, "login failed: wrong partition, user or password"),
			Map.entry(PKCS1_VERIFY_MISMATCH, "RSA PKCS#1 signature does not verify"),
			Map.entry(PSS_VERIFY_MISMATCH, "RSA PSS signature does not verify"),
			Map.entry(ECDSA_VERIFY_MISMATCH, "ECDSA signature does not verify"), Map.entry(NO_SESSION, "no such session"),
			Map.entry(NO_SUCH_KEY, "no such key handle"), Map.entry(BAD_ARGUMENT, "invalid argument"),
			Map.entry(NOT_EXTRACTABLE, "the key is not extractable"), Map.entry(WRONG_KEY, "the key does not fit this operation"),
			Map.entry(OPERATION_FAILED, "cryptographic operation failed"), Map.entry(BAD_TAG, "authentication tag mismatch"),
			Map.entry(UNSUPPORTED, "unsupported mechanism"), Map.entry(BUFFER_TOO_SMALL, "output buffer too small"));

	// Key classes and types as the Java side numbers them
	static final int PUBLIC = 2, PRIVATE = 3, SECRET = 4;
	static final int RSA = 0, EC = 3, GENERIC = 16, DES3 = 21, AES = 31;
	// Attribute ids of the attribute buffer
	static final int A_CLASS = 0, A_TOKEN = 1, A_PRIVATE = 2, A_LABEL = 3, A_KEY_TYPE = 0x100, A_MODULUS = 0x120,
			A_MODULUS_BITS = 0x121, A_PUBLIC_EXPONENT = 0x122, A_VALUE_LEN = 0x161, A_EXTRACTABLE = 0x162, A_LOCAL = 0x163;

	private static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RNG = newRandom();
	private static final Properties USERS = loadUsers();
	private static final Map<Integer, String> SESSIONS = new ConcurrentHashMap<>();
	private static final AtomicInteger LAST_SESSION = new AtomicInteger();
	private static final AtomicLong LAST_HANDLE = new AtomicLong();
	/**
	 * Keys live only in this map for the life of the JVM, so a key marked token is gone when the
	 * process ends. A real HSM keeps token keys on the module across sessions and restarts.
	 */
	private static final Map<Long, KeyObject> KEYS = new ConcurrentSkipListMap<>();

	private HsmStandIn() {
	}

	/** One key in the module. */
	static final class KeyObject {
		long handle;
		int keyClass, type;
		String label;
		boolean token, extractable, local;
		final Map<Integer, byte[]> given = new LinkedHashMap<>();
		byte[] secret;
		RSAPrivateCrtKey rsaPrivate;
		RSAPublicKey rsaPublic;
		Curve curve;
		BigInteger d;
		ECPoint q;
	}

	/** A failure with the status to return. */
	static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status) {
			super(null, null, false, false);
			this.status = status;
		}
	}

	interface Operation {
		int run() throws Exception;
	}

	/** The curves the module knows, under both of the Java side's numberings. */
	enum Curve {
		P256(415, 2, "secp256r1"), P384(715, 3, "secp384r1"), K256(714, 5, "secp256k1");

		final int nid, cid;
		final ASN1ObjectIdentifier oid;
		final X9ECParameters x9;
		final ECDomainParameters domain;
		final int size;

		Curve(int nid, int cid, String name) {
			this.nid = nid;
			this.cid = cid;
			this.oid = SECNamedCurves.getOID(name);
			this.x9 = SECNamedCurves.getByName(name);
			this.domain = new ECDomainParameters(x9);
			this.size = (x9.getCurve().getFieldSize() + 7) / 8;
		}

		static Curve byNid(int nid) throws Failure {
			for (Curve c : values()) {
				if (c.nid == nid) {
					return c;
				}
			}
			throw new Failure(UNSUPPORTED);
		}

		static Curve byCid(int cid) throws Failure {
			for (Curve c : values()) {
				if (c.cid == cid) {
					return c;
				}
			}
			throw new Failure(UNSUPPORTED);
		}
	}

	private static SecureRandom newRandom() {
		try {
			return SecureRandom.getInstance("DRBG", "SUN");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Properties loadUsers() {
		Properties users = new Properties();
		try (InputStream in = HsmStandIn.class.getClassLoader().getResourceAsStream("hsm-users.properties")) {
			if (in != null) {
				users.load(in);
			}
		} catch (IOException e) {
			// no users: every login fails
		}
		return users;
	}

	private static int inSession(int session, Operation op) {
		if (!SESSIONS.containsKey(session)) {
			return NO_SESSION;
		}
		return run(op);
	}

	private static int run(Operation op) {
		try {
			return op.run();
		} catch (Failure f) {
			return f.status;
		} catch (GeneralSecurityException | org.bouncycastle.crypto.CryptoException e) {
			return OPERATION_FAILED;
		} catch (Exception e) {
			return BAD_ARGUMENT;
		}
	}

	private static KeyObject key(long handle) throws Failure {
		KeyObject k = KEYS.get(handle);
		if (k == null) {
			throw new Failure(NO_SUCH_KEY);
		}
		return k;
	}

	private static KeyObject key(long handle, int type) throws Failure {
		KeyObject k = key(handle);
		if (k.type != type) {
			throw new Failure(WRONG_KEY);
		}
		return k;
	}

	private static void check(boolean condition, int status) throws Failure {
		if (!condition) {
			throw new Failure(status);
		}
	}

	private static KeyObject store(KeyObject k, String label, boolean token, boolean extractable, boolean local, byte[] attrs,
			int attrsOffset) {
		k.label = label == null ? "" : label;
		k.token = token;
		k.extractable = extractable;
		k.local = local;
		readGivenAttributes(attrs, attrsOffset, k.given);
		k.handle = LAST_HANDLE.incrementAndGet();
		KEYS.put(k.handle, k);
		return k;
	}

	/** Keeps CKA_PRIVATE and the usage flags of an attribute blob; returns where the next blob starts. */
	private static int readGivenAttributes(byte[] attrs, int offset, Map<Integer, byte[]> given) {
		if (attrs == null || attrs.length < offset + 12) {
			return offset;
		}
		ByteBuffer bb = ByteBuffer.wrap(attrs, offset + 4, attrs.length - offset - 4);
		int count = bb.getInt();
		int total = bb.getInt();
		for (int i = 0; i < count; i++) {
			int id = bb.getInt();
			byte[] value = new byte[bb.getInt()];
			bb.get(value);
			if (id == A_PRIVATE || (id >= 0x104 && id <= 0x10C)) {
				given.put(id, value);
			}
		}
		return offset + 12 + total;
	}

	private static KeyObject secretKey(int type, byte[] material) throws Failure {
		int n = material.length;
		check(type == AES ? n == 16 || n == 24 || n == 32 : type == DES3 ? n == 24 : type == GENERIC && n > 0, BAD_ARGUMENT);
		KeyObject k = new KeyObject();
		k.keyClass = SECRET;
		k.type = type;
		k.secret = material.clone();
		return k;
	}

	private static KeyObject rsaKey(RSAPrivateCrtKey priv, RSAPublicKey pub) {
		KeyObject k = new KeyObject();
		k.keyClass = priv != null ? PRIVATE : PUBLIC;
		k.type = RSA;
		k.rsaPrivate = priv;
		k.rsaPublic = pub;
		return k;
	}

	private static KeyObject ecKey(Curve curve, BigInteger d, ECPoint q) {
		KeyObject k = new KeyObject();
		k.keyClass = d != null ? PRIVATE : PUBLIC;
		k.type = EC;
		k.curve = curve;
		k.d = d;
		k.q = q.normalize();
		return k;
	}

	private static RSAPublicKey rsaPublic(BigInteger n, BigInteger e) throws GeneralSecurityException {
		return (RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(n, e));
	}

	/** A private key from its PKCS#8 encoding, RSA or EC as type says. */
	private static KeyObject privateKey(int type, byte[] pkcs8, Curve expected) throws Exception {
		if (type == RSA) {
			KeyFactory factory = KeyFactory.getInstance("RSA", "SunRsaSign");
			RSAPrivateCrtKey p = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// kept as components: the module exports its own encoding, not the one it was given
			RSAPrivateCrtKey priv = (RSAPrivateCrtKey) factory.generatePrivate(new RSAPrivateCrtKeySpec(p.getModulus(),
					p.getPublicExponent(), p.getPrivateExponent(), p.getPrimeP(), p.getPrimeQ(), p.getPrimeExponentP(),
					p.getPrimeExponentQ(), p.getCrtCoefficient()));
			return rsaKey(priv, rsaPublic(priv.getModulus(), priv.getPublicExponent()));
		}
		check(type == EC, UNSUPPORTED);
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(info.getPrivateKeyAlgorithm().getParameters());
		Curve curve = null;
		for (Curve c : Curve.values()) {
			if (c.oid.equals(oid)) {
				curve = c;
			}
		}
		check(curve != null && (expected == null || expected == curve), UNSUPPORTED);
		org.bouncycastle.asn1.sec.ECPrivateKey ec = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(info.parsePrivateKey());
		BigInteger d = ec.getKey();
		check(d.signum() > 0 && d.compareTo(curve.domain.getN()) < 0, BAD_ARGUMENT);
		ECPoint q = curve.domain.getG().multiply(d);
		if (ec.getPublicKey() != null) {
			check(curve.x9.getCurve().decodePoint(ec.getPublicKey().getOctets()).equals(q), BAD_ARGUMENT);
		}
		return ecKey(curve, d, q);
	}

	/** The bytes a key is exported and wrapped as. */
	private static byte[] exported(KeyObject k) throws Exception {
		check(k.extractable, NOT_EXTRACTABLE);
		if (k.keyClass == SECRET) {
			return k.secret.clone();
		} else if (k.keyClass == PUBLIC) {
			return publicEncoding(k);
		} else if (k.type == RSA) {
			return k.rsaPrivate.getEncoded();
		}
		// ECPrivateKey with the private value at the curve's length, no [0] parameters, [1] public key
		int orderBits = k.curve.domain.getN().bitLength();
		return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, k.curve.oid),
				new org.bouncycastle.asn1.sec.ECPrivateKey(orderBits, k.d, new DERBitString(k.q.getEncoded(false)), null))
						.getEncoded();
	}

	private static byte[] publicEncoding(KeyObject k) {
		return k.type == RSA ? k.rsaPublic.getEncoded() : k.q.getEncoded(false);
	}

	/** The 3-byte check value the Java side computes over the public half. */
	private static byte[] kcv(KeyObject k) throws GeneralSecurityException {
		byte[] encoding;
		if (k.type == RSA) {
			encoding = Util.getRSAPublicKeyEncoded(k.rsaPublic.getModulus(), k.rsaPublic.getPublicExponent());
		} else if (k.type == EC) {
			encoding = Util.getECPublicKeyEncoded(new java.security.spec.ECPoint(k.q.getAffineXCoord().toBigInteger(),
					k.q.getAffineYCoord().toBigInteger()), k.curve.nid);
		} else {
			return null;
		}
		return Arrays.copyOf(MessageDigest.getInstance("SHA-1", "SUN").digest(encoding), 3);
	}

	private static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	/** Writes v right-aligned into the whole of out, unsigned big-endian. */
	private static void fixed(BigInteger v, byte[] out) throws Failure {
		byte[] b = unsigned(v);
		check(b.length <= out.length, BUFFER_TOO_SMALL);
		Arrays.fill(out, (byte) 0);
		System.arraycopy(b, 0, out, out.length - b.length, b.length);
	}

	private static byte[] fixed(BigInteger v, int length) throws Failure {
		byte[] out = new byte[length];
		fixed(v, out);
		return out;
	}

	private static int sizeOrCopy(byte[] result, byte[] out, int[] lenOut) throws Failure {
		lenOut[0] = result.length;
		if (out == null) {
			return RESULT_SIZE;
		}
		check(out.length >= result.length, BUFFER_TOO_SMALL);
		System.arraycopy(result, 0, out, 0, result.length);
		return OK;
	}

	private static String digestName(int hashId) throws Failure {
		String name = Util.getMessageDigestName(hashId);
		check(name != null, UNSUPPORTED);
		return name;
	}

	private static Digest bcDigest(int hashId) throws Failure {
		switch (hashId) {
		case 1: return DigestFactory.createMD5();
		case 2: return DigestFactory.createSHA1();
		case 3: return DigestFactory.createSHA256();
		case 4: return DigestFactory.createSHA384();
		case 5: return DigestFactory.createSHA512();
		case 6: return DigestFactory.createSHA224();
		default: throw new Failure(UNSUPPORTED);
		}
	}

	private static String label(byte[] cString) {
		int end = 0;
		while (end < cString.length && cString[end] != 0) {
			end++;
		}
		return new String(cString, 0, end);
	}

	// ---------------------------------------------------------------- sessions and module state

	public static int login(String partition, String user, String password, int[] appid, int[] sessionid) {
		if (partition == null || user == null || password == null || !password.equals(USERS.getProperty(partition + "/" + user))) {
			return LOGIN_FAILURE;
		}
		int session = LAST_SESSION.incrementAndGet();
		SESSIONS.put(session, partition);
		appid[0] = session;
		sessionid[0] = session;
		return OK;
	}

	public static int logout(int appid, int sessionid) {
		// Logout forgets only the session number; keys made in it with token false stay in the
		// table and can still be found. In a PKCS#11 module, session objects are destroyed when
		// their session closes.
		return SESSIONS.remove(sessionid) == null ? NO_SESSION : OK;
	}

	public static int validSession(int session) {
		return SESSIONS.containsKey(session) ? OK : NO_SESSION;
	}

	public static String getCfmErrorText(int error) {
		String text = TEXTS.get(error);
		return text != null ? text : "unknown status 0x" + Integer.toHexString(error);
	}

	public static int setenv(String name, String value) {
		// the module has no environment of its own to change
		return name == null || value == null ? BAD_ARGUMENT : OK;
	}

	public static boolean isClientMode() {
		return false;
	}

	public static int getFipsState(int session, String partition, int[] fipsStateOut) {
		return inSession(session, () -> {
			fipsStateOut[0] = 2;
			return OK;
		});
	}

	public static int getKeyCount(int session, String partition, int[] countOut) {
		return inSession(session, () -> {
			// The partition argument is ignored here, and the count covers every key in the table,
			// whereas a real HSM keeps the keys of each partition apart.
			countOut[0] = KEYS.size();
			return OK;
		});
	}

	public static int secureRandom(int session, boolean fips, byte[] bytes) {
		return inSession(session, () -> {
			RNG.nextBytes(bytes);
			return OK;
		});
	}

	public static int generateHash(int session, int algorithm, byte[] message, byte[] hashOut) {
		return inSession(session, () -> {
			byte[] digest = MessageDigest.getInstance(digestName(algorithm), "SUN").digest(message == null ? new byte[0] : message);
			check(hashOut.length == digest.length, BUFFER_TOO_SMALL);
			System.arraycopy(digest, 0, hashOut, 0, digest.length);
			return OK;
		});
	}

	public static int generateHmac(int session, int algorithm, long keyHandle, byte[] message, byte[] hashOut) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle);
			check(k.keyClass == SECRET, WRONG_KEY);
			String name = Util.getMacName(algorithm);
			check(name != null, UNSUPPORTED);
			Mac mac = Mac.getInstance(name, "SunJCE");
			mac.init(new SecretKeySpec(k.secret, name));
			byte[] result = mac.doFinal(message == null ? new byte[0] : message);
			check(hashOut.length == result.length, BUFFER_TOO_SMALL);
			System.arraycopy(result, 0, hashOut, 0, result.length);
			return OK;
		});
	}

	// ---------------------------------------------------------------- key table

	public static int getKeyAttributes(int session, long keyHandle, byte[] attributes, int[] sizeOut) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle);
			Map<Integer, byte[]> records = new LinkedHashMap<>();
			records.put(A_CLASS, int32(k.keyClass));
			records.put(A_KEY_TYPE, int32(k.type));
			records.put(A_TOKEN, bool(k.token));
			records.put(A_PRIVATE, bool(k.keyClass != PUBLIC));
			records.putAll(k.given);
			byte[] label = k.label.getBytes();
			records.put(A_LABEL, Arrays.copyOf(label, label.length + 1));
			records.put(A_EXTRACTABLE, bool(k.extractable));
			records.put(A_LOCAL, bool(k.local));
			if (k.keyClass == SECRET) {
				records.put(A_VALUE_LEN, int32(k.secret.length));
			} else if (k.type == RSA) {
				records.put(A_MODULUS, unsigned(k.rsaPublic.getModulus()));
				records.put(A_MODULUS_BITS, int32(k.rsaPublic.getModulus().bitLength()));
				records.put(A_PUBLIC_EXPONENT, unsigned(k.rsaPublic.getPublicExponent()));
			} else {
				records.put(A_MODULUS, k.q.getEncoded(false));
				records.put(A_MODULUS_BITS, int32(k.curve.nid));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<Integer, byte[]> r : records.entrySet()) {
				body.write(int32(r.getKey()));
				body.write(int32(r.getValue().length));
				body.write(r.getValue());
			}
			byte[] result = ByteBuffer.allocate(12 + body.size()).putInt(0).putInt(records.size()).putInt(body.size())
					.put(body.toByteArray()).array();
			check(attributes.length >= result.length, BUFFER_TOO_SMALL);
			System.arraycopy(result, 0, attributes, 0, result.length);
			sizeOut[0] = result.length;
			return OK;
		});
	}

	private static byte[] int32(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	private static byte[] bool(boolean v) {
		return new byte[] { (byte) (v ? 1 : 0) };
	}

	private static List<Long> search(int keyClass, int keyType, byte[] label, byte[] kcv) throws GeneralSecurityException {
		String wanted = label == null ? null : label(label);
		List<Long> found = new ArrayList<>();
		for (KeyObject k : KEYS.values()) {
			if ((keyClass == -1 || k.keyClass == keyClass) && (keyType == -1 || k.type == keyType)
					&& (wanted == null || wanted.equals(k.label)) && (kcv == null || Arrays.equals(kcv, kcv(k)))) {
				found.add(k.handle);
			}
		}
		return found;
	}

	public static int searchKeyStore2(int session, int partition, int nextIndex, int keyClass, int keyType, byte storageLocation,
			byte[] keyId, byte[] label, byte[] modulus, byte[] kcv, long[] keysFound, int[] numKeys) {
		return inSession(session, () -> {
			// partition, storageLocation, keyId and modulus are ignored here, so only class, type,
			// label and check value filter. A search can therefore match keys made under any
			// login, unlike a real HSM, whose partitions keep their keys apart.
			List<Long> found = search(keyClass, keyType, label, kcv);
			if (keysFound == null) {
				numKeys[0] = found.size();
				return OK;
			}
			int written = 0;
			for (int i = Math.max(nextIndex, 0); i < found.size() && written < Math.min(numKeys[0], keysFound.length); i++) {
				keysFound[written++] = found.get(i);
			}
			numKeys[0] = written;
			return OK;
		});
	}

	public static int searchKeyStore(int session, int partition, int nextIndex, int keyClass, int keyType, byte storageLocation,
			byte[] keyId, byte[] label, byte[] modulus, long[] keysFound, int[] numKeys) {
		return searchKeyStore2(session, partition, nextIndex, keyClass, keyType, storageLocation, keyId, label, modulus, null,
				keysFound, numKeys);
	}

	public static int findKey(int session, String label, long[] keyHandleOut) {
		return inSession(session, () -> {
			List<Long> found = search(-1, -1, label == null ? new byte[1] : (label + "\0").getBytes(), null);
			keyHandleOut[0] = found.isEmpty() ? 0 : found.get(0);
			return OK;
		});
	}

	public static int deleteKey(int session, long keyHandle) {
		return inSession(session, () -> KEYS.remove(keyHandle) == null ? NO_SUCH_KEY : OK);
	}

	public static int persistKey(int session, long keyHandle) {
		return inSession(session, () -> {
			key(keyHandle).token = true;
			return OK;
		});
	}

	// ---------------------------------------------------------------- generation and import

	public static int generateAESKey(int session, int keyLength, String label, boolean extractable, boolean token, byte[] attrs,
			long[] keyHandle) {
		return inSession(session, () -> generateSecret(AES, keyLength / 8, label, extractable, token, attrs, keyHandle));
	}

	public static int generateDESKey(int session, String label, boolean extractable, boolean token, byte[] attrs, long[] keyHandle) {
		return inSession(session, () -> generateSecret(DES3, 24, label, extractable, token, attrs, keyHandle));
	}

	public static int generateGenericSecretKey(int session, int keyLength, String label, boolean extractable, boolean token,
			byte[] attrs, long[] keyHandle) {
		return inSession(session, () -> generateSecret(GENERIC, keyLength / 8, label, extractable, token, attrs, keyHandle));
	}

	private static int generateSecret(int type, int bytes, String label, boolean extractable, boolean token, byte[] attrs,
			long[] keyHandle) throws Failure {
		check(bytes > 0, BAD_ARGUMENT);
		byte[] material = new byte[bytes];
		RNG.nextBytes(material);
		keyHandle[0] = store(secretKey(type, material), label, token, extractable, true, attrs, 0).handle;
		return OK;
	}

	public static int generateRSAKeyPair(int session, int keySize, int publicExponent, String keyName, String keyLabel,
			boolean extractable, boolean token, byte[] attrs, long[] pubHandle, long[] priHandle) {
		return inSession(session, () -> {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			kpg.initialize(new RSAKeyGenParameterSpec(keySize, BigInteger.valueOf(publicExponent & 0xffffffffL)), RNG);
			KeyPair pair = kpg.generateKeyPair();
			RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
			int next = readGivenAttributes(attrs, 0, new HashMap<>());
			pubHandle[0] = store(rsaKey(null, pub), keyName, token, true, true, attrs, 0).handle;
			priHandle[0] = store(rsaKey((RSAPrivateCrtKey) pair.getPrivate(), pub), keyLabel, token, extractable, true, attrs, next).handle;
			return OK;
		});
	}

	public static int generateECKeyPair(int session, int curveNid, String publicLabel, String privateLabel, boolean extractable,
			boolean token, byte[] attrs, long[] pubHandle, long[] priHandle) {
		return inSession(session, () -> {
			Curve curve = Curve.byNid(curveNid);
			BigInteger d;
			do {
				d = new BigInteger(curve.domain.getN().bitLength(), RNG);
			} while (d.signum() == 0 || d.compareTo(curve.domain.getN()) >= 0);
			ECPoint q = curve.domain.getG().multiply(d);
			int next = readGivenAttributes(attrs, 0, new HashMap<>());
			pubHandle[0] = store(ecKey(curve, null, q), publicLabel, token, true, true, attrs, 0).handle;
			priHandle[0] = store(ecKey(curve, d, q), privateLabel, token, extractable, true, attrs, next).handle;
			return OK;
		});
	}

	public static int importSymmetricKey(int session, int keyType, byte[] keyMaterial, String label, boolean token,
			boolean extractable, byte[] attributes, long[] keyHandle, int importBehaviour) {
		return inSession(session, () -> {
			keyHandle[0] = store(secretKey(keyType, keyMaterial), label, token, extractable, false, attributes, 0).handle;
			return OK;
		});
	}

	public static int importRSAPrivateKey(int session, byte[] der, String label, int pubExponent, int size, boolean token,
			boolean extractable, byte[] attributes, long[] keyHandle, int importBehaviour) {
		return inSession(session, () -> {
			keyHandle[0] = store(privateKey(RSA, der, null), label, token, extractable, false, attributes, 0).handle;
			return OK;
		});
	}

	public static int importECPrivateKey(int session, byte[] der, String label, int curveCid, boolean token, boolean extractable,
			byte[] attributes, long[] keyHandle, int importBehaviour) {
		return inSession(session, () -> {
			keyHandle[0] = store(privateKey(EC, der, Curve.byCid(curveCid)), label, token, extractable, false, attributes, 0).handle;
			return OK;
		});
	}

	public static int importRSAPublicKey(int session, byte[] modulus, int pubExponent, String label, boolean token,
			byte[] attributes, long[] keyHandle) {
		return inSession(session, () -> {
			RSAPublicKey pub = rsaPublic(new BigInteger(1, modulus), BigInteger.valueOf(pubExponent & 0xffffffffL));
			keyHandle[0] = store(rsaKey(null, pub), label, token, true, false, attributes, 0).handle;
			return OK;
		});
	}

	public static int importECPublicKey(int session, byte[] point, int curveNid, String label, boolean token, byte[] attributes,
			long[] keyHandle) {
		return inSession(session, () -> {
			Curve curve = Curve.byNid(curveNid);
			keyHandle[0] = store(ecKey(curve, null, curve.x9.getCurve().decodePoint(point)), label, token, true, false, attributes,
					0).handle;
			return OK;
		});
	}

	// ---------------------------------------------------------------- export and EC parameters

	public static int exportKey(int session, long keyHandle, byte[] keyOut, int[] keyLenOut, int wrapMech) {
		return inSession(session, () -> sizeOrCopy(exported(key(keyHandle)), keyOut, keyLenOut));
	}

	public static int exportPublicKey(int session, long keyHandle, byte[] keyOut, int[] keyLenOut) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle);
			check(k.keyClass != SECRET, WRONG_KEY);
			return sizeOrCopy(publicEncoding(k), keyOut, keyLenOut);
		});
	}

	public static int getRSAPrivateKeyComponents(byte[] encoded, byte[] components, int[] componentsSizeOut, int[] modLenOut) {
		return run(() -> {
			RSAPrivateCrtKey k = privateKey(RSA, encoded, null).rsaPrivate;
			int l = (k.getModulus().bitLength() + 7) / 8;
			int h = l / 2;
			modLenOut[0] = l;
			componentsSizeOut[0] = 3 * l + 5 * h;
			if (components == null || components.length < componentsSizeOut[0]) {
				return RESULT_SIZE;
			}
			ByteBuffer out = ByteBuffer.wrap(components);
			out.put(fixed(k.getModulus(), l)).put(fixed(k.getPrivateExponent(), l)).put(fixed(k.getPrimeQ(), h))
					.put(fixed(k.getPrimeExponentQ(), h)).put(fixed(k.getPrimeP(), h)).put(fixed(k.getPrimeExponentP(), h))
					.put(fixed(k.getCrtCoefficient(), h)).put(fixed(k.getPublicExponent(), l));
			return OK;
		});
	}

	public static int getECKeyDomainParameters(int curveCid, byte[] seed, byte[] p, byte[] gx, byte[] gy, byte[] a, byte[] b,
			byte[] order, int[] h) {
		return run(() -> {
			Curve c = Curve.byCid(curveCid);
			Arrays.fill(seed, (byte) 0);
			if (c.x9.getSeed() != null) {
				System.arraycopy(c.x9.getSeed(), 0, seed, 0, Math.min(seed.length, c.x9.getSeed().length));
			}
			fixed(c.x9.getCurve().getField().getCharacteristic(), p);
			fixed(c.domain.getG().getAffineXCoord().toBigInteger(), gx);
			fixed(c.domain.getG().getAffineYCoord().toBigInteger(), gy);
			fixed(c.x9.getCurve().getA().toBigInteger(), a);
			fixed(c.x9.getCurve().getB().toBigInteger(), b);
			fixed(c.domain.getN(), order);
			h[0] = c.domain.getH().intValue();
			return OK;
		});
	}

	public static int getECPublicPoint(int session, long keyHandle, int curveCid, byte[] x, byte[] y) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, EC);
			check(k.curve.cid == curveCid, WRONG_KEY);
			fixed(k.q.getAffineXCoord().toBigInteger(), x);
			fixed(k.q.getAffineYCoord().toBigInteger(), y);
			return OK;
		});
	}

	public static boolean isPointOnCurve(int curveNid, String x, String y) {
		try {
			return Curve.byNid(curveNid).x9.getCurve().createPoint(new BigInteger(x, 16), new BigInteger(y, 16)).isValid();
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- symmetric ciphers

	public static int processAESDES(int session, byte[] input, byte[] output, byte[] iv, long keyHandle, int operation) {
		return inSession(session, () -> {
			check(operation >= 1 && operation <= 10, UNSUPPORTED);
			boolean des = operation == 3 || operation == 4 || operation == 7 || operation == 8;
			String mode = operation <= 4 ? "CBC" : operation <= 8 ? "ECB" : "CTR";
			KeyObject k = key(keyHandle, des ? DES3 : AES);
			String algorithm = des ? "DESede" : "AES";
			Cipher c = Cipher.getInstance(algorithm + "/" + mode + "/NoPadding", "SunJCE");
			int opmode = operation % 2 == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			SecretKeySpec spec = new SecretKeySpec(k.secret, algorithm);
			if (mode.equals("ECB")) {
				c.init(opmode, spec, RNG);
			} else {
				c.init(opmode, spec, new IvParameterSpec(iv, 0, c.getBlockSize()), RNG);
			}
			byte[] result = c.doFinal(input);
			check(output.length >= result.length, BUFFER_TOO_SMALL);
			System.arraycopy(result, 0, output, 0, result.length);
			return OK;
		});
	}

	public static int processAESGCM(int session, int operation, byte[] input, byte[] output, int[] outLen, byte[] iv, byte[] aad,
			byte[] tagIn, byte[] tagOut, long keyHandle) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, AES);
			boolean encrypt = operation == 1;
			Cipher c = gcm(k, encrypt, (encrypt ? tagOut : tagIn).length, Arrays.copyOf(iv, 12));
			if (aad != null) {
				c.updateAAD(aad);
			}
			byte[] result;
			try {
				result = encrypt ? c.doFinal(input) : c.doFinal(concat(input, tagIn));
			} catch (javax.crypto.AEADBadTagException e) {
				return BAD_TAG;
			}
			int dataLength = encrypt ? input.length : result.length;
			check(output.length >= dataLength, BUFFER_TOO_SMALL);
			System.arraycopy(result, 0, output, 0, dataLength);
			if (encrypt) {
				System.arraycopy(result, dataLength, tagOut, 0, tagOut.length);
			}
			outLen[0] = dataLength;
			return OK;
		});
	}

	private static Cipher gcm(KeyObject k, boolean encrypt, int tagBytes, byte[] nonce) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding", BC);
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k.secret, "AES"),
				new GCMParameterSpec(tagBytes * 8, nonce), RNG);
		return c;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- RSA

	/** Raw RSA with the key's own exponent: public e, private d. */
	private static int modExp(long keyHandle, byte[] input, byte[] output) throws Failure {
		KeyObject k = key(keyHandle, RSA);
		BigInteger n = k.rsaPublic.getModulus();
		BigInteger m = new BigInteger(1, input);
		check(m.compareTo(n) < 0, BAD_ARGUMENT);
		BigInteger exponent = k.keyClass == PRIVATE ? k.rsaPrivate.getPrivateExponent() : k.rsaPublic.getPublicExponent();
		fixed(m.modPow(exponent, n), output);
		return OK;
	}

	public static int modExpEnc(int session, long keyHandle, int sigSize, byte[] input, byte[] output) {
		return inSession(session, () -> modExp(keyHandle, input, output));
	}

	public static int modExpDec(int session, long keyHandle, int sigSize, byte[] input, byte[] output) {
		return inSession(session, () -> modExp(keyHandle, input, output));
	}

	private static Key rsaJdkKey(KeyObject k) {
		return k.keyClass == PRIVATE ? k.rsaPrivate : k.rsaPublic;
	}

	/** PKCS#1 v1.5 by the key's class: a private key signs (BT1), a public key encrypts (BT2). */
	public static int pkcs1v15Enc(int session, long keyHandle, int sigSize, int mode, byte[] input, byte[] output) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, RSA);
			check(k.keyClass == (mode == 0 ? PRIVATE : PUBLIC), WRONG_KEY);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			c.init(Cipher.ENCRYPT_MODE, rsaJdkKey(k), RNG);
			fixed(new BigInteger(1, c.doFinal(input)), output);
			return OK;
		});
	}

	public static int pkcs1v15Dec(int session, long keyHandle, int size, int mode, byte[] input, byte[] output, int[] outLen) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, RSA);
			check(k.keyClass == (mode == 0 ? PUBLIC : PRIVATE), WRONG_KEY);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			c.init(Cipher.DECRYPT_MODE, rsaJdkKey(k), RNG);
			byte[] result;
			try {
				result = c.doFinal(input);
			} catch (GeneralSecurityException e) {
				return mode == 0 ? PKCS1_VERIFY_MISMATCH : OPERATION_FAILED;
			}
			return copyOut(result, output, outLen);
		});
	}

	private static int copyOut(byte[] result, byte[] output, int[] outLen) throws Failure {
		check(output.length >= result.length, BUFFER_TOO_SMALL);
		System.arraycopy(result, 0, output, 0, result.length);
		outLen[0] = result.length;
		return OK;
	}

	private static Cipher oaep(int opmode, Key key, int hashId) throws Exception {
		String hash = digestName(hashId);
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
		c.init(opmode, key, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT), RNG);
		return c;
	}

	public static int pkcs1v22Enc(int session, long keyHandle, int sigSize, int mode, byte[] input, byte[] output) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, RSA);
			fixed(new BigInteger(1, oaep(Cipher.ENCRYPT_MODE, k.rsaPublic, mode).doFinal(input)), output);
			return OK;
		});
	}

	public static int pkcs1v22Dec(int session, long keyHandle, int size, int mode, byte[] input, byte[] output, int[] outLen) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, RSA);
			check(k.keyClass == PRIVATE, WRONG_KEY);
			return copyOut(oaep(Cipher.DECRYPT_MODE, k.rsaPrivate, mode).doFinal(input), output, outLen);
		});
	}

	private static String rsaSignatureName(int mech) throws Failure {
		switch (mech) {
		case 0x06: return "SHA1withRSA";
		case 0x40: return "SHA256withRSA";
		case 0x41: return "SHA384withRSA";
		case 0x42: return "SHA512withRSA";
		case 0x46: return "SHA224withRSA";
		default: throw new Failure(UNSUPPORTED);
		}
	}

	public static int rsaSign(int session, int mech, byte[] input, long keyHandle, byte[] output, int[] outputSize) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, RSA);
			check(k.keyClass == PRIVATE, WRONG_KEY);
			java.security.Signature s = java.security.Signature.getInstance(rsaSignatureName(mech), "SunRsaSign");
			s.initSign(k.rsaPrivate, RNG);
			s.update(input);
			return copyOut(s.sign(), output, outputSize);
		});
	}

	public static int rsaVerify(int session, int mech, byte[] input, byte[] signature, long keyHandle) {
		return inSession(session, () -> {
			java.security.Signature s = java.security.Signature.getInstance(rsaSignatureName(mech), "SunRsaSign");
			s.initVerify(key(keyHandle, RSA).rsaPublic);
			s.update(input);
			return s.verify(signature) ? OK : PKCS1_VERIFY_MISMATCH;
		});
	}

	private static PSSSigner pss(int hashType, int saltSize) throws Failure {
		return PSSSigner.createRawSigner(new RSABlindedEngine(), bcDigest(hashType), bcDigest(hashType), saltSize,
				PSSSigner.TRAILER_IMPLICIT);
	}

	public static int rsaSignPSS(int session, long keyHandle, int hashType, int modulusLen, byte[] hash, byte[] signature,
			int saltSize) {
		return inSession(session, () -> {
			KeyObject k = key(keyHandle, RSA);
			check(k.keyClass == PRIVATE, WRONG_KEY);
			RSAPrivateCrtKey p = k.rsaPrivate;
			PSSSigner signer = pss(hashType, saltSize);
			signer.init(true, new ParametersWithRandom(new RSAPrivateCrtKeyParameters(p.getModulus(), p.getPublicExponent(),
					p.getPrivateExponent(), p.getPrimeP(), p.getPrimeQ(), p.getPrimeExponentP(), p.getPrimeExponentQ(),
					p.getCrtCoefficient()), RNG));
			signer.update(hash, 0, hash.length);
			fixed(new BigInteger(1, signer.generateSignature()), signature);
			return OK;
		});
	}

	public static int rsaVerifyPSS(int session, long keyHandle, int hashType, int modulusLen, byte[] hash, byte[] signature,
			byte[] result, int saltSize, int signatureLength) {
		return inSession(session, () -> {
			RSAPublicKey pub = key(keyHandle, RSA).rsaPublic;
			PSSSigner verifier = pss(hashType, saltSize);
			verifier.init(false, new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent()));
			verifier.update(hash, 0, hash.length);
			return verifier.verifySignature(Arrays.copyOf(signature, signatureLength)) ? OK : PSS_VERIFY_MISMATCH;
		});
	}

	// ---------------------------------------------------------------- EC

	private static KeyObject ecKeyOn(long keyHandle, int curveCid) throws Failure {
		KeyObject k = key(keyHandle, EC);
		check(k.curve.cid == curveCid, WRONG_KEY);
		return k;
	}

	public static int ecdsaSign(int session, long keyHandle, int curveCid, byte[] stuffToSign, byte[] randomBytes, byte[] rResult,
			byte[] sResult) {
		return inSession(session, () -> {
			KeyObject k = ecKeyOn(keyHandle, curveCid);
			check(k.keyClass == PRIVATE, WRONG_KEY);
			ECDSASigner signer = new ECDSASigner();
			signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(k.d, k.curve.domain), RNG));
			BigInteger[] rs = signer.generateSignature(stuffToSign);
			fixed(rs[0], rResult);
			fixed(rs[1], sResult);
			return OK;
		});
	}

	public static int ecdsaVerify(int session, long keyHandle, int curveCid, byte[] stuffToVerify, byte[] r, byte[] s) {
		return inSession(session, () -> {
			KeyObject k = ecKeyOn(keyHandle, curveCid);
			ECDSASigner verifier = new ECDSASigner();
			verifier.init(false, new ECPublicKeyParameters(k.q, k.curve.domain));
			return verifier.verifySignature(stuffToVerify, new BigInteger(1, r), new BigInteger(1, s)) ? OK : ECDSA_VERIFY_MISMATCH;
		});
	}

	public static int ecdhAgreement(int session, int curveCid, byte[] prime, byte[] peerX, byte[] peerY, long privateHandle,
			byte[] secretOut, byte[] unused) {
		return inSession(session, () -> {
			KeyObject k = ecKeyOn(privateHandle, curveCid);
			check(k.keyClass == PRIVATE, WRONG_KEY);
			ECPoint peer = k.curve.x9.getCurve().createPoint(new BigInteger(1, peerX), new BigInteger(1, peerY));
			check(peer.isValid(), BAD_ARGUMENT);
			ECDHBasicAgreement agreement = new ECDHBasicAgreement();
			agreement.init(new ECPrivateKeyParameters(k.d, k.curve.domain));
			fixed(agreement.calculateAgreement(new ECPublicKeyParameters(peer, k.curve.domain)), secretOut);
			return OK;
		});
	}

	// ---------------------------------------------------------------- key wrapping

	private static final byte[] PKCS5_WRAP_IV = { (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
			(byte) 0xa6, (byte) 0xa6 };

	private static Cipher ecb(KeyObject k, boolean encrypt) throws GeneralSecurityException {
		String algorithm = k.type == DES3 ? "DESede" : "AES";
		Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k.secret, algorithm), RNG);
		return c;
	}

	/**
	 * The key wrap W of NIST SP 800-38F over semiblocks of half the cipher's block: KW for AES
	 * (RFC 3394), TKW for triple DES. iv is the first semiblock.
	 */
	private static byte[] keyWrap(Cipher encrypt, byte[] iv, byte[] data) throws Exception {
		int s = iv.length;
		check(s * 2 == encrypt.getBlockSize() && data.length % s == 0 && data.length >= 2 * s, BAD_ARGUMENT);
		int n = data.length / s;
		byte[] out = concat(iv, data);
		byte[] block = new byte[2 * s];
		for (int j = 0; j < 6; j++) {
			for (int i = 1; i <= n; i++) {
				System.arraycopy(out, 0, block, 0, s);
				System.arraycopy(out, i * s, block, s, s);
				block = encrypt.doFinal(block);
				xorCounter(block, s, (long) n * j + i);
				System.arraycopy(block, 0, out, 0, s);
				System.arraycopy(block, s, out, i * s, s);
			}
		}
		return out;
	}

	/** The inverse of keyWrap; returns the first semiblock followed by the data, unchecked. */
	private static byte[] keyUnwrap(Cipher decrypt, byte[] wrapped) throws Exception {
		int s = decrypt.getBlockSize() / 2;
		check(wrapped.length % s == 0 && wrapped.length >= 3 * s, BAD_ARGUMENT);
		int n = wrapped.length / s - 1;
		byte[] out = wrapped.clone();
		byte[] block = new byte[2 * s];
		for (int j = 5; j >= 0; j--) {
			for (int i = n; i >= 1; i--) {
				System.arraycopy(out, 0, block, 0, s);
				xorCounter(block, s, (long) n * j + i);
				System.arraycopy(out, i * s, block, s, s);
				block = decrypt.doFinal(block);
				System.arraycopy(block, 0, out, 0, s);
				System.arraycopy(block, s, out, i * s, s);
			}
		}
		return out;
	}

	private static void xorCounter(byte[] block, int s, long t) {
		for (int b = 0; b < Math.min(s, 8); b++) {
			block[s - 1 - b] ^= (byte) (t >>> (8 * b));
		}
	}

	private static byte[] unwrapChecked(Cipher decrypt, byte[] iv, byte[] wrapped) throws Exception {
		byte[] out = keyUnwrap(decrypt, wrapped);
		check(Arrays.equals(Arrays.copyOf(out, iv.length), iv), OPERATION_FAILED);
		return Arrays.copyOfRange(out, iv.length, out.length);
	}

	/** AES key wrap with padding (RFC 5649): the length travels inside the wrap. */
	private static byte[] wrapWithLength(KeyObject aes, byte[] data) throws Exception {
		byte[] aiv = ByteBuffer.allocate(8).putInt(0xa65959a6).putInt(data.length).array();
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		return padded.length == 8 ? ecb(aes, true).doFinal(concat(aiv, padded)) : keyWrap(ecb(aes, true), aiv, padded);
	}

	private static byte[] unwrapWithLength(KeyObject aes, byte[] wrapped) throws Exception {
		byte[] out = wrapped.length == 16 ? ecb(aes, false).doFinal(wrapped) : keyUnwrap(ecb(aes, false), wrapped);
		ByteBuffer aiv = ByteBuffer.wrap(out, 0, 8);
		int length = aiv.getInt(4);
		check(aiv.getInt(0) == 0xa65959a6 && length <= out.length - 8 && length > out.length - 16, OPERATION_FAILED);
		for (int i = 8 + length; i < out.length; i++) {
			check(out[i] == 0, OPERATION_FAILED);
		}
		return Arrays.copyOfRange(out, 8, 8 + length);
	}

	private static byte[] pkcs5Pad(byte[] data) {
		int pad = 8 - data.length % 8;
		byte[] out = Arrays.copyOf(data, data.length + pad);
		Arrays.fill(out, data.length, out.length, (byte) pad);
		return out;
	}

	private static byte[] pkcs5Unpad(byte[] data) throws Failure {
		int pad = data.length == 0 ? 0 : data[data.length - 1];
		check(pad >= 1 && pad <= 8 && pad <= data.length, OPERATION_FAILED);
		for (int i = data.length - pad; i < data.length; i++) {
			check(data[i] == pad, OPERATION_FAILED);
		}
		return Arrays.copyOf(data, data.length - pad);
	}

	private static byte[] wrap(KeyObject wrapping, byte[] data, int mech, byte[] iv, int hashType, byte[] tag) throws Exception {
		switch (mech) {
		case 4240:
			return keyWrap(ecb(aesKey(wrapping), true), iv, data);
		case 4241:
			return wrapWithLength(aesKey(wrapping), data);
		case 4242:
			return keyWrap(ecb(aesKey(wrapping), true), iv, pkcs5Pad(data));
		case 4231:
			byte[] sealed = gcm(aesKey(wrapping), true, 16, iv).doFinal(data);
			System.arraycopy(sealed, data.length, tag, 0, 16);
			return Arrays.copyOf(sealed, data.length);
		case 310:
			check(wrapping.type == DES3, WRONG_KEY);
			return keyWrap(ecb(wrapping, true), iv, data);
		case 9:
			return oaep(Cipher.ENCRYPT_MODE, rsaKey(wrapping).rsaPublic, hashType).doFinal(data);
		case 1:
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			c.init(Cipher.ENCRYPT_MODE, rsaKey(wrapping).rsaPublic, RNG);
			return c.doFinal(data);
		case 4180:
			KeyObject ephemeral = secretKey(AES, new byte[32]);
			RNG.nextBytes(ephemeral.secret);
			return concat(oaep(Cipher.ENCRYPT_MODE, rsaKey(wrapping).rsaPublic, hashType).doFinal(ephemeral.secret),
					wrapWithLength(ephemeral, data));
		default:
			throw new Failure(UNSUPPORTED);
		}
	}

	private static byte[] unwrap(KeyObject wrapping, byte[] wrapped, int mech, byte[] iv, int hashType, int tagLen) throws Exception {
		switch (mech) {
		case 4240:
			return unwrapChecked(ecb(aesKey(wrapping), false), iv, wrapped);
		case 4241:
			return unwrapWithLength(aesKey(wrapping), wrapped);
		case 4242:
			return pkcs5Unpad(unwrapChecked(ecb(aesKey(wrapping), false), iv, wrapped));
		case 4231:
			try {
				return gcm(aesKey(wrapping), false, tagLen, iv).doFinal(wrapped);
			} catch (javax.crypto.AEADBadTagException e) {
				throw new Failure(BAD_TAG);
			}
		case 310:
			check(wrapping.type == DES3, WRONG_KEY);
			return unwrapChecked(ecb(wrapping, false), iv, wrapped);
		case 9:
			return oaep(Cipher.DECRYPT_MODE, rsaPrivateKey(wrapping).rsaPrivate, hashType).doFinal(wrapped);
		case 1:
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			c.init(Cipher.DECRYPT_MODE, rsaPrivateKey(wrapping).rsaPrivate, RNG);
			return c.doFinal(wrapped);
		case 4180:
			int modLen = (wrapping.rsaPublic.getModulus().bitLength() + 7) / 8;
			check(wrapped.length > modLen, BAD_ARGUMENT);
			byte[] aes = oaep(Cipher.DECRYPT_MODE, rsaPrivateKey(wrapping).rsaPrivate, hashType)
					.doFinal(Arrays.copyOf(wrapped, modLen));
			return unwrapWithLength(secretKey(AES, aes), Arrays.copyOfRange(wrapped, modLen, wrapped.length));
		default:
			throw new Failure(UNSUPPORTED);
		}
	}

	private static KeyObject aesKey(KeyObject k) throws Failure {
		check(k.type == AES, WRONG_KEY);
		return k;
	}

	private static KeyObject rsaKey(KeyObject k) throws Failure {
		check(k.type == RSA, WRONG_KEY);
		return k;
	}

	private static KeyObject rsaPrivateKey(KeyObject k) throws Failure {
		check(k.type == RSA && k.keyClass == PRIVATE, WRONG_KEY);
		return k;
	}

	public static int wrapKey(int session, long wrappingKeyHandle, long keyHandle, byte[] wrappedKeyOut, int[] keyLenOut, int wrapMech,
			byte[] iv, int hashType, byte[] tag) {
		return inSession(session, () -> {
			KeyObject target = key(keyHandle);
			check(target.keyClass != PUBLIC, WRONG_KEY);
			byte[] wrapped = wrap(key(wrappingKeyHandle), exported(target), wrapMech, iv, hashType, tag);
			return copyOut(wrapped, wrappedKeyOut, keyLenOut);
		});
	}

	public static int unwrapKey(int session, int keyType, byte[] wrapped, String label, boolean token, boolean extractable,
			long[] keyHandle, long wrappingKeyHandle, int wrapMech, byte[] iv, int hashType, int tagLen, int keySize) {
		return inSession(session, () -> {
			byte[] data = unwrap(key(wrappingKeyHandle), wrapped, wrapMech, iv, hashType, tagLen);
			KeyObject k = keyType == RSA || keyType == EC ? privateKey(keyType, data, null) : secretKey(keyType, data);
			keyHandle[0] = store(k, label, token, extractable, false, null, 0).handle;
			return OK;
		});
	}

	public static int aesWrap(int session, long keyHandle, byte[] keyToWrap, byte[] wrappedKey, int[] wrappedKeyLen) {
		return inSession(session, () -> sizeOrCopy(wrap(key(keyHandle), keyToWrap, 4242, PKCS5_WRAP_IV, -1, null), wrappedKey,
				wrappedKeyLen));
	}
}
