/*
 * Implements the signature engine flow for Brivira keys. Init checks and stores the key, update
 * feeds either a byte buffer or a provider digest, and sign or verify turn the collected input
 * into an encoded hash for the subclass's sign or verify. The buffer and digest fields are the
 * shared state, and hashType picks which one init creates. Calls must go init, then updates, then
 * sign or verify; update before any init fails with an unchecked error.
 */
package com.brivira.signature;

import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.provider.BriviraProvider;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.StreamBuffer;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for signature engines. Subclasses supply the key classes, encodeHash, sign and verify. A
 * hash type of -1 buffers raw input and hashes it at sign or verify time. Any other value streams
 * input into a MessageDigest from the Brivira provider.
 */
public abstract class BriviraSignature extends SignatureSpi {
    protected static final Logger logger = LogManager.getLogger("BriviraSignature");

    protected static final int RET_SIGNATURE_VERIFICATION_FAILED = 0xef;
    protected static final int ERR_SIGNATURE_MISMATCH = 0x40;

    protected int hashType;

    /**
     * Set to false only on the digest path; buffer updates leave it as it is, and resetUpdateState
     * sets it back to true after each sign or verify.
     */
    protected boolean updateNotCalled = true;

    /**
     * Checked by setKey against the key after any import, for verify and sign mode respectively.
     */
    private Class<?> verifyKeyClass;
    private Class<?> signKeyClass;
    protected BriviraKey briviraKey;
    private StreamBuffer buffer;
    private MessageDigest digest;

    private enum Mode {
        SIGN_MODE,
        VERIFY_MODE,
    }

    protected abstract byte[] encodeHash(byte[] hash);

    protected abstract boolean verify(byte[] hashdata, byte[] sigbytes) throws SignatureException;

    protected abstract byte[] sign(byte[] hashdata) throws SignatureException;

    protected void init(int hashType) {
        this.hashType = hashType;
    }

    /**
     * The key is checked first, so a wrong key throws InvalidKeyException before any buffer or
     * digest is created.
     */
    protected void initOperation(Key key, Mode mode) throws InvalidKeyException {
        // Set key for the requested mode
        setKey(key, mode);

        // No hash type: collect raw data in a stream buffer
        if (hashType == -1) {
            // Following call will create a new stream buffer
            buffer = new StreamBuffer(getMaxInputSize());
        }
        else {
            // A fresh digest on every init likewise drops any partial input from before.
            initOperation();
        }

        // reset the state
        resetUpdateState();
    }

    /**
     * The digest must come from the Brivira provider. An unknown hash type or a missing provider
     * becomes an unchecked exception, not an InvalidKeyException.
     */
    protected void initOperation() {
        try {
            String name = Util.getMessageDigestName(hashType);
            if(name == null) {
                throw new RuntimeException(MessageUtil.getError("INVALID_MESSAGE_DIGEST_NAME"));
            }
            // Passing the provider object, not a name, means a same-named digest from another
            // provider is never used.
            digest = MessageDigest.getInstance(name, getBriviraProvider());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        initOperation(publicKey, Mode.VERIFY_MODE);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        initOperation(privateKey, Mode.SIGN_MODE);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[] {b}, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (buffer != null) {
            int max = getMaxInputSize();
            // With block size 1 the padded size is just buffered bytes plus len. For example, max
            // 100, 90 buffered and len 20 give 110, which throws before anything is appended.
            int size = buffer.getPaddedSize(len);
            if (max > 0 && size > max) {
                throw new SignatureException(MessageUtil.getError(
                        "MAX_SIZE_EXCEEDED", "Signature", max, size));
            }
            buffer.update(b, off, len);
        }
        else if (digest != null) {
            digest.update(b, off, len);
            updateNotCalled = false;
        }
        else {
            throw new RuntimeException("BUG: Both buffer and digest were null");
        }
    }

    /**
     * Subclasses override this to cap buffered input; 0 means no cap in both the update check and
     * the buffer.
     */
    protected int getMaxInputSize() {
        return 0;
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        logger.trace("Signing with {}", getClass().getName());

        // Only the provider lookup exceptions are wrapped; runtime errors from the subclass pass
        // through, and the finally block runs either way.
        try {
            return sign(generateHash());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            logger.catching(e);
            throw new SignatureException(e);
        } finally {
            resetUpdateState();
        }
    }

    @Override
    protected boolean engineVerify(byte[] bytes) throws SignatureException {
        logger.trace("Verifying with {}", getClass().getName());

        try {
            return verify(generateHash(), bytes);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new SignatureException(e);
        } finally {
            resetUpdateState();
        }
    }

    protected byte[] generateHash() throws NoSuchAlgorithmException, NoSuchProviderException {
        byte[] hashdata = null;
        if (buffer != null) {
            // getOldestBytes empties the buffer and returns null when nothing was buffered, so
            // empty input is hashed as zero bytes.
            byte[] input = buffer.getOldestBytes();
            if (input == null) {
                input = new byte[0];
            }

            hashdata = generateHash(input);
        }
        else if (digest != null) {
            // Get digest for last update
            hashdata = encodeHash(digest.digest());
        }
        else {
            throw new RuntimeException("BUG: Both buffer and digest were null");
        }

        return hashdata;
    }

    protected byte[] generateHash(byte[] input) throws NoSuchAlgorithmException, NoSuchProviderException {
        String name = Util.getMessageDigestName(hashType);
        if(name == null) {
            throw new RuntimeException(MessageUtil.getError("INVALID_MESSAGE_DIGEST_NAME"));
        }

        // The buffer path gets a new local digest on each call and never touches the digest field.
        MessageDigest digest = MessageDigest.getInstance(name, getBriviraProvider());
        return encodeHash(digest.digest(input));
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }


    /**
     * A non-Brivira key is imported first, and the class check applies to the imported key.
     */
    private void setKey(Key key, Mode mode) throws InvalidKeyException {
        if (!(key instanceof BriviraKey)) {
            key = ImportKey.implicitImportKey(key, null);
        }

        // isInstance means subclasses of the expected class are accepted too.
        Class<?> expectedKeyClass = mode == Mode.SIGN_MODE ? signKeyClass : verifyKeyClass;
        if (!expectedKeyClass.isInstance(key)) {
            throw new InvalidKeyException(MessageUtil.getError("SIGNATURE_WRONG_KEY", expectedKeyClass.getName()));
        }

        briviraKey = (BriviraKey) key;
    }

    protected BriviraKey getKey() {
        return briviraKey;
    }

    public BriviraSignature(Class<?> signKeyClass, Class<?> verifyKeyClass) {
        // -1 selects the raw-buffer path described above.
        init(-1);
        this.signKeyClass = signKeyClass;
        this.verifyKeyClass = verifyKeyClass;
    }

    public BriviraSignature(int hash, Class<?> signKeyClass, Class<?> verifyKeyClass) {
        init(hash);
        this.signKeyClass = signKeyClass;
        this.verifyKeyClass = verifyKeyClass;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns the first BriviraProvider in provider preference order.
     */
    private Provider getBriviraProvider() throws NoSuchProviderException {
        // If no installed provider matches, sign and verify wrap this NoSuchProviderException in a
        // SignatureException, while initOperation turns it into a RuntimeException.
        for (Provider provider: Security.getProviders()) {
            if (provider instanceof  BriviraProvider) {
                return provider;
            }
        }
        throw new NoSuchProviderException();
    }

    private void resetUpdateState() {
        if(!updateNotCalled && digest != null) {
            updateNotCalled = true;
        }
    }
}
