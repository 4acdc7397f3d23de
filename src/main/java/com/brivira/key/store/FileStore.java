/*
 * Keeps keystore entries in a map from alias to an entry holding an HSM key object, a certificate
 * chain and a creation time, and reads or writes the whole map with Java object serialization.
 * load has to run before the other methods, since keyMap stays null until it does; a null stream
 * gives an empty store. getEntry turns a stored entry into a private-key, secret-key or
 * trusted-certificate entry, chosen by the key's class or, when there is no key, by a
 * one-certificate chain. store writes the map back.
 */
package com.brivira.key.store;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAKey;
import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class FileStore {
	protected final static Logger logger = LogManager.getLogger("FileStore");

	/**
	 * Serializable so the map of entries can be written whole by store; a null key marks a
	 * certificate-only entry, and creationDate is fixed when the entry is built.
	 */
	private static class FileEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		BriviraKey key;
		Certificate[] chain;
		Date creationDate;

		FileEntry (BriviraKey key, Certificate[] chain) {
			this.key = key;
			this.chain = chain;
			creationDate = new Date();
		}
	}

	private HashMap<String, FileEntry> keyMap;

	public FileStore() {
	}

	void load(InputStream stream) throws IOException {
		if (stream == null) {
			logger.debug("got empty input stream, initializing empty store");
			keyMap = new HashMap<String, FileEntry>();
			return;
		}
		try {
			// The object stream is closed after one readObject, and the finally block closes the
			// caller's stream on success and on failure alike.
			ObjectInputStream objStream = new ObjectInputStream(stream);
			Object obj = objStream.readObject();
			objStream.close();
			// Only the top-level class is checked here; the cast below is unchecked, so a map with
			// other element types is only noticed where entries are used.
			if (!(obj instanceof HashMap<?, ?>)) {
				throw new IOException(MessageUtil.getError("INVALID_KEYSTORE_CONTENTS"));
			}
			@SuppressWarnings("unchecked")
			HashMap<String, FileEntry> casted = (HashMap<String, FileEntry>)obj;
			keyMap = casted;
			logger.debug("Loaded {} entries into the store", keyMap.size());
		} catch (ClassNotFoundException e) {
			throw new IOException(MessageUtil.getError("INVALID_KEYSTORE_CONTENTS"), e);
		} finally {
			stream.close();
		}
		if (keyMap == null) {
			logger.debug("Initializing empty store");
			keyMap = new HashMap<String, FileEntry>();
		}
	}

	/**
	 * Closes the caller's stream whether or not writing succeeds.
	 */
	void store(OutputStream stream) throws IOException {
		try {
			logger.debug("writing store with {} entries", keyMap.size());
			ObjectOutputStream objectOut = new ObjectOutputStream(stream);
			objectOut.writeObject(keyMap);
			objectOut.close();
		} finally {
			stream.close();
		}
	}

	/**
	 * put replaces any entry already under this label and gives it a new creation date.
	 */
	void addFileEntry(String label, BriviraKey key, Certificate[] chain) throws CFM2Exception {
		FileEntry entry = new FileEntry(key, chain);
		keyMap.put(label, entry);
	}

	KeyStore.Entry getEntry(String alias) throws UnrecoverableKeyException {
		logger.debug("Trying to get entry for {}", alias);
		if (!keyMap.containsKey(alias)){
			logger.debug("No entry for {}", alias);
			return null;
		}
		FileEntry entry = keyMap.get(alias);
		logger.debug("entry found for {}", alias);
		// RSA and EC keys become private-key entries and AES, DES3 and generic secret keys become
		// secret-key entries; any other key class is an error.
		if (entry.key != null) {
			if (entry.key instanceof BriviraRSAKey || entry.key instanceof BriviraECKey) {
				return new KeyStore.PrivateKeyEntry((PrivateKey)entry.key, entry.chain);
			} else if (entry.key instanceof BriviraAESKey || entry.key instanceof BriviraDES3Key ||
				entry.key instanceof BriviraGenericSecretKey) {
					return new KeyStore.SecretKeyEntry((SecretKey)entry.key);
			} else {
				throw new UnrecoverableKeyException(
					MessageUtil.getError("UNKNOWN_KEYSTORE_KEY_ENTRY", entry.key.getClass().getName()));
			}
		} else if (entry.chain != null) {
			// A certificate entry must hold exactly one certificate, as replaceCertificate
			// produces; for example a chain of two is rejected.
			if (entry.chain.length != 1) {
				throw new UnrecoverableKeyException(
					MessageUtil.getError("INVALID_CERTIFICATE_ENTRY", entry.chain.length));
			}
			return new KeyStore.TrustedCertificateEntry(entry.chain[0]);
		}
		throw new UnrecoverableKeyException(
			MessageUtil.getError("INVALID_KEYSTORE_ENTRY"));
	}

	Enumeration<String> getAliases() {
		// Copying into a Hashtable makes the enumeration a snapshot, so later adds or deletes do
		// not affect a caller still iterating.
		Hashtable<String, FileEntry> copy = new Hashtable<String, FileEntry>(keyMap);
		return copy.keys();
	}

	boolean containsAlias(String alias) {
		return keyMap.containsKey(alias);
	}

	int size() {
		return keyMap.size();
	}

	Date getCreationDate(String alias) {
		if (!keyMap.containsKey(alias)) {
			return null;
		}
		// A clone is returned so a caller changing the Date cannot change the stored one.
		return (Date)keyMap.get(alias).creationDate.clone();
	}

	void replaceCertificate(String alias, Certificate cert) {
		// The alias must already exist, or keyMap.get returns null and the next line throws
		// NullPointerException.
		FileEntry entry = keyMap.get(alias);
		entry.chain = new Certificate[] {cert};
	}

	void deleteFileEntry(String alias) {
		keyMap.remove(alias);
	}

	/**
	 * Compares DER encodings against every certificate of every chain, so a match anywhere in a
	 * chain counts; with several matches, HashMap order decides which alias is returned.
	 */
	public String getAlias(Certificate cert) {
		Set<Map.Entry<String, FileEntry>> entries = keyMap.entrySet();
		for (Map.Entry<String, FileEntry> eachEntry : entries) {
			FileEntry entry = eachEntry.getValue();
			String alias = eachEntry.getKey();
			if(entry.chain == null) {
				continue;
			}
			for (Certificate eachCert : entry.chain) {
				try {
					if (Arrays.equals(eachCert.getEncoded(), cert.getEncoded())) {
						return alias;
					}
				} catch (CertificateEncodingException e) {
					logger.catching(e);
					logger.warn("Caught error: {} trying to find alias for certificate", e.getMessage());
					return null;
				}
			}
		}
		return null;
	}
}
