/*
 * Triple-DES secret key on the module whose size is always recorded as 192 bits, whatever the
 * attributes hold.
 */
package com.brivira.key;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;

import javax.crypto.SecretKey;

@SuppressWarnings("serial")
public class BriviraDES3Key extends BriviraKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    /**
     * Every constructor fixes 192 bits; only this one also calls setSize, which stores the same
     * value.
     */
    public BriviraDES3Key(long keyHandle, String label, boolean isExtractable, boolean isPersistent) {
        super(192, keyHandle, label, isExtractable, isPersistent, "DESede");
        setSize(192);
    }

    public BriviraDES3Key(long keyHandle, BriviraKeyAttributes keyAttrs) {
        super(192, keyHandle, keyAttrs.getLabel(), keyAttrs.isExtractable(), keyAttrs.isPersistent(), "DESede");
    }
    
    public BriviraDES3Key(long keyHandle, CloudHsmKeyAttributesMap keyAttrs) {
      super(192, keyHandle, keyAttrs, "DESede");
    }

    /**
     * Null when not extractable, matching BriviraKey.getEncoded, which exports nothing for such
     * keys.
     */
    @Override
    public String getFormat() {
        // If it is extractable, then format will be RAW
        return isExtractable() ? "RAW" : null;
    }
}
