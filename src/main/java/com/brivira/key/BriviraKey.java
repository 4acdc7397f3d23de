package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.amazonaws.cloudhsm.SupportsCloudHsmKeyAttributes;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for keys held by handle. Label, extractable and token flags live in the attribute map, not
 * in separate fields.
 */
@SuppressWarnings("serial")
public abstract class BriviraKey implements Key, SupportsCloudHsmKeyAttributes {

    private static final Logger logger = LogManager.getLogger("BriviraKey");

    private byte[] keyBytes;

    @Deprecated
    public static final int KEY_TYPE_RSA = 0;

    @Deprecated
    public static final int KEY_TYPE_ECDSA = 3;
    @Deprecated
    public static final int KEY_TYPE_EC = KEY_TYPE_ECDSA;
    @Deprecated
    public static final int KEY_TYPE_GENERIC_SECRET = 16;
    @Deprecated
    public static final int KEY_TYPE_DES3 = 21;
    @Deprecated
    public static final int KEY_TYPE_AES = 31;

    private static final long serialVersionUID = 1L;

    /**
     * The unique handle for this key on crypto module.
     */
    private long handle;
    
    private String algorithm;
    
    private int bitlength;
    
    protected BriviraKey(int keySize, long keyHandle, String keyLabel,
            boolean isExtractable, boolean isPersistent, String algorithm) {
      // The map built here has only label, extractable and token set.
      this(keySize, keyHandle, new CloudHsmKeyAttributesMap.Builder().withLabel(keyLabel).withExtractable(isExtractable)
          .withToken(isPersistent).build(), algorithm);
    }
    
    protected BriviraKey(int keySize, long keyHandle, CloudHsmKeyAttributesMap keyAttrs, String algorithm) {
        this.handle = keyHandle;
        // The map is empty at this point, since field initializers run before this constructor
        // body.
        keyAttributesMap.putAll(keyAttrs);
        this.algorithm = algorithm;
        this.bitlength = keySize;
    }

    @Override
    public String getAlgorithm() {
       return this.algorithm;
    }

    /**
     * getHandle returns the unique handle for this key.
     */
    public long getHandle() {
        return this.handle;
    }

    public String getLabel() {
      return keyAttributesMap.getLabel();
    }

    public boolean isExtractable() {
        return keyAttributesMap.isExtractable();
    }

    public boolean isPersistent() {
        return keyAttributesMap.isToken();
    }

    /**
     * getEncoded returns the byte array representation of the key value. If the
     * key is extractable, it can be exported from the Brivira Library. If it is
     * non-extractable, null is returned. The format of the encoded key varies
     * depending upon implementation
     */

    @Override
    public byte[] getEncoded() {
        // A non-extractable key returns null without an export. Export errors are logged and also
        // give null.
        byte[] extracted = null;
        if (isExtractable()) {
            try {
                extracted = Util.exportKey(this);
                // The clone is taken before the finally block zeroes the exported array, so only
                // the caller's copy keeps the key bytes.
                return extracted == null ? null : extracted.clone();
            } catch (CFM2Exception e) {
                logger.catching(e);
            } catch (BadPaddingException e) {
                logger.catching(e);
            } finally {
                if (extracted != null) {
                    Arrays.fill(extracted, (byte) 0);
                    extracted = null;
                }
            }
        }
        return null;
    }

    /**
     * Only sets CKA_TOKEN in the attribute map held here.
     */
    public void setPersistent() {
      keyAttributesMap.setToken(true);
    }

    public int getSize() {
      return this.bitlength;
    }

    public void setSize(int bitlength) {
      this.bitlength = bitlength;
    }

    /**
     * equals returns true if obj is of the same class as this object and
     * both have the same encoded value.
     */
    @Override
    public boolean equals(Object obj) {
        // Each call exports both keys. A key that cannot be exported equals only a key with the
        // same handle.
        if (obj == null || getClass().equals(obj.getClass()) == false) {
            return false;
        }
        BriviraKey another = (BriviraKey) obj;
        byte[] encoded = this.getEncoded();
        return encoded == null ? this.handle == another.handle : Arrays.equals(encoded, another.getEncoded());
    }

    /**
     * Hashes what equals compares: the encoded value, or for a key that cannot be exported the
     * handle truncated to int.
     */
    @Override
    public int hashCode() {
        byte[] encoded = getEncoded();
        return encoded == null ? (int) this.handle : Arrays.hashCode(encoded);
    }

    /**
     * Always throws, including for every subclass that does not override it.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Trying to clone using any of the subclasses will throw a
        // CloneNotSupportedException
        throw new CloneNotSupportedException();
    }
    
    private final CloudHsmKeyAttributesMap keyAttributesMap = new CloudHsmKeyAttributesMap();
    
    /*
     * (non-Javadoc)
     * 
     * @see com.amazonaws.cloudhsm.SupportsCloudHsmKeyAttributes#getCloudHsmKeyAttributesMap()
     */
    @Override
    public CloudHsmKeyAttributesMap getCloudHsmKeyAttributesMap() {
      // Returns the live map; changes made through it, as setPersistent makes, alter this key.
      return keyAttributesMap;
    }

}
