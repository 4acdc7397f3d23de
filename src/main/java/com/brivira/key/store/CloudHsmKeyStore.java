package com.brivira.key.store;

import com.brivira.asn1.Encoder;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//*****************************************************************************************
//CloudHsmKeyStore implements KeyStoreSpi. Keys are kept in the HSM, while
//certificates and placeholder key entries are kept in a PKCS12 keystore
//with hex-encoded aliases.
//*****************************************************************************************

public class CloudHsmKeyStore extends KeyStoreSpi {
	/**
	 * Backing PKCS12 SPI. It holds certificates and placeholder key entries under hex-encoded
	 * aliases, while key material stays in the HSM.
	 */
	private final static Logger logger = LogManager.getLogger(MethodHandles.lookup().lookupClass());
    private KeyStoreSpi spi;
	/**
	 * Keys set since the last engineStore. They are persisted in the HSM only when engineStore
	 * runs.
	 */
	private ArrayList<BriviraKey> loadedKeys;

    /**
     * Takes the single KeyStoreSpi field from the KeyStore by reflection. More than one such field
     * throws. Returns null if there is none or it cannot be read, and the public constructor turns
     * that into a KeyStoreException.
     */
    private KeyStoreSpi getSpiFromKeyStore(KeyStore keyStore) throws KeyStoreException {
        KeyStoreSpi keyStoreSpi = null;
        boolean found = false;

        Field[] declaredFields = keyStore.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType().equals(KeyStoreSpi.class)) {
                if (found) {
                    throw new KeyStoreException("Multiple KeyStoreSpi found from KeyStore");
                }

                field.setAccessible(true);
                try {
                    keyStoreSpi = (KeyStoreSpi) field.get(keyStore);
                } catch (IllegalAccessException e) {
                    logger.error("Error fetching KeyStoreSpi value from KeyStore", e);
                }
                found = true;
            }
        }

        if (keyStoreSpi == null) {
            logger.error("Failed to find a valid KeyStoreSpi in keyStore object");
        }

        return keyStoreSpi;
    }

	/**
	 * Union of HSM labels and decoded PKCS12 aliases. The set counts a name present in both stores
	 * once. HSM errors surface unchecked, and a PKCS12 alias that is not even-length hex makes
	 * decoding throw.
	 */
	private Set<String> mergedAliases() {
		Vector<String> vector = new Vector<String>();

		try {
			Util.findAllLabels(vector);
		} catch (CFM2Exception e) {
			throw new RuntimeException(e);
		}
		Set<String> hsmAliases = new HashSet<>(vector);

		Enumeration<String> PKCS12Aliases = spi.engineAliases();
		while(PKCS12Aliases.hasMoreElements()) {
			hsmAliases.add(getDecodedAlias(PKCS12Aliases.nextElement()));
		}
		return hsmAliases;
	}

	public CloudHsmKeyStore() throws KeyStoreException {
		logger.debug("CloudHsmKeyStore() called");
		loadedKeys =  new ArrayList<BriviraKey>();
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		spi = getSpiFromKeyStore(keyStore);
		if (spi == null) {
			throw new KeyStoreException("Failed to get PKCS12 KeyStoreSpi");
		} else {
			logger.debug("Successfully retrieved PKCS12 Spi instance");
		}
	}

	/**
	 * Lets the caller supply the backing SPI directly instead of extracting one from a PKCS12
	 * KeyStore.
	 */
	CloudHsmKeyStore(KeyStoreSpi keyStoreSpi) {
		logger.debug("CloudHsmKeyStore(keyStoreSpi) called");
		loadedKeys =  new ArrayList<BriviraKey>();
		spi = keyStoreSpi;
	}

	/**
	 * Returns the key associated with the given alias. The key is looked up in the HSM
	 * by its label. Returns null if the given alias is null or empty or no key with
	 * that label exists.
	 * 
	 * @param alias the alias name
	 * @param password Password is unused. The argument is supported to retain the API signature
	 * @throws NoSuchAlgorithmException If the algorithm to recover the key cannot be found
	 * @throws unrecoverableKeyException if the key cannot be recovered 
	 * 
	 * @return the requested key, null if the given alias does not exist.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {

		logger.debug("engineGetKey(alias, password) called");
		if (alias == null || alias.isEmpty())
			return null;

		BriviraKey key = null;
		// When several keys share the label, the lowest handle is used.
		long[] handles = new long[1];
		try {
			Util.findKeyLowestHandle(alias, handles);
			byte[] keyAttribute = Util.getKeyAttributes(handles[0]);
			BriviraKeyAttributes attribute = new BriviraKeyAttributes(keyAttribute);
			key = Util.createBriviraKey(handles[0], attribute);
		} catch(CFM2Exception e) {
			// Only a missing key maps to null. Any other HSM status becomes
			// UnrecoverableKeyException, whose getCause returns the original CFM2Exception.
			if (e.getStatus() != Util.KEY_NOT_FOUND) {
				final CFM2Exception cause = e;
				throw new UnrecoverableKeyException () {
					private static final long serialVersionUID = 1L;

					@Override
					public Exception getCause() {
						return cause;
					}
				};
			} else {
				logger.info("engineGetKey: Unable to find key with alias {}", alias);
				return null;
			}
		}

		return key;
	}

	/**
	 * Returns the certificate chain associated with the given alias. 
	 * The certificate chain must have been associated with the alias 
	 * by a call to setKeyEntry or by a call to setentry with a PrivateKeyEntry
	 * 
	 * @param alias the alias name
	 * @return the certificate chain (ordered with the user's certificate first 
	 * and the root certificate authority last), or null if the given alias 
	 * does not exist or does not contain a certificate chain
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		logger.debug("engineGetCertificateChain(alias) called");
		// Aliases are hex-encoded before any PKCS12 lookup, so a null alias fails here rather than
		// returning null.
		return spi.engineGetCertificateChain(getEncodedAlias(alias));
	}

	/**
	 * Returns the certificate associated with the given alias. 
	 * The certificate must have been associated with the alias 
	 * by a call to setCertificateEntry, or by a call to setEntry with a TrustedCertificateEntry.
	 * 
	 * @param alias the alias name
	 * @return the certificate, or null if the given alias does not exist or does not contain 
	 * a certificate
	 */
	@Override
	public Certificate engineGetCertificate(String alias) {
		logger.debug("engineGetCertificate(alias) called");
		return spi.engineGetCertificate(getEncodedAlias(alias));
	}

	/**
	 * Returns the creation date of the PKCS12 entry for the given alias.
	 * 
	 * @param alias the alias name
	 * @return the creation date, or null if the given alias does not exist
	 */
	@Override
	public Date engineGetCreationDate(String alias) {
		logger.debug("engineGetCreationDate(alias) called");
		return spi.engineGetCreationDate(getEncodedAlias(alias));
	}

	/**
	 * Keys that are not BriviraKeys are imported under the alias as label, and only if neither
	 * store has the alias yet. Either way the label must then be unique in the HSM and equal to
	 * the alias.
	 */
	private Key setKeyEntryInHsm(String alias, Key key) throws KeyStoreException {
		if(!(key instanceof BriviraKey)) {
			logger.debug("key is not a BriviraKey, Importing");
			if (engineContainsAlias(alias)) {
				throw new KeyStoreException ("Same alias already exists in the keystore");
			}
			BriviraKeyGenAlgorithmParameterSpec keyParam = new BriviraKeyGenAlgorithmParameterSpec(alias, true, false);
			try {
				key = ImportKey.importKey(key, keyParam);
			} catch (InvalidKeyException e) {
				throw new KeyStoreException(e);
			} 
		}

		int noOfKeys = 0;

		try {
			noOfKeys = Util.getKeyCount(alias, Util.OBJ_CLASS_ANY, Util.KEY_TYPE_ANY, null);
		} catch (CFM2Exception e) {
			throw new RuntimeException(e);
		}

		if (noOfKeys > 1) {
			logger.debug("key count is {} for alias {} ", noOfKeys, alias);
			throw new KeyStoreException("Multiple keys exists for the given alias");
		} else if ((!((BriviraKey)key).getLabel().equals(alias))) {
			throw new KeyStoreException("The given alias doesn't match with the key label");
		}
		return key;
	}

	/**
	 * Assigns the given key to the given alias. Keys that are not BriviraKeys are imported 
	 * into the HSM. A placeholder entry is written to the PKCS12 keystore under the alias.
	 * 
	 * @param alias the alias name
	 * @param key the key to be associated with the alias
	 * @param password the password for the placeholder entry in the PKCS12 keystore
	 * @param chain the certificate chain for the corresponding public key (only required if 
	 * the given key is of type java.security.PrivateKey).
	 * @throws KeyStoreException	
	 * if this operation fails. For example if 
	 * 1. the key being stored and the PFX key are same but alias is different
	 * 2. The key we want to store is different from the pfx key but alias is same
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		logger.debug("engineSetKeyEntry(alias, key, password, chain) called");
		if (key instanceof SecretKey) {
			logger.debug("key is a secretkey");
			// The HSM step runs before the PKCS12 write, so a rejected key leaves the PKCS12
			// entries unchanged.
			key = setKeyEntryInHsm(alias, key);
			byte[] b = new byte[16];
			// PKCS12 receives only a placeholder AES key; the real key stays in the HSM under the
			// alias label.
			SecretKeySpec secretKey = new SecretKeySpec(b, "AES");
			loadedKeys.add((BriviraKey)key);
			spi.engineSetKeyEntry(getEncodedAlias(alias), secretKey ,password, chain);
		} else if (key instanceof PrivateKey) {
			logger.debug("key is a privatekey");
			key = setKeyEntryInHsm(alias, key);
			byte[] KCV = null;
			PrivateKey zeroKey = null;
			// The placeholder carries a key check value of the HSM key, computed differently for
			// RSA and EC.
			if (key instanceof BriviraRSAPrivateKey) {
				KCV = Util.computeKCVRSA((RSAPrivateKey)key);
				zeroKey = new CheckValuePrivateKey(KCV, Util.KEY_TYPE_RSA);
			} else if (key instanceof BriviraECPrivateKey) {
				KCV = Util.computeKCVForECKeyUsingHSM((BriviraECPrivateKey)key);
				zeroKey = new CheckValuePrivateKey(KCV, Util.KEY_TYPE_EC);
			} else {
				throw new KeyStoreException("UNSUPPORTED PRIVATE KEY TYPE");
			}
			loadedKeys.add((BriviraKey) key);
			spi.engineSetKeyEntry(getEncodedAlias(alias), zeroKey, password, chain);
		} else {
			throw new KeyStoreException("Unknown Key Type. Key should be an instance of either SecretKey "
					+ "or PrivateKey");
		}

	}

	/**
	 * Imports the given raw key bytes into the HSM as a generic secret key labelled 
	 * with the given alias. A placeholder entry is written to the PKCS12 keystore.
	 * 
	 * @param alias the alias name
	 * @param key the key bytes to be associated with the alias
	 * @param chain the certificate chain passed to the PKCS12 keystore
	 * @throws KeyStoreException if this operation fails. For example if 
	 * 1. The alias already exists
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {

		logger.debug("engineSetKeyEntry(alias, key, chain) called");
		// Unlike the Key overload, this refuses any alias already present in either store before
		// importing.
		if (engineContainsAlias(alias)) {
			throw new KeyStoreException ("Same alias already exists in the keystore");
		}

		BriviraKeyGenAlgorithmParameterSpec keyParam = new BriviraKeyGenAlgorithmParameterSpec(alias, true, false);
		SecretKeySpec secretKey = new SecretKeySpec(key, "genericsecret");
		BriviraKey importedKey;
		try {
			importedKey = (BriviraKey) ImportKey.importKey(secretKey, keyParam);
			loadedKeys.add(importedKey);
		} catch (InvalidKeyException e) {
			throw new KeyStoreException(e);
		}

		// The PKCS12 keystore takes the placeholder only as a PKCS#8 EncryptedPrivateKeyInfo.
		byte[] pbeOid = {(byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x0C, (byte) 0x01, (byte) 0x03};
		// SEQUENCE { SEQUENCE { OID }, OCTET STRING of 16 zero bytes }.
		byte[] b = Encoder.encodeSequence(Encoder.encodeSequence(Encoder.encodeOid(pbeOid)), Encoder.encodeOctectString(new byte[16]));
		spi.engineSetKeyEntry(getEncodedAlias(alias), b, chain);

	}

	/** 
	 * Assigns the given certificate to the given alias.
	 * If the given alias already exists in this keystore, the method throws a KeyStoreException.
	 * 
	 * @param alias the alias to use for the certificate
	 * @param cert the certificate
	 * @throws KeyStoreException 	if the given alias already exists, or if 
	 * this operation fails for some other reason 
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		logger.debug("engineSetCertificateEntry(alias, cert) called");
		// Rejecting aliases known to the HSM keeps a certificate entry from sharing a name with a
		// key.
		if (engineContainsAlias(alias)) {
			throw new KeyStoreException ("Same alias already exists in the keystore");
		}
		spi.engineSetCertificateEntry(getEncodedAlias(alias), cert);
	}

	/**
	 * Deletes the entry identified by the given alias from this keystore. 
	 * Only certificate entries can be deleted.
	 * 
	 * @param alias the alias name
	 * @throws KeyStoreException if entry cannot be removed 
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {		

		logger.debug("engineDeleteEntry(alias) called");
		// Only PKCS12 certificate entries are removable. Key placeholders and HSM-only aliases
		// throw.
		if (spi.engineIsCertificateEntry(getEncodedAlias(alias))) {
			spi.engineDeleteEntry(getEncodedAlias(alias));
		} else {
			throw new KeyStoreException ("Delete key not supported through CloudHSM KeyStore");
		}

	}

	/**
	 * List all the alias names of this keystore 
	 * 
	 * @return enumeration of the alias names 
	 */
	@Override
	public Enumeration<String> engineAliases() {
		logger.debug("engineAliases() called");
		return Collections.enumeration(mergedAliases());
	}

	/**
	 * Checks if the given alias exists in this keystore
	 * 
	 * @param alias the alias name
	 * @return true if the alias exists, false otherwise
	 */
	@Override
	public boolean engineContainsAlias(String alias) {
		logger.debug("engineContainsAlias(alias) called");
		return mergedAliases().contains(alias);
	}

	/**
	 * Retrieves the number of entries in this keystore.
	 * 
	 * @return the number of entries in this keystore 
	 */
	@Override
	public int engineSize() {
		logger.debug("engineSize() called");
		return mergedAliases().size();
	}

	/**
	 * Returns true if the entry identified by the given alias 
	 * is a key entry in the PKCS12 keystore or a key in the HSM
	 * 
	 * @param alias the alias name
	 * @return true if ithe entry identified by the given 
	 * alias is a key-related, false otherwise
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) {
		logger.debug("engineIsKeyEntry(alias) called");
		try {
			// The HSM lookup covers keys with no PKCS12 placeholder. Passing a null password is
			// fine because engineGetKey ignores it. Checked exceptions are wrapped because this
			// signature cannot throw them.
			return (spi.engineIsKeyEntry(getEncodedAlias(alias)) || (engineGetKey(alias, null) != null));
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true if the entry identified by the given alias was created 
	 * by a call to setCertificateEntry, or created by a call to setEntry 
	 * with a TrustedCertificateEntry
	 * 
	 * @param alias the alias name
	 * @return true if the entry identified by the given alias contains 
	 * a trusted certificate, false otherwise
	 */
	@Override
	public boolean engineIsCertificateEntry(String alias) {
		logger.debug("engineIsCertificateEntry(alias) called");
		return spi.engineIsCertificateEntry(getEncodedAlias(alias));
	}

	/**
	 * Returns the (alias) name of the first keystore entry whose certificate 
	 * matches the given certificate.
	 * 
	 * @param cert the certificate to match with
	 * @return the alias name of the first entry with matching certificate, null if none exists
	 */
	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		logger.debug("engineGetCertificateAlias(cert) called");
		String alias = spi.engineGetCertificateAlias(cert);
		// Maps the stored hex alias back to the caller's form.
		return alias == null ? null : getDecodedAlias(alias);
	}

	/**
	 * Persists all the keys imported using setEntry methods and writes the PKCS12 keystore.
	 * 
	 * @param stream the output stream to which this keystore is written
	 * @param password the password passed to the PKCS12 keystore
	 * @throws IOException if there was an I/O problem with data on stream 
	 * @throws NoSuchAlgorithmException if the appropriate data integrity algorithm could not be found
	 * @throws CertificateException if any of the certificates in the keystore could not be stored
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {

		logger.debug("engineStore(stream, password) called");
		// Every pending key must persist before the PKCS12 data is written. On the first failure
		// the list is kept and nothing is written, so keys already persisted are persisted again
		// on retry.
		for (int i = 0; i < loadedKeys.size(); i++) {
			BriviraKey key = loadedKeys.get(i);
			try {
				Util.persistKey(key);
			} catch (CFM2Exception e) {
				throw new IOException ("Unable to persist loaded keys in KeyStore", e);
			}
		}
		loadedKeys = new ArrayList<BriviraKey>();
		spi.engineStore(stream, password);

	}

	/**
	 * Loads this KeyStore from the given input stream
	 * 
	 * @param stream the input stream from which the keystore is loaded, or null
	 * @param password the password passed to the PKCS12 keystore, or null
	 * @throws IOException if there is an I/O or format problem with the keystore data
	 * @throws NoSuchAlgorithmException if the algorithm used to check the integrity of 
	 *         the keystore cannot be found
	 * @throws CertificateException if any of the certificates in the keystore cannot be found
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {

		logger.debug("engineLoad(stream, password) called");
		// Loads only the PKCS12 side. HSM keys are found by label on demand, and the pending key
		// list is left as is.
		spi.engineLoad(stream, password);
	}

	private class CheckValuePrivateKey implements PrivateKey {
		private static final long serialVersionUID = 5909471981438223717L;
		private byte KCV[];
		private int keyType;

		public CheckValuePrivateKey(byte[] KCV, int keyType) {
			this.KCV = KCV;
			this.keyType = keyType;
		}

		@Override
		public String getAlgorithm() {
			// Any other key type yields a null algorithm.
			if (keyType == Util.KEY_TYPE_RSA) {
				return "RSA";
			} else if (keyType == Util.KEY_TYPE_EC) {
				return "EC";
			} else
				return null;

		}

		@Override
		public String getFormat() {
			return "PKCS8";
		}

		@Override
		public byte[] getEncoded() {
			// PrivateKeyInfo: version 0, an AlgorithmIdentifier holding only the OID, and an OCTET
			// STRING wrapping a nine-integer sequence.
			byte[] oid = Util.getRsaOid();
			byte [] version = Encoder.encodeBigInteger(new BigInteger("0"));

			byte encodedOid [] = Encoder.encodeOid(oid);

			byte algorithmIdentifier[] = Encoder.encodeSequence(encodedOid);

			byte[] modulus = new byte[1024];
			Arrays.fill(modulus, (byte)0xFF);
			// A first byte of 0x7F keeps the sign bit clear, so the value is positive: 0x7F
			// followed by 1023 bytes of 0xFF, i.e. 2^8191 - 1.
			modulus[0] = (byte)0x7F;
			byte [] modulusBytes = Encoder.encodeBigInteger(new BigInteger(modulus));
			byte [] qPrime = Encoder.encodeBigInteger(new BigInteger("0"));
			// The check value sits in the fourth integer of the sequence; every other integer but
			// the modulus is 0. An empty KCV array makes BigInteger throw.
			byte [] RSAKCV = Encoder.encodeBigInteger(new BigInteger(KCV)); 
			byte [] pPrime = Encoder.encodeBigInteger(new BigInteger("0"));
			byte [] pModSubOne = Encoder.encodeBigInteger(new BigInteger("0"));
			byte [] pModSubTwo = Encoder.encodeBigInteger(new BigInteger("0"));
			byte [] qModSubOne = Encoder.encodeBigInteger(new BigInteger("0"));
			byte [] qModSubTwo = Encoder.encodeBigInteger(new BigInteger("0"));

			byte [] privateKeyInfo = Encoder.encodeSequence(version, modulusBytes, qPrime, RSAKCV,
					pPrime, pModSubOne, pModSubTwo, qModSubOne, qModSubTwo);

			byte [] encodedPrivateKeyInfo = Encoder.encodeOctectString(privateKeyInfo);

			return Encoder.encodeSequence(version, algorithmIdentifier, encodedPrivateKeyInfo);
		}

	}
	final private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
	/**
	 * Lowercase hex of the UTF-8 bytes, two characters per byte. For example "Ab" (0x41 0x62)
	 * becomes "4162", and "é" (0xC3 0xA9) becomes "c3a9".
	 */
	private String getEncodedAlias(String alias) {
		byte[] bytes = alias.getBytes(StandardCharsets.UTF_8);
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	private String getDecodedAlias(String alias) {
		// Odd length or null throws IllegalArgumentException, and a non-hex character throws
		// RuntimeException. Character.digit accepts both letter cases, so "4162" and "4A62" both
		// decode.
		if (alias == null || alias.length() % 2 == 1) {
			throw new IllegalArgumentException();
		}
		char[] chars = alias.toCharArray();
		int length = chars.length;
		byte[] data = new byte[length / 2];
		for (int i = 0; i < length; i += 2) {
			int first = Character.digit(chars[i], 16);
			int second = Character.digit(chars[i+1], 16);
			if (first == -1 || second == -1) {
				throw new RuntimeException("Error decoding alias from PKCS12 file");
			}
			data[i / 2] = (byte) ((first << 4) + second);
		}
		// Byte sequences that are not valid UTF-8 decode to replacement characters rather than
		// throwing.
		return new String(data, StandardCharsets.UTF_8);
	}

}
