/*
 * Performs two-party ECDH with a private key referred to by its handle. engineInit stores or
 * imports the private key. engineDoPhase checks that the peer public key is on the same curve and
 * runs the agreement at once. Each engineGenerateSecret overload then returns the stored result.
 * Before the agreement, the peer point's coordinates are fixed to the curve's prime byte length;
 * the secret is kept as a BigInteger until a generate call sizes it back to that length. Calls
 * must go init, doPhase, generate, and reset only assigns a new log id, so the keys and result
 * stay set between calls.
 */
package com.brivira.key.agreement;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ECDH key agreement between a BriviraECPrivateKey and an ECPublicKey. It supports two parties
 * only: one init, one doPhase with lastPhase true, then generateSecret.
 */
public class BriviraKeyAgreement extends KeyAgreementSpi {

    /**
     * One logger is shared by all instances; getAgreement writes to it with the instance's logId.
     */
    private static final Logger logger = LogManager.getLogger("BriviraKeyAgreement");

    // log id used to trace log
    private int logId;

    /**
     * Shared secret from the last agreement, held as a non-negative integer; only getAgreement
     * writes it and engineGenerateSecret reads it.
     */
    private BigInteger result;
    /**
     * Set by init; doPhase refuses to run while it is null, and its curve id, prime length and
     * handle drive the agreement.
     */
    private BriviraECPrivateKey privateKey;
    /**
     * Peer key stored by the latest doPhase and read by getAgreement.
     */
    private ECPublicKey publicKey;

    public BriviraKeyAgreement() {
    }

    /**
     * Requires init first and lastPhase true, because only two parties are supported, and returns
     * null because no intermediate key exists. The curves are compared with EllipticCurve.equals,
     * which compares field, a and b, so keys on different curves are rejected before any agreement
     * is run.
     */
    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase)
            throws InvalidKeyException, IllegalStateException {
        if (privateKey == null) {
            throw new IllegalStateException(MessageUtil.getError("ECDH_NOT_INITIALIZED"));
        }
        if (!lastPhase) {
            throw new IllegalStateException(MessageUtil.getError("ECDH_NEED_TWO_PARTIES"));
        }
        if (!(key instanceof ECPublicKey)) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_KEY_NOT_PUBLIC"));
        }
        publicKey = (ECPublicKey) key;

        // Check if Public Key and Private key are compatible.
        ECParameterSpec publicKeyParams = publicKey.getParams();
        if (publicKeyParams == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PUBLIC_KEY_NO_SPEC"));
        }
        ECParameterSpec privateKeyParams = privateKey.getParams();
        if (privateKeyParams == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PRIVATE_KEY_NO_SPEC"));
        }
        EllipticCurve publicCurve = publicKeyParams.getCurve();
        if (publicCurve == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PUBLIC_KEY_NO_CURVE"));
        }
        EllipticCurve privateCurve = privateKeyParams.getCurve();
        if (privateCurve == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PRIVATE_KEY_NO_CURVE"));
        }

        if (!publicCurve.equals(privateCurve)) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_CURVE_MISMATCH"));
        }

        // The agreement runs here, not in engineGenerateSecret, so a failure surfaces from doPhase
        // as a RuntimeException wrapping the CFM2Exception.
        getAgreement();

        return null;
    }

    private void getAgreement() {
        // engineDoPhase assigns publicKey before calling here, so this branch only logs and leaves
        // result as it was.
        if (publicKey == null) {
            logger.error("LogId {} publicKey is not initialized", getLogId());
            return;
        }

        int ecCurve;
        BriviraECKeyDomainParameters keyDomainParams;

        // CFM2Exception is checked, so it is rethrown unchecked because this method declares no
        // exceptions.
        try {
            ecCurve = privateKey.getCurveCId();
            keyDomainParams = Util.getECKeyDomainParameters(ecCurve);
        } catch (CFM2Exception cfme) {
            throw new RuntimeException(cfme);
        }

        // Every buffer, including the secret output, has the prime's byte length, for example 32
        // for a 256-bit prime.
        int primeBytes = privateKey.getCurvePrimeBytes();
        byte[] secretBytes = new byte[primeBytes];
        byte[] wrappedPrivKey = new byte[primeBytes];
        byte[] pubKeyXBytes = new byte[primeBytes];
        byte[] pubKeyYBytes = new byte[primeBytes];

        ECPoint point = publicKey.getW();
        // BigInteger.toByteArray can add a leading zero sign byte or be shorter than the field, so
        // each coordinate is right-aligned into primeBytes bytes. With primeBytes 32, an X whose
        // top bit is set gives 33 bytes and its first byte is dropped, while a 31-byte X is copied
        // to offset 1 behind a zero.
        if (primeBytes < point.getAffineX().toByteArray().length) {
            System.arraycopy(
                    point.getAffineX().toByteArray(),
                    point.getAffineX().toByteArray().length - primeBytes, pubKeyXBytes, 0,
                    primeBytes);
        } else {
            System.arraycopy(point.getAffineX().toByteArray(), 0, pubKeyXBytes, primeBytes
                    - point.getAffineX().toByteArray().length, point.getAffineX().toByteArray().length);
        }
        // The Y coordinate gets the same right-alignment as X.
        if (primeBytes < point.getAffineY().toByteArray().length) {
            System.arraycopy(
                    point.getAffineY().toByteArray(),
                    point.getAffineY().toByteArray().length - primeBytes, pubKeyYBytes, 0,
                    primeBytes);
        } else {
            System.arraycopy(point.getAffineY().toByteArray(), 0, pubKeyYBytes, primeBytes
                    - point.getAffineY().toByteArray().length, point.getAffineY().toByteArray().length);
        }

        try {
            // Passes the curve id, the prime P as raw bytes, the aligned peer point and the
            // private key handle; secretBytes is filled as output.
            Cryptography.ecdhAgreement(privateKey.getCurveCId(),
                    SizeUtil.bigIntToRawBytes(keyDomainParams.getP()), pubKeyXBytes, pubKeyYBytes,
                    privateKey.getHandle(), secretBytes, wrappedPrivKey);
        } catch (CFM2Exception cfme) {
            throw new RuntimeException(cfme);
        }

        // Convert to Big Int
        result = new BigInteger(1, secretBytes);
    }

    /**
     * The other two overloads build on this one. The result is converted to bytes and handed to
     * SizeUtil.exactBytes with the prime byte length. Whether conversion succeeds or fails, reset
     * in finally draws a new log id; result itself is not cleared.
     */
    @Override
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        byte[] key;
        try {
            key = SizeUtil.bigIntToRawBytes(result);
            key = SizeUtil.exactBytes(key, privateKey.getCurvePrimeBytes());
        } finally {
            reset();
        }
        return key;
    }

    /**
     * Picks a key length from the name, ignoring case: AES 32, DESede 24, DES 8, and
     * TlsPremasterSecret the whole secret. A longer secret keeps its leading bytes and a shorter
     * one is returned as it is. For example, a 48-byte secret gives an AES key of bytes 0 to 31.
     * An unknown name throws only after the secret has been produced and reset called.
     */
    @Override
    protected SecretKey engineGenerateSecret(String algorithm)
            throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        byte[] key = engineGenerateSecret();
        int length;
        if (algorithm.equalsIgnoreCase("AES")) {
            length = 32;
        } else if (algorithm.equalsIgnoreCase("DESede")) {
            length = 24;
        } else if (algorithm.equalsIgnoreCase("DES")) {
            length = 8;
        } else if (algorithm.equalsIgnoreCase("TlsPremasterSecret")) {
            length = key.length;
        } else {
            throw new NoSuchAlgorithmException(MessageUtil.getError("ECDH_INVALID_ALGORITHM", algorithm));
        }
        if (key.length > length) {
            byte[] newKey = new byte[length];
            System.arraycopy(key, 0, newKey, 0, length);
            key = newKey;
        }
        reset();
        return new SecretKeySpec(key, algorithm);
    }

    /**
     * Copies the secret into sharedSecret at offset and returns its length. With a 32-byte secret,
     * a 40-byte buffer at offset 10 leaves 30 bytes, so ShortBufferException is thrown and nothing
     * is written.
     */
    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
            throws IllegalStateException, ShortBufferException {
        byte[] key = engineGenerateSecret();

        if (sharedSecret.length - offset < key.length) {
            throw new ShortBufferException(
                    MessageUtil.getError("ECDH_BUFFER_TOO_SMALL", key.length));
        }
        System.arraycopy(key, 0, sharedSecret, offset, key.length);
        reset();
        return key.length;
    }

    /**
     * Only gives the instance a new log id from CryptoId; privateKey, publicKey and result stay as
     * they are.
     */
    protected void reset() {
        setLogId(CryptoId.getId());
    }

    /**
     * Other ECPrivateKey types are imported via implicitImportKey, and the result is used as a
     * BriviraECPrivateKey.
     */
    protected void init(Key key) throws InvalidKeyException {
        // reset runs first, so the log id is fresh for this key.
        reset();
        if (key instanceof BriviraECPrivateKey) {
            privateKey = (BriviraECPrivateKey) key;
        } else if (key instanceof ECPrivateKey) {
            // The cast throws ClassCastException if the import returns anything other than a
            // BriviraECPrivateKey.
            privateKey = (BriviraECPrivateKey) ImportKey.implicitImportKey(key, null);
        } else {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_KEY_NOT_PRIVATE"));
        }
    }

    /**
     * The SecureRandom is not used.
     */
    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        init(key);
    }

    /**
     * Only a null parameter spec is accepted, and random is ignored as in the other overload.
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException(
                    MessageUtil.getError("PARAM_SPEC_NOT_SUPPORTED"));
        }
        init(key);
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    /**
     * Cloning is refused, so a KeyAgreement using this engine cannot be cloned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
