package com.brivira.key.factory;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BriviraRSAKeyFactory class to generate key(s) from key specs
 */
public final class BriviraRSAKeyFactory extends KeyFactorySpi {

    private static final Logger logger = LogManager.getLogger("BriviraRSAKeyFactory");

    /**
     * This method generate a public key (BriviraRSAPublicKey)
     * 
     * @param keySpec
     *            KeySpec of a key. Accepted KeySpec are RSAPublicKeySpec and
     *            X509EncodedKeySpec
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "generatePublic"));
        }
        
        // Both spec types are accepted. An X509 spec is first converted to RSAPublicKeySpec, so
        // the import only ever sees the modulus/exponent form.
        if (!(keySpec instanceof RSAPublicKeySpec) && !(keySpec instanceof X509EncodedKeySpec)) {
		throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "RSAPublicKeySpec or X509EncodedKeySpec", keySpec.getClass().getName()));
        }

        try {

            RSAPublicKeySpec newKeySpec = null;
            if (keySpec instanceof RSAPublicKeySpec) {
                newKeySpec = (RSAPublicKeySpec) keySpec;
            } else {
                newKeySpec = Util.convertX509ToRSAPublicKeySpec((X509EncodedKeySpec) keySpec);
            }
            // Any exception, including one from the X509 conversion, is reported as
            // InvalidKeySpecException.
            return ImportKey.importRSAPublicKey(newKeySpec);
        } catch (Exception e) {
            throw new InvalidKeySpecException(e);
        }
    }

    /**
     * This method generate a private key (BriviraRSAPrivateKey)
     * 
     * @param keySpec
     *            KeySpec of a key. Accepted KeySpec are RSAPrivateCrtKeySpec
     *            and PKCS8EncodedKeySpec
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "generatePrivate"));
        }        
        if (!(keySpec instanceof RSAPrivateCrtKeySpec) && !(keySpec instanceof PKCS8EncodedKeySpec)) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", RSAPrivateCrtKeySpec.class.getName() + " or " + 
			PKCS8EncodedKeySpec.class.getName(), keySpec.getClass().getName()));
        }
    	
        try {
            // CRT and PKCS8 specs are both passed straight to the import. Only CFM2Exception is
            // wrapped here; other runtime exceptions propagate unchanged.
            return ImportKey.importRSAPrivateKey(keySpec);
        } catch (CFM2Exception e) {
            throw new InvalidKeySpecException(e);
        }
    }

    /**
     * This method returns the KeySpec of a given key . The accepted KeySpec
     * supported are provide by the corresponding key factories. We have
     * implemented PKCS8EncodedKeySpec and X509EncodedKeySpec for RSAPrivateKey
     * and RSAPublicKey respectively
     * 
     * @param key
     *            a private key and a public key
     * @param keySpec
     *            The required key spec. BY default it is GetEncoded Format's
     *            (X509EncodedKeySpec and PKCS8EncodedKeySpec)
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        if (key == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("INVALID_KEY_NULL"));
        }

        if (keySpec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "getKeySpec"));
        }

        if (!(key instanceof BriviraKey)) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NOT_BRIVIRA_KEY", "getKeySpec"));
        }

        // Extractability is checked before the requested spec type, so a non-extractable key fails
        // even when it asks for an unsupported spec.
        if (!((BriviraKey) key).isExtractable()) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
        }

        // isAssignableFrom also matches supertypes. A request for KeySpec.class therefore takes
        // this public-key branch first, and a private key asking for KeySpec.class is rejected as
        // the wrong key type.
        if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
            if (!(key instanceof BriviraRSAPublicKey)) {
                throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraRSAPublicKey.class.getName(), key.getClass().getName()));
            }

            // The cast is sound because T is X509EncodedKeySpec or one of its supertypes.
            return (T) new X509EncodedKeySpec(key.getEncoded());
        } else if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
            if (!(key instanceof BriviraRSAPrivateKey)) {
                throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraRSAPrivateKey.class.getName(), key.getClass().getName()));
            }

            // Return an encoded key in PKCS8
            return (T) new PKCS8EncodedKeySpec(key.getEncoded());
        } else {
            throw new InvalidKeySpecException(MessageUtil.getError("UNSUPPORTED_KEY_SPEC", keySpec.getName()));
        }
    }

    /**
     * This method translate a key into a brivira accepting key
     * 
     * @param key
     *            key of any other provider apart from accepted key type by
     *            brivira
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    	// Only public or private is checked, not the algorithm. Any non-Brivira key of either kind
    	// is sent to ImportKey.
    	if (!(key instanceof PrivateKey) && !(key instanceof PublicKey)) {
            throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", "RSAPublicKey or RSAPrivateKey", key.getClass().getName()));
        }

        try {
            Key retKey = key;
            if (!(retKey instanceof BriviraKey)) {
                // Keys that are already BriviraKey instances are returned as they are; everything
                // else is imported. Import failures surface as InvalidKeyException.
                retKey = ImportKey.importKey(key,null);
            }

            return retKey;
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
    }
}
