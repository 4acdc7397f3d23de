/*
 * Holds the label, extractable and persistent (token) attributes for a key to be generated in
 * CloudHSM, stored in one CloudHsmKeyAttributesMap that every getter and setter reads or writes.
 * Constructors either take explicit values, which are used as given, or a user attribute map. The
 * public map constructor sets usePermissiveDefaults, so getCloudHsmKeyAttributesMap later lays
 * those values over the library's GENERATE_KEY permissive profile. Every constructor checks that a
 * label is present when the spec is built.
 */
package com.brivira.key.parameter;

import com.amazonaws.cloudhsm.CloudHsmKeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.CloudHsmKeyAttributesMap;
import com.amazonaws.cloudhsm.SupportsCloudHsmKeyAttributes;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

public class BriviraKeyGenAlgorithmParameterSpec
        implements AlgorithmParameterSpec, SupportsCloudHsmKeyAttributes {
    /**
     * Builds "ck_" or the custom prefix, then the suffix plus an underscore, then a random UUID:
     * (null, "aes") gives "ck_aes_<uuid>" and (null, null) gives "ck_<uuid>". A custom prefix gets
     * no separator added.
     */
    public static String generateLabel(String customPrefix, String customSuffix) {
        String prefix = "ck_";

        if (customPrefix != null && !customPrefix.isEmpty())
            prefix = customPrefix;

        if (customSuffix != null && !customSuffix.isEmpty())
            prefix += customSuffix + "_";

        return prefix + UUID.randomUUID().toString();
    }

    public BriviraKeyGenAlgorithmParameterSpec() {
        initDefaults(generateLabel(null, null));
    }

    public BriviraKeyGenAlgorithmParameterSpec(String label, boolean isExtractable, boolean isPersistent) {
        setLabel(label);
        setExtractable(isExtractable);
        setPersistent(isPersistent);
    }

    public BriviraKeyGenAlgorithmParameterSpec(CloudHsmKeyAttributesMap userProvidedKeyAttributesMap) {
        this(userProvidedKeyAttributesMap, true);
    }

    /**
     * Unwrap specs keep their attributes as given, with no permissive defaults merged in.
     */
    public BriviraKeyGenAlgorithmParameterSpec(BriviraUnwrapParameterSpec unwrapSpec) {
        this(unwrapSpec.getCloudHsmKeyAttributesMap(), false);
    }

    /**
     * A null map leaves the internal map empty, so its null label fails validateLabel with
     * IllegalArgumentException. Any map passed here must therefore carry a non-empty label.
     */
    BriviraKeyGenAlgorithmParameterSpec(CloudHsmKeyAttributesMap userProvidedKeyAttributesMap,
                                       boolean usePermissiveDefaults) {
        this.usePermissiveDefaults = usePermissiveDefaults;
        if (null != userProvidedKeyAttributesMap) {
            this.userProvidedKeyAttributesMap.putAll(userProvidedKeyAttributesMap);
        }

        validateLabel(this.userProvidedKeyAttributesMap.getLabel());
    }

    private void initDefaults(String label) {
        setLabel(label);
        setExtractable(false);
        setPersistent(false);
    }

    public String getLabel() {
        return this.userProvidedKeyAttributesMap.getLabel();
    }

    static void validateLabel(String label) {
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException(MessageUtil.getError("INVALID_KEY_LABEL"));
        }
    }

    private void setLabel(String label) {
        validateLabel(label);
        this.userProvidedKeyAttributesMap.setLabel(label);
    }

    public boolean isExtractable() {
        return this.userProvidedKeyAttributesMap.isExtractable();
    }

    public void setExtractable(boolean isExtractable) {
        this.userProvidedKeyAttributesMap.setExtractable(isExtractable);
    }

    /**
     * Persistence is stored as the token attribute, so this reads the same value setPersistent
     * writes.
     */
    public boolean isPersistant() {
        return this.userProvidedKeyAttributesMap.isToken();
    }

    public void setPersistent(boolean isPersistent) {
        this.userProvidedKeyAttributesMap.setToken(isPersistent);
    }

    @Deprecated
    protected byte[] generateIV(int ivLength) {
        byte[] iv = new byte[ivLength];
        try {
            // Draws from the X9-17-RNG SecureRandom algorithm. If no installed provider offers it,
            // the checked exception is rethrown unchecked.
            SecureRandom.getInstance("X9-17-RNG").nextBytes(iv);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Exception in native code : " + e.getMessage(), e);
        }
        return iv;
    }


    /**
     * Set only through the map-taking constructor: true from the public map constructor, false
     * from the unwrap one.
     */
    private boolean usePermissiveDefaults = false;
    private final CloudHsmKeyAttributesMap userProvidedKeyAttributesMap = new CloudHsmKeyAttributesMap();

    @Override
    public CloudHsmKeyAttributesMap getCloudHsmKeyAttributesMap() {
        CloudHsmKeyAttributesMap fullManagedCloudHsmKeyAttributesMap = null;

        // In non-permissive mode the internal map itself is returned, so a caller's edits change
        // this spec. The permissive branch builds a fresh merged map on each call.
        if (usePermissiveDefaults) {
            fullManagedCloudHsmKeyAttributesMap =
                    new CloudHsmKeyAttributesMap(CloudHsmKeyAttributePermissiveProfile.GENERATE_KEY);
            fullManagedCloudHsmKeyAttributesMap.putAll(userProvidedKeyAttributesMap);
        } else {
            fullManagedCloudHsmKeyAttributesMap = this.userProvidedKeyAttributesMap;
        }

        return fullManagedCloudHsmKeyAttributesMap;
    }

    public CloudHsmKeyAttributesMap getCloudHsmKeyAttributesMap(
            CloudHsmKeyAttributesMap referenceCloudHsmKeyAttributesMap) {
        CloudHsmKeyAttributesMap fullManagedCloudHsmKeyAttributesMap = null;

        // Merging needs both a reference map and permissive mode. Otherwise the reference is
        // ignored and the internal map is returned as is.
        if (null != referenceCloudHsmKeyAttributesMap && usePermissiveDefaults) {
            fullManagedCloudHsmKeyAttributesMap = new CloudHsmKeyAttributesMap(referenceCloudHsmKeyAttributesMap);
            fullManagedCloudHsmKeyAttributesMap.putAll(userProvidedKeyAttributesMap);
        } else {
            fullManagedCloudHsmKeyAttributesMap = this.userProvidedKeyAttributesMap;
        }

        return fullManagedCloudHsmKeyAttributesMap;
    }
}
