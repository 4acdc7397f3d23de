/*
 * Supplies default attribute sets for three kinds of key creation, each an enum constant that
 * overrides just one of the two factory methods at the bottom. GENERATE_KEY_PAIR yields a public
 * and a private attribute map, while GENERATE_KEY and UNWRAP_KEY yield one map each with identical
 * entries. Calling a method that a constant does not override reaches the base version and throws
 * UnsupportedOperationException. The profile constructors of CloudHsmKeyAttributesMap and
 * CloudHsmKeyPairAttributesMap depend on this pairing.
 */
package com.amazonaws.cloudhsm;

public enum CloudHsmKeyAttributePermissiveProfile {
	/**
	 * Each call builds new maps, so a caller can change the result without affecting later
	 * defaults. The public half gets encrypt, verify and wrap, and the private half gets the
	 * matching decrypt, sign and unwrap. CKA_TOKEN and CKA_EXTRACTABLE stay in the map, but
	 * toBrivira leaves them out of the byte form.
	 */
	GENERATE_KEY_PAIR {
		@Override
		public CloudHsmKeyPairAttributesMap getKeyPairDefaultsMap() {
			// @formatter:off
            return new CloudHsmKeyPairAttributesMap.Builder()
            		.withPublic(new CloudHsmKeyAttributesMap.Builder()
            				.put(CloudHsmKeyAttributes.CKA_TOKEN,   Boolean.FALSE)
            				.put(CloudHsmKeyAttributes.CKA_PRIVATE, Boolean.TRUE)
            				// ENCRYPT/DECRYPT split:
            				.put(CloudHsmKeyAttributes.CKA_ENCRYPT, Boolean.TRUE)
            				// SIGN/VERIFY split:
            				.put(CloudHsmKeyAttributes.CKA_VERIFY, Boolean.TRUE)
                			// WRAP/UNWRAP split:
                			.put(CloudHsmKeyAttributes.CKA_WRAP, Boolean.TRUE)
            				.build())
            		.withPrivate(new CloudHsmKeyAttributesMap.Builder()
            				.put(CloudHsmKeyAttributes.CKA_TOKEN, Boolean.FALSE)
            				.put(CloudHsmKeyAttributes.CKA_PRIVATE, Boolean.TRUE)
            				// ENCRYPT/DECRYPT split:
            				.put(CloudHsmKeyAttributes.CKA_EXTRACTABLE, Boolean.TRUE)
                			.put(CloudHsmKeyAttributes.CKA_DECRYPT, Boolean.TRUE)
                			// SIGN/VERIFY split
                			.put(CloudHsmKeyAttributes.CKA_SIGN, Boolean.TRUE)
                			// WRAP/UNWRAP split:
                			.put(CloudHsmKeyAttributes.CKA_UNWRAP, Boolean.TRUE)
            				.build()).build();
			// @formatter:on
		}
	},
	/**
	 * All nine flags are true except CKA_TOKEN, so one key carries every use. UNWRAP_KEY below
	 * returns the same entries.
	 */
	GENERATE_KEY {
		@Override
		public CloudHsmKeyAttributesMap getKeyDefaultsMap() {
			// @formatter:off
            return new CloudHsmKeyAttributesMap.Builder()
            		.put(CloudHsmKeyAttributes.CKA_TOKEN,       Boolean.FALSE)
            		.put(CloudHsmKeyAttributes.CKA_PRIVATE,     Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_EXTRACTABLE, Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_ENCRYPT,     Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_DECRYPT,     Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_SIGN,        Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_VERIFY,      Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_WRAP,        Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_UNWRAP,      Boolean.TRUE)
                    .build();
			// @formatter:on
		}
	},
	UNWRAP_KEY {
		@Override
		public CloudHsmKeyAttributesMap getKeyDefaultsMap() {
			// @formatter:off
            return new CloudHsmKeyAttributesMap.Builder()
            		.put(CloudHsmKeyAttributes.CKA_TOKEN,       Boolean.FALSE)
            		.put(CloudHsmKeyAttributes.CKA_PRIVATE,     Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_EXTRACTABLE, Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_ENCRYPT,     Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_DECRYPT,     Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_SIGN,        Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_VERIFY,      Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_WRAP,        Boolean.TRUE)
            		.put(CloudHsmKeyAttributes.CKA_UNWRAP,      Boolean.TRUE)
                    .build();
			// @formatter:on
		}
	};

	/**
	 * GENERATE_KEY_PAIR reaches this, since it has no single-key defaults.
	 */
	public CloudHsmKeyAttributesMap getKeyDefaultsMap() {
		throw new UnsupportedOperationException();
	}

	/**
	 * GENERATE_KEY and UNWRAP_KEY reach this, since they have no key-pair defaults.
	 */
	public CloudHsmKeyPairAttributesMap getKeyPairDefaultsMap() {
		throw new UnsupportedOperationException();
	}

}
