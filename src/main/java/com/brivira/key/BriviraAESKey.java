/*
 * AES secret key held on the module by handle, with its size in bits and its attributes kept by
 * BriviraKey; it offers raw encoding only when extractable.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributes;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;

import javax.crypto.SecretKey;

@SuppressWarnings("serial")
public class BriviraAESKey extends BriviraKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    /**
     * keyLen is stored as bits by the base constructor; setSize writes the same value again.
     */
    public BriviraAESKey(int keyLen, long keyHandle, String label, boolean isExtractable, boolean isPersistent) {
        super(keyLen, keyHandle, label, isExtractable, isPersistent, "AES");
        setSize(keyLen);
    }

    public BriviraAESKey(int keySize, long keyHandle, CloudHsmKeyAttributesMap keyAttrsMap) {
      super(keySize, keyHandle, keyAttrsMap, "AES");
      setSize(keySize);
    }

    /**
     * Value size times 8, e.g. 32 bytes give 256 bits.
     */
    public BriviraAESKey(long keyHandle, BriviraKeyAttributes keyAttrs) {
        // keySize is in bytes
        super(keyAttrs.getValueSize()* 8, keyHandle, keyAttrs.getLabel(), keyAttrs.isExtractable(),
                keyAttrs.isPersistent(), "AES");
    }
    
    /**
     * The map must hold CKA_VALUE_LEN as an Integer, otherwise the cast or unboxing throws.
     */
    public BriviraAESKey(long keyHandle, CloudHsmKeyAttributesMap keyAttrs) {
      // keySize is in bytes
      super(((Integer)keyAttrs.get(CloudHsmKeyAttributes.CKA_VALUE_LEN)) * 8, keyHandle, keyAttrs, "AES");
    }


    @Override
    public String getFormat() {
        // If it is extractable, then format will be RAW
        return isExtractable() ? "RAW" : null;
    }

}
