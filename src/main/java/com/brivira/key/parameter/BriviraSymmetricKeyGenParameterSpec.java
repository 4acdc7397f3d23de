/*
 * Adds a key size and an optional IV to the generic key spec, leaving the allowed sizes and the
 * error to throw to subclasses through the abstract methods. Every constructor first sets up the
 * label and flags in the parent, then calls setKeySize, which rejects bad sizes through
 * checkKeySize. The IV-taking constructors then copy in either a supplied IV or a random one from
 * generateIV.
 */
package com.brivira.key.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraSymmetricKeyGenParameterSpec extends BriviraKeyGenAlgorithmParameterSpec {
    private static Logger logger = LogManager.getLogger("BriviraSymmetricKeyGenParameterSpec");

    /**
     * Because setKeySize calls the overridable checkKeySize from here, subclass overrides run
     * before the subclass's own instance fields are initialised and must not depend on them.
     */
    protected BriviraSymmetricKeyGenParameterSpec(int key_size, String kLabel, boolean extractable, boolean persistent)
            throws InvalidAlgorithmParameterException {
        super(kLabel, extractable, persistent);
        setKeySize(key_size);
    }

    protected BriviraSymmetricKeyGenParameterSpec(int key_size, CloudHsmKeyAttributesMap
            userProvidedKeyAttributesMap)
            throws InvalidAlgorithmParameterException {
        super(userProvidedKeyAttributesMap);
        setKeySize(key_size);
    }

    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec(int key_size, int ivSize) throws InvalidAlgorithmParameterException {
        // Keys made this way are labelled "ck_aes_<uuid>" and are neither extractable nor
        // persistent.
        super(generateLabel(null, "aes"), false, false);
        setKeySize(key_size);
        this.setIv(generateIV(ivSize));
    }

    protected BriviraSymmetricKeyGenParameterSpec(int key_size, int ivSize, CloudHsmKeyAttributesMap
            userProvidedKeyAttributesMap)
            throws InvalidAlgorithmParameterException {
        super(userProvidedKeyAttributesMap);
        setKeySize(key_size);
        this.setIv(generateIV(ivSize));
    }

    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec(int key_size, int ivSize, byte[] iv, String kLabel,
            boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException {
        super(kLabel, extractable, persistent);
        setKeySize(key_size);
        // A supplied IV must be non-null and exactly ivSize bytes long. With ivSize 12, a 16-byte
        // IV throws InvalidAlgorithmParameterException.
        if (iv == null || (iv.length != ivSize)) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("WRONG_IV_SIZE", ivSize));
        }
        this.setIv(iv);
    }

    protected BriviraSymmetricKeyGenParameterSpec(int key_size, int ivSize, byte[] iv,
                                                 CloudHsmKeyAttributesMap userProvidedKeyAttributesMap)
            throws InvalidAlgorithmParameterException {
        super(userProvidedKeyAttributesMap);
        setKeySize(key_size);
        if (iv == null || (iv.length != ivSize)) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("WRONG_IV_SIZE", ivSize));
        }
        this.setIv(iv);
    }

    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec(int keySize, int ivSize, String kLabel, boolean extractable,
                                                 boolean persistent)
            throws InvalidAlgorithmParameterException {
        super(kLabel, extractable, persistent);
        setKeySize(keySize);
        this.setIv(generateIV(ivSize));
    }

    protected abstract int[] getSupportedKeySizes();

    protected abstract void throwKeySizeError()
         throws InvalidAlgorithmParameterException;

    protected abstract void checkKeySize(int key_size)
         throws InvalidAlgorithmParameterException;

    public int getKeySize() {
        return keySize;
    }

    /**
     * The field is written only after the check passes, so a rejected size leaves the previous
     * value in place.
     */
    public void setKeySize(int keySize) throws InvalidAlgorithmParameterException {
        checkKeySize(keySize);

        this.keySize = keySize;
    }

    @Deprecated
    public byte[] getIv() {
        // Hands back a copy so callers cannot alter the stored IV, or null when no IV was set.
        return this.iv == null ? null: this.iv.clone();
    }

    @Deprecated
    private void setIv(byte[] iv) {
        // A null IV is ignored, which keeps the field null.
        if (iv != null) {
            this.iv = new byte[iv.length];
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
        }
    }

    private int keySize;
    /**
     * Stays null for specs built without an IV.
     */
    private byte[] iv;
}
