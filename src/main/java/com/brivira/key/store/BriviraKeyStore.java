package com.brivira.key.store;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Brivira key store implementation.
 *
 * Overrides KeyStoreSpi class. Allows user to get the keys stored
 * in HSM using CFM2 API. Keys are looked up in the HSM by label when
 * requested; nothing is loaded or stored by this key store.
 *
 * Operations that set, delete or store entries and certificates are
 * not supported.
 */
public class BriviraKeyStore extends KeyStoreSpi {
	private static final Logger logger =
			LogManager.getLogger("BriviraKeyStore");
	/**
	 * Create a new BriviraKeyStore object
	 *
	 */
	public BriviraKeyStore(boolean keyReserve) {
	}
	
	public BriviraKeyStore() {
	}
	
	/**
	 * Get the first key in the HSM with the given label.
	 *
	 * @param alias identifier of the key.
	 * @param password ignored
	 * @return the key, or null if none is found.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		logger.debug("engineGetKey(String label, char[] password)");
		BriviraKey key = null;
		
		try {
			// A null or empty alias skips the HSM lookup entirely and the method returns null.
			if (alias != null && !alias.isEmpty())
				key = Util.findFirstBriviraKey(alias);
		} 
		catch (CFM2Exception e) {
			if(e.getStatus() == Util.KEY_NOT_FOUND) {
				logger.debug("Could not find key for alias {}", alias);
			} else {
				// UnrecoverableKeyException has no cause constructor, so this anonymous subclass
				// overrides getCause to carry the original CFM2Exception to the caller.
				throw new UnrecoverableKeyException() {
					private static final long serialVersionUID = 1L;
					
					@Override
					public Exception getCause() {
						return e;
					}
				};
			}
		}
		
		return key;
	}
	
	/**
	 * Builds a private key entry whose chain holds one certificate made here from the key pair.
	 * Only RSA and EC private keys are accepted; any other type throws
	 * UnrecoverableEntryException.
	 */
	KeyStore.PrivateKeyEntry getBriviraPrivateKeyEntry(BriviraKey briviraPrivateKey)
			throws UnrecoverableEntryException {
		
		byte[] keyKCV = null;
		RSAPrivateKey rsaKey = null;
		PublicKey pubKey = null;
		// The key type and KCV select which public keys findKeys returns.
		int briviraKeyType = Util.KEY_TYPE_RSA;
		
		if (briviraPrivateKey instanceof RSAPrivateKey) {
			briviraKeyType = Util.KEY_TYPE_RSA;
			rsaKey = (RSAPrivateKey) briviraPrivateKey;
			keyKCV = Util.computeKCVRSA(rsaKey);
		} else if (briviraPrivateKey instanceof ECPrivateKey) {
			briviraKeyType = Util.KEY_TYPE_EC;
			keyKCV = Util.computeKCVEC(briviraPrivateKey);
		} else {//unsupported
			throw new UnrecoverableEntryException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
		}

		// If no KCV is computed, the HSM search is skipped and the public key is always rebuilt
		// from the private key.
		if (keyKCV != null) {
			Vector<BriviraKey> keys = new Vector<BriviraKey>();
			try {
				// public keys with the same key type and KCV
				Util.findKeys(null,0,Util.OBJ_CLASS_PUBLIC_KEY, briviraKeyType, keyKCV, keys);
			} catch (CFM2Exception e) {
				throw new UnrecoverableEntryException(e.getMessage());
			}
			
			// When several public keys share the KCV, the last one in the list is used.
			for (BriviraKey k : keys) {
				if (k instanceof PublicKey)
					pubKey = (PublicKey) k;
			}		
			
			if (pubKey == null)
				logger.warn("Found no corrosponding public key for {} number of keys {}", briviraPrivateKey.getLabel(), keys.size());
		}
			
		// This fallback covers both a failed search and a missing KCV, so pubKey is never null
		// past this point.
		if (pubKey == null) {
			pubKey = computePublicKey(briviraPrivateKey);
		}
	
		// A new certificate is made on every call, with subject fields read from the message
		// resources. It is not stored anywhere.
		Certificate certificate = Util.getBriviraCertificate((PrivateKey)briviraPrivateKey,
				pubKey, MessageUtil.getInfo("BRIVIRA_COUNTRY"),
				MessageUtil.getInfo("BRIVIRA_STATE"), MessageUtil.getInfo("BRIVIRA_CITY"),
				MessageUtil.getInfo("BRIVIRA_ORGANIZATION"), MessageUtil.getInfo("BRIVIRA_UNIT"),
				MessageUtil.getInfo("BRIVIRA_COMMONNAME"));
		

		Certificate[] myCertificateChain = {certificate};
		return new KeyStore.PrivateKeyEntry((PrivateKey) briviraPrivateKey, myCertificateChain);

	}
	
	/**
	 * Derives the public key from the private key's own data instead of searching the HSM. Only
	 * BriviraRSAPrivateKey and BriviraECPrivateKey are handled. Every failure, including the
	 * unsupported-type case, is logged and rethrown as UnrecoverableEntryException carrying only
	 * the message.
	 */
	private PublicKey computePublicKey(BriviraKey briviraPrivateKey) throws UnrecoverableEntryException {
		KeySpec keySpec = null;
		PublicKey pubKey = null;
		KeyFactory keyFactory = null;
	
		try {
			if (briviraPrivateKey instanceof BriviraRSAPrivateKey) {
				BriviraRSAPrivateKey briviraRsaPrivateKey = (BriviraRSAPrivateKey) briviraPrivateKey;
				// Rebuild the public key from the modulus and public exponent of the private key
				BigInteger publicExponent = briviraRsaPrivateKey.getPublicExponent();
				BigInteger modulus = briviraRsaPrivateKey.getModulus();
				keySpec = new RSAPublicKeySpec(modulus, publicExponent);
				keyFactory = KeyFactory.getInstance("RSA");
			} else if (briviraPrivateKey instanceof BriviraECPrivateKey) {
				BriviraECPrivateKey briviraECPrivateKey = (BriviraECPrivateKey) briviraPrivateKey;

				// The EC public point and curve id are encoded into the X.509 form that
				// X509EncodedKeySpec expects.
				byte[] publicKeyEncodedFormat = Util.getECPublicKeyEncoded(Util.getECKeyPublicPoint(briviraECPrivateKey), briviraECPrivateKey.getCurveId());	// DER encoded form
				keySpec = new X509EncodedKeySpec(publicKeyEncodedFormat);
				
				keyFactory = KeyFactory.getInstance("EC");
			} else {
				throw new UnrecoverableEntryException(MessageUtil.getError("UNSUPPORTED_PRIVATE_KEY"));
			}
			
			pubKey = keyFactory.generatePublic(keySpec);

		} catch ( Exception e) {
				logger.catching(e);
				throw new UnrecoverableEntryException(e.getMessage());
		}
		
		return pubKey;
	}

	
	/**
	 * Get the entry for the given alias: a private key entry with a
	 * generated certificate, or a secret key entry.
	 *
	 * @param alias identifier of the key.
	 * @param protParam ignored
	 * @return the entry, or null if there is no such key.
	 */
	@Override
	public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
        throws KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableEntryException {
		logger.debug("engineGetEntry(String alias, ProtectionParameter protParam)");
		KeyStore.Entry entry = null;
		
		if (alias != null && !alias.isEmpty()) {
			// A key that is neither private nor secret, such as a public key, gives a null entry.
			BriviraKey ck = (BriviraKey)engineGetKey(alias, null);
		
			// Private keys go through certificate generation, which needs an HSM lookup and can
			// throw.
			if(ck instanceof PrivateKey) {
				entry = getBriviraPrivateKeyEntry(ck);
			} else if(ck instanceof SecretKey) {
				entry = new KeyStore.SecretKeyEntry((SecretKey)ck);
			}
		}
		
		return entry;
	}
	
	/**
	 * Check whether given alias names a key.
	 *
	 * @param alias key identifier
	 * @return  true if a key is found, otherwise false.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) {
		try {
			// Any key counts, including public and secret keys. UnrecoverableKeyException is a
			// subclass of UnrecoverableEntryException, so HSM errors are caught here and give
			// false.
			return engineGetKey(alias, null) != null;
		} catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
			logger.catching(e);
			return false;
		}
	}
	
    /**
     * Returns true if the entry identified by the given alias
     * is an instance of or assignable from the provided entryClass.
     * For example, the following expression will always be true:
     *
     * <pre>{@code engineEntryInstanceOf(entry, entry.getClass())}</pre>
     *
     * And the following will be true if and only if the entry is
     * an instance of PrivateKeyEntry:
     *
     * <pre>{@code engineEntryInstanceOf(entry, PrivateKeyEntry.class)}</pre>
     *
     * @param alias the alias name
     * @param entryClass the entry class
     * @return true if the keystore entry identified by the
     *	alias is an instance of or assignable from the
     *	provided <code>entryClass</code>, false otherwise.
     */
	@Override
	public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
		// entryClass is read before the try block, so a null entryClass throws instead of
		// returning false.
		logger.debug("engineEntryInstanceOf(String alias, Class<? extends Entry> entryClass) {}", entryClass.getName());
		// Any failure while building the entry, including certificate generation, gives false.
		try {
			KeyStore.Entry ke = engineGetEntry(alias, null);
			return ke != null && entryClass.isInstance(ke);
		} catch (Exception e) {
			logger.catching(e);
			logger.warn("Got error {} from FileStore.getEntry", e.getMessage());
			return false;
		}
	}

	/**
	 * Appends labels to the caller's collection and does not clear it first. HSM errors are
	 * rethrown unchecked.
	 */
	@Deprecated
	public void hsmAliases(Collection<String> aliases, boolean returnOnlyPotentialPlatformKeys) {
		try {
			// getAllLabels takes whether to include public keys, the opposite of this flag
			Util.getAllLabels(aliases, !returnOnlyPotentialPlatformKeys);
		} catch (CFM2Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * Get enumeration of alias of keys stored in HSM.
	 *
	 * @return  enumeration of alias of keys stored in HSM.
	 */
	@Override
	public Enumeration<String> engineAliases() {		
		logger.debug("engineAliases()");
		Vector<String> aliases = new Vector<String>();
		// Passing true keeps only potential platform keys. This list can therefore be shorter than
		// engineSize, which counts every key.
		hsmAliases(aliases, true);		
		return aliases.elements();
	}

	/**
	 * Check whether given alias is key store or not.
	 *
	 * @param alias key identifier
	 * @return  true if the key is present, otherwise false.
	 */
	@Override
	public boolean engineContainsAlias(String alias) {
		logger.debug("engineContainsAlias(String alias)");
		try {
			// This check matches engineIsKeyEntry: an alias is present exactly when a key with
			// that label exists.
			return engineGetKey(alias, null) != null;
		} catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
			logger.catching(e);
			return false;
		}
	}
	
	/**
	 * Get the number of keys available in brivira HSM.
	 *
	 * @return number of keys available in brivira HSM.
	 */
	@Override
	public int engineSize() {
		logger.debug("engineSize()");
		try {
			// The null and ANY arguments apply no filter, so every key is counted. An HSM error is
			// logged and reported as 0.
			return Util.getKeyCount(null, Util.OBJ_CLASS_ANY, Util.KEY_TYPE_ANY, null);
		} catch (CFM2Exception e) {
			logger.catching(e);
			return 0;
		}
	}

	/**
	 * Does nothing; keys are looked up in the HSM when requested.
	 *
	 * @param stream ignored
	 * @param password ignored
	 * @throws IOException not thrown.
	 * @throws NoSuchAlgorithmException not thrown.
	 * @throws CertificateException not thrown.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		logger.debug("engineLoad(InputStream stream, char[] password)");
		// Nothing to load.
		return;
	}
	
	/**
	 * Throws unimplemented expection
	 *
	 */
	private void unimplemented() {
		// All set, delete, store and certificate operations go through here and always throw.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		logger.debug("engineGetCertificateChain(String alias)");
		// The return after this call is never reached; it exists only to satisfy the compiler.
		unimplemented();
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		logger.debug("engineGetCertificate(String alias)");
		unimplemented();
		return null;
	}

	@Override
	public void engineSetEntry(String alias,
							   KeyStore.Entry entry,
							   KeyStore.ProtectionParameter protParam)
		throws KeyStoreException {
		unimplemented();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
			logger.debug("engineGetCreationDate(String alias)");
			unimplemented();
			return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
		logger.debug("engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)");
		unimplemented();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key,
			Certificate[] chain) throws KeyStoreException {
		logger.debug("engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)");
		unimplemented();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		logger.debug("engineSetCertificateEntry(String alias, Certificate cert)");
		unimplemented();
	}


	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		logger.debug("engineDeleteEntry(String alias)");
		unimplemented();
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		logger.debug("engineIsCertificateEntry(String alias)");
		unimplemented();
		return false;
	}
	

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		logger.debug("engineGetCertificateAlias(Certificate cert)");
		unimplemented();
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		logger.debug("engineStore(OutputStream stream, char[] password)");
		unimplemented();
	}


}
