package com.brivira.key.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

/**
 * This class specifies DES specific key pair parameters
 */
public class BriviraDESKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec {
    /**
     * DES and 3DES IVs are 8 bytes, the DES block size.
     */
    private static final int IV_SIZE = 8;

    /**
     * Constructs an empty {@link BriviraDESKeyGenParameterSpec}
     * <p>
     * Defaults are: key size = 192, non-extractable:false, persistent:false
     *
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraDESKeyGenParameterSpec() throws InvalidAlgorithmParameterException {
        // 192 bits is three 64-bit DES keys including parity bits; 168 counts only the effective
        // key bits.
        super(192, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "3DES"), false, false);
    }

    /**
     * Constructs an empty {@link BriviraDESKeyGenParameterSpec} with attributes defined in CloudHSM SDK
     * <p>
     * Defaults are: key size = 192,
     * defaults define by map should be defined by user
     *
     * @param cloudHsmKeyAttributesMap CloudHSM SDK attributes, defines are CloudHSM SDK level
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraDESKeyGenParameterSpec(CloudHsmKeyAttributesMap cloudHsmKeyAttributesMap) throws InvalidAlgorithmParameterException {
        super(192, cloudHsmKeyAttributesMap);
    }

    /**
     * Constructs a {@link BriviraDESKeyGenParameterSpec} initialized
     * with the given key size
     * <p>
     * Defaults are: non-extractable:false, persistent:false
     *
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraDESKeyGenParameterSpec(int keySize) throws InvalidAlgorithmParameterException {
        super(keySize, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "3DES"), false, false);
    }

    /**
     * Constructs a {@link BriviraDESKeyGenParameterSpec} initialized
     * with the given key size and attributes defined in CloudHSM SDK
     * <p>
     * Defaults define by map should be defined by user
     *
     * @param keySize                  key size
     * @param cloudHsmKeyAttributesMap CloudHSM SDK attributes, defines are CloudHSM SDK level
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraDESKeyGenParameterSpec(int keySize, CloudHsmKeyAttributesMap cloudHsmKeyAttributesMap) throws InvalidAlgorithmParameterException {
        super(keySize, cloudHsmKeyAttributesMap);
    }

    /**
     * Constructs a {@link BriviraDESKeyGenParameterSpec} initialized
     * with the given key size and IV
     *
     * @param keySize key size
     * @param iv      IV used in wrapping/unwrapping
     * @throws InvalidAlgorithmParameterException
     * @deprecated use constructor with attributes from CloudHSM SDK
     */
    @Deprecated
    public BriviraDESKeyGenParameterSpec(int keySize, byte[] iv, String label, boolean persistent, boolean nextractable)
            throws InvalidAlgorithmParameterException {
        super(keySize, IV_SIZE, iv, label, persistent, nextractable);
        // The IV length is checked again after the superclass constructor; a null IV throws
        // NullPointerException here.
        if (iv.length != IV_SIZE) {
            throw new InvalidAlgorithmParameterException(
                    MessageUtil.getError("WRONG_IV_SIZE", IV_SIZE));
        }
    }

    /**
     * Constructs a {@link BriviraDESKeyGenParameterSpec} initialized
     * with the given key size and IV and attributes defined in CloudHSM SDK
     *
     * @param keySize                  key size
     * @param iv                       IV used in wrapping/unwrapping
     * @param cloudHsmKeyAttributesMap CloudHSM  SDK attributes, defines are CloudHSM SDK level
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraDESKeyGenParameterSpec(int keySize, byte[] iv, CloudHsmKeyAttributesMap cloudHsmKeyAttributesMap) throws InvalidAlgorithmParameterException {
        super(keySize, IV_SIZE, iv, cloudHsmKeyAttributesMap);
        if (iv.length != IV_SIZE) {
            throw new InvalidAlgorithmParameterException(
                    MessageUtil.getError("WRONG_IV_SIZE", IV_SIZE));
        }
    }

    /**
     * Constructs a {@link BriviraDESKeyGenParameterSpec} initialized
     * with the given key size and label
     *
     * @throws InvalidAlgorithmParameterException
     */
    public BriviraDESKeyGenParameterSpec(int keySize, String label, boolean persistent, boolean nextractable)
            throws InvalidAlgorithmParameterException {
        // This overload passes the IV size without an IV.
        super(keySize, IV_SIZE, label, persistent, nextractable);
    }

    /**
     * Must stay sorted ascending for the binary search in checkKeySize.
     */
    private final static int[] SUPPORTED_KEY_SIZES = new int[]{168, 192};

    @Override
    protected int[] getSupportedKeySizes() {
        return SUPPORTED_KEY_SIZES.clone();
    }

    @Override
    protected void throwKeySizeError() throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError(
                "DES_WRONG_KEY_SIZE"));
    }

    @Override
    protected void checkKeySize(int keySize) throws InvalidAlgorithmParameterException {
        if (Arrays.binarySearch(getSupportedKeySizes(), keySize) < 0)
            throwKeySizeError();
    }
}
