/*
 * Generic secret key on the module, sized in bits either from the caller or from the attribute
 * value length in bytes; it has raw format only when extractable.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributes;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;

import javax.crypto.SecretKey;

@SuppressWarnings("serial")
public class BriviraGenericSecretKey extends BriviraKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    public BriviraGenericSecretKey(int keyLen, long keyHandle, String label,
            boolean isExtractable, boolean isPersistent) {
        super(keyLen, keyHandle, label, isExtractable, isPersistent,
                "GenericSecret");
        super.setSize(keyLen);
    }

    /**
     * Value size is multiplied by 8, e.g. 16 bytes give 128 bits.
     */
    public BriviraGenericSecretKey(long keyHandle, BriviraKeyAttributes keyAttrs) {
        // keySize is in bytes
        super(keyAttrs.getValueSize() * 8, keyHandle, keyAttrs.getLabel(),
                keyAttrs.isExtractable(), keyAttrs.isPersistent(),
                "GenericSecret");
    }

    /**
     * CKA_VALUE_LEN must be present as an Integer, or the cast or unboxing throws.
     */
    public BriviraGenericSecretKey(long keyHandle, CloudHsmKeyAttributesMap keyAttrs) {
      // keySize is in bytes
      super(((Integer)keyAttrs.get(CloudHsmKeyAttributes.CKA_VALUE_LEN)) * 8, keyHandle, keyAttrs, "GenericSecret");
    }
    
    /**
     * A null format marks a key whose value cannot be exported.
     */
    @Override
    public String getFormat() {
        // If it is extractable, then format will be RAW
        return isExtractable() ? "RAW" : null;
    }
}
