package com.brivira.crypto.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.amazonaws.cloudhsm.SupportsCloudHsmKeyAttributes;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The BriviraUnwrapParameterSpec contains an Initialization Vector (IV) and
 * optional attributes for use with unwrapping keys.
 * 
 * <p>The attributes can be any of the following:
 * <table>
 * <tr>
 * <td><code>CKA_LABEL</code></td>
 * <td>String</td>
 * </tr>
 * <tr>
 * <td><code>CKA_EXTRACTABLE</code></td>
 * <td>boolean</td>
 * </tr>
 * <tr>
 * <td><code>CKA_TOKEN</code></td>
 * <td>boolean</td>
 * </tr>
 * </table>
 *
 */
@SuppressWarnings("serial")
public class BriviraUnwrapParameterSpec implements AlgorithmParameterSpec, SupportsCloudHsmKeyAttributes {
    /**
     * Private copy of the caller's IV; null is allowed and kept as null.
     */
    private byte[] iv;
    /**
     * Tag length in bits; 0 when a constructor without tLen is used.
     */
    private int tagLen;

    /**
     * Constructs a BriviraUnwrapParameterSpec object from a byte[] and a string.
     * 
     * @param iv
     *            IV to use for unwrapping.
     * @param keyLabel
     *            {@code CKA_LABEL} attribute for the key.
     * @param isExtractable
     *            {@code CKA_EXTRACTABLE} attribute for the key.
     * @param isPersistent
     *            {@code CKA_TOKEN} attribute for the key.
     */
    public BriviraUnwrapParameterSpec(byte[] iv, String keyLabel, boolean isExtractable, boolean isPersistent) {
        // Uses tag length 0.
        this(iv, keyLabel, isExtractable, isPersistent, 0);
    }

    /**
     * Constructs a BriviraUnwrapParameterSpec object from a byte[], a string and a tag length.
     * 
     * @param iv
     *            IV to use for unwrapping.
     * @param keyLabel
     *            {@code CKA_LABEL} attribute for the key.
     * @param isExtractable
     *            {@code CKA_EXTRACTABLE} attribute for the key.
     * @param isPersistent
     *            {@code CKA_TOKEN} attribute for the key.
     * @param tLen
     *            Length of Authentication tag, in bits.
     */
    public BriviraUnwrapParameterSpec(byte[] iv, String keyLabel, boolean isExtractable, boolean isPersistent, int tLen) {
      // Builds the map from just these three attributes, so the unwrap permissive profile defaults
      // are not applied on this path.
      init(iv, new CloudHsmKeyAttributesMap.Builder().withLabel(keyLabel).withExtractable(isExtractable)
            .withToken(isPersistent).build(), tLen);
    }

    /**
     * Constructs a BriviraUnwrapParameterSpec object from a byte[] and a CloudHsmKeyAttributesMap.
     * 
     * @param iv
     *            IV to use for unwrapping.
     * @param keyAttrs
     *            Attributes for the key as a CloudHsmKeyAttributesMap. Defaults from the
     *            unwrap key permissive profile are used for any attributes not specified
     *            in the CloudHsmKeyAttributesMap.
     */
    public BriviraUnwrapParameterSpec(byte[] iv, CloudHsmKeyAttributesMap keyAttrs) {
      // Uses tag length 0.
      this(iv, keyAttrs, 0);
    }

    /**
     * Constructs a BriviraUnwrapParameterSpec object from a byte[], a CloudHsmKeyAttributesMap
     * and a tag length.
     * 
     * @param iv
     *            IV to use for unwrapping.
     * @param keyAttrs
     *            Attributes for the key as a CloudHsmKeyAttributesMap. Defaults from the
     *            unwrap key permissive profile are used for any attributes not specified
     *            in the CloudHsmKeyAttributesMap.
     * @param tLen
     *            Length of Authentication tag, in bits.
     */
    public BriviraUnwrapParameterSpec(byte[] iv, CloudHsmKeyAttributesMap keyAttrs, int tLen) {
       // Profile defaults are loaded first and the caller's map is put over them, so caller values
       // win. Reversing the order would let the defaults overwrite them.
       init(iv, new CloudHsmKeyAttributesMap(CloudHsmKeyAttributePermissiveProfile.UNWRAP_KEY), tLen);
       
       keyAttributesMap.putAll(keyAttrs);
    }
    
    /**
     * Shared by the constructors: copies the IV, merges the attributes, and stores the tag length.
     * A null attribute map is skipped.
     */
    private void init(byte[] iv, CloudHsmKeyAttributesMap keyAttrs, int tLen) {
      if (iv != null) {
          // Cloned so later changes to the caller's array do not alter this spec.
          this.iv = iv.clone();
      } else {
          this.iv = null;
      }

      if (null != keyAttrs) {
        
        keyAttributesMap.putAll(keyAttrs);
      }

      this.tagLen = tLen;
    }

    /**
     * Returns the specification's IV.
     *
     * @return the byte[] that was supplied to this
     *            spec.
     */
    public byte[] getIV() {
        if (null != iv) {
            // Returns a copy so callers cannot change the stored IV.
            return iv.clone();
        }
        return null;
    }

    /**
     * Returns the CKA_LABEL key attribute value.
     * 
     * @return the CKA_LABEL key attribute value.
     */
    public String getLabel() {
      return keyAttributesMap.getLabel();
    }

    /**
     * Returns the CKA_EXTRACTABLE key attribute value.
     * 
     * @return the CKA_EXTRACTABLE key attribute value.
     */
    public boolean isExtractable() {
        return keyAttributesMap.isExtractable();
    }

    /**
     * Returns the CKA_TOKEN key attribute value.
     * 
     * @return the CKA_TOKEN key attribute value.
     */
    public boolean isPersistant() {
      // Reports the CKA_TOKEN attribute.
      return keyAttributesMap.isToken();
    }
    
    /**
     * Returns the length of Authentication tag in bits.
     * 
     * @return Length of tag to be added to ciphertext.
     * 
     */
    public int getTLen() {
    		return this.tagLen;
    }
    
    /**
     * Instance field initializers run before any constructor body, so the map already exists when
     * init fills it, even though it is declared below the constructors.
     */
    private final CloudHsmKeyAttributesMap keyAttributesMap = new CloudHsmKeyAttributesMap();
    
    /* (non-Javadoc)
     * @see com.amazonaws.cloudhsm.SupportsCloudHsmKeyAttributes#getCloudHsmKeyAttributesMap()
     */
    @Override
    public CloudHsmKeyAttributesMap getCloudHsmKeyAttributesMap() {
      // Returns the live map, not a copy; changes made through it alter this spec.
      return keyAttributesMap;
    }
}
