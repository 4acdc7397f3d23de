/*
 * Converts between EC key specs and Brivira EC keys. Public specs, or X.509 encodings turned into
 * an ECPublicKeySpec by Util, are checked against the supported curves and imported through
 * ImportKey. An ECPrivateKeySpec is rewritten as a DER PKCS#8 encoding, so both private forms
 * share one import call. Exports return the key's own encoding in an X509EncodedKeySpec or
 * PKCS8EncodedKeySpec, and translation imports other EC keys while returning Brivira keys
 * unchanged.
 */
package com.brivira.key.factory;

import com.brivira.asn1.Encoder;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraECGenParameterSpec;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EC key factory. It imports public keys from ECPublicKeySpec or X.509 and private keys from
 * ECPrivateKeySpec or PKCS#8. Only extractable Brivira keys are exported, and only in encoded form.
 */
public final class BriviraECKeyFactory extends KeyFactorySpi {

    private static final Logger logger = LogManager.getLogger("BriviraECKeyFactory");

    public BriviraECKeyFactory() {
        super();
    }

    /**
     * Generates a public key object from the provided key specification (key material). The
     * keyspec must be an instance of ECPublicKeySpec or X509EncodedKeySpec.
     *
     * @param keySpec Public key specification object
     * @return the imported public key
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {

        // These checks sit outside the try, so their exceptions reach the caller without extra
        // wrapping.
        if (keySpec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC",
                    "generatePublic"));
        } else if (!(keySpec instanceof ECPublicKeySpec)
                && !(keySpec instanceof X509EncodedKeySpec)) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC",
                            "ECPublicKeySpec or X509EncodedKeySpec", keySpec.getClass().getName()));
        }
        // Every failure inside is wrapped again in InvalidKeySpecException, including the
        // unsupported-curve one thrown below, which then arrives as the cause.
        try {
            PublicKey publicKey = null;
            ECPublicKeySpec ecPublicKeySpec = null;

            if (keySpec instanceof ECPublicKeySpec) {
                ecPublicKeySpec = (ECPublicKeySpec) keySpec;
            } else {
                ecPublicKeySpec = Util.convertX509ToECPublicKeySpec((X509EncodedKeySpec) keySpec);
            }

            // Curves without Brivira domain parameters are rejected before any import.
            if (!BriviraECKeyDomainParameters.isSpecSupported(ecPublicKeySpec.getParams())) {
                throw new InvalidKeySpecException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
            }

            publicKey = ImportKey.importECPublicKey(ecPublicKeySpec);

            return publicKey;
        } catch (Exception oops) {
            throw new InvalidKeySpecException(oops);
        }
    }

    /**
     * Generates a private key object from the specified key material. The Key spec must be an
     * instance of either ECPrivateKeySpec or PKCS8EncodedKeySpec.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec privSpec)
            throws InvalidKeySpecException {
        // These checks sit outside the try, so their exceptions are thrown directly.
        if (privSpec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC",
                    "generatePrivate"));
        } else if (!(privSpec instanceof ECPrivateKeySpec)
                && !(privSpec instanceof PKCS8EncodedKeySpec)) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_WRONG_SPEC",
                            ECPrivateKeySpec.class.getName() + " or "
                                    + PKCS8EncodedKeySpec.class.getName(),
                            privSpec.getClass().getName()));
        }

        try {
            PrivateKey ecPrivateKey = null;
            PKCS8EncodedKeySpec pkcsKeySpec = null;

            if (privSpec instanceof ECPrivateKeySpec) {
                ECPrivateKeySpec ecPrivateKeySpec = (ECPrivateKeySpec) privSpec;
                // The curve is checked before encoding, because the curve OID is taken from these
                // parameters.
                if (!BriviraECKeyDomainParameters.isSpecSupported(ecPrivateKeySpec.getParams())) {
                    throw new InvalidKeySpecException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
                }
                // The structure built is SEQUENCE { INTEGER 0, SEQUENCE { ecPublicKey OID, curve
                // OID }, OCTET STRING wrapping SEQUENCE { INTEGER 1, OCTET STRING scalar } }: an
                // outer version 0, an algorithm identifier naming the curve, and an inner EC
                // private key of version 1 that holds only the raw bytes of S.
                byte[] privateKeyIntegerBytes = Encoder.encodeBigInteger(new BigInteger("0"));
                byte[] alg =
                        Encoder.encodeSequence(
                                Encoder.encodeOid(Util.getEcPublicKeyOid()),
                                Encoder.encodeOid(BriviraECGenParameterSpec
                                        .getCurveOIdFromSpec(ecPrivateKeySpec.getParams())));
                byte[] octetString =
                        Encoder.encodeSequence(
                                Encoder.encodeBigInteger(new BigInteger("1")),
                                Encoder.encodeOctectString(SizeUtil.bigIntToRawBytes(ecPrivateKeySpec
                                        .getS())));
                byte[] octetDER = Encoder.encodeOctectString(octetString);
                byte[] pkcs8 = Encoder.encodeSequence(privateKeyIntegerBytes, alg, octetDER);
                if (pkcs8 == null) {
                    throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_INVALID_SPEC"));
                }

                pkcsKeySpec = new PKCS8EncodedKeySpec(pkcs8);
            } else {
                // PKCS#8 input goes to the import unchanged, with no curve check in this method.
                pkcsKeySpec = (PKCS8EncodedKeySpec) privSpec;
            }

            ecPrivateKey = ImportKey.importECPrivateKey(pkcsKeySpec);

            return ecPrivateKey;
        } catch (Throwable oops) {
            throw new InvalidKeySpecException(oops);
        }
    }

    /**
     * The key must be non-null, a BriviraKey and extractable before the requested spec is
     * considered. The X.509 branch is tried first, so a request for KeySpec or EncodedKeySpec,
     * which both specs satisfy, selects X.509. A private key asked for as KeySpec.class is
     * therefore rejected as the wrong key type.
     */
    @SuppressWarnings("unlikely-arg-type")
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
            throws InvalidKeySpecException {
        EncodedKeySpec encodedKeySpec = null;

        if (key == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("INVALID_KEY_NULL"));
        } else if (keySpec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC",
                    "getKeySpec"));
        } else if (!(key instanceof BriviraKey)) {
            throw new InvalidKeySpecException(
                    MessageUtil.getError("KEY_FACTORY_NOT_BRIVIRA_KEY", "getKeySpec"));
        } else if (!((BriviraKey) key).isExtractable()) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
        } else {
            if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                if (!(key instanceof BriviraECPublicKey)) {
                    throw new InvalidKeySpecException(MessageUtil.getError(
                            "KEY_FACTORY_WRONG_KEY_TYPE", BriviraECPublicKey.class.getName(),
                            key.getClass().getName()));
                } else {
                    encodedKeySpec = new X509EncodedKeySpec(key.getEncoded());
                }
            } else if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                if (!(key instanceof BriviraECPrivateKey)) {
                    throw new InvalidKeySpecException(MessageUtil.getError(
                            "KEY_FACTORY_WRONG_KEY_TYPE", BriviraECPrivateKey.class.getName(),
                            key.getClass().getName()));
                } else {
                    encodedKeySpec = new PKCS8EncodedKeySpec(key.getEncoded());
                }
            } else {
                throw new InvalidKeySpecException(
                        MessageUtil.getError("UNSUPPORTED_KEY_SPEC", keySpec.getName()));
            }

        }
        // Each branch builds a spec that the requested class is assignable from, so this cast
        // succeeds whenever it is reached.
        return keySpec.cast(encodedKeySpec);
    }

    /**
     * Accepts only ECPrivateKey or ECPublicKey, and any failure from the import is rethrown as
     * InvalidKeyException.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {

        Key translatedKey = null;

        if (!((key instanceof ECPrivateKey) || (key instanceof ECPublicKey))) {
            throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE",
                    "ECPublicKey or ECPrivateKey", key.getClass().getName()));
        }

        try {
            // Keys that are already Brivira keys are returned unchanged. Any other EC key is
            // imported with no extra parameters.
            translatedKey = (key instanceof BriviraKey) ? key : ImportKey.importKey(key, null);
        } catch (Exception oops) {
            throw new InvalidKeyException(oops);
        }

        return translatedKey;
    }

}
