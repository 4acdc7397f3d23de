/*
 * Holds two separate attribute maps, one for the public and one for the private half of a key
 * pair. Both are created with the object and never replaced. Every constructor, builder step and
 * putAll merges entries into these existing maps instead of swapping them. getPublic() and
 * getPrivate() hand out the live maps, so edits through them change the pair. toBrivira in
 * CloudHsmKeyAttributes serializes the public map before the private one.
 */
package com.amazonaws.cloudhsm;

import java.util.LinkedHashMap;

public final class CloudHsmKeyPairAttributesMap {
	private final CloudHsmKeyAttributesMap publicKeyMap = new CloudHsmKeyAttributesMap();
	private final CloudHsmKeyAttributesMap privateKeyMap = new CloudHsmKeyAttributesMap();

	public CloudHsmKeyPairAttributesMap() {

	}

	public CloudHsmKeyPairAttributesMap(final CloudHsmKeyPairAttributesMap attrMap)
			throws NullPointerException {
		if (null == attrMap) {
			throw new NullPointerException();
		}
		this.putAll(attrMap);
	}

	public CloudHsmKeyPairAttributesMap(final CloudHsmKeyAttributesMap publicKey,
			final CloudHsmKeyAttributesMap privateKey) throws NullPointerException {
		
		// There is no explicit null check here; a null argument still fails inside putAll with
		// NullPointerException.
		this.putAllPublic(publicKey);
		this.putAllPrivate(privateKey);
	}

	public CloudHsmKeyPairAttributesMap(final CloudHsmKeyAttributePermissiveProfile profile)
			throws NullPointerException, UnsupportedOperationException {
		if (null == profile) {
			throw new NullPointerException();
		}

		putAll(profile.getKeyPairDefaultsMap());
	}

	/**
	 * As with the single-key builder, build hands out the builder's own instance. The
	 * attribute-and-value steps skip that builder's null checks, so nulls throw
	 * NullPointerException from the underlying map.
	 */
	public static class Builder {
		private final CloudHsmKeyPairAttributesMap builderMap = new CloudHsmKeyPairAttributesMap();

		public CloudHsmKeyPairAttributesMap build() {
			return builderMap;
		}

		public Builder withPublic(final CloudHsmKeyAttributesMap pubMap) {
			this.builderMap.putAllPublic(pubMap);
			return this;
		}

		public Builder withPublic(final CloudHsmKeyAttributes attr, final Object val) {
			this.builderMap.putPublic(attr, val);
			return this;
		}

		public Builder withPrivate(final CloudHsmKeyAttributesMap privMap) {
			this.builderMap.putAllPrivate(privMap);
			return this;
		}

		public Builder withPrivate(final CloudHsmKeyAttributes attr, final Object val) {
			this.builderMap.putPrivate(attr, val);
			return this;
		}
	}

	public Object getPublic(final CloudHsmKeyAttributes k) throws NullPointerException {
		return publicKeyMap.get(k);
	}

	public Object getPrivate(final CloudHsmKeyAttributes k) throws NullPointerException {
		return privateKeyMap.get(k);
	}

	public Object getOrDefaultPublic(final CloudHsmKeyAttributes k, final Object defaultValue)
			throws NullPointerException {
		return publicKeyMap.getOrDefault(k, defaultValue);
	}

	public Object getOrDefaultPrivate(final CloudHsmKeyAttributes k, final Object defaultValue)
			throws NullPointerException {
		return privateKeyMap.getOrDefault(k, defaultValue);
	}

	public Object putPublic(final CloudHsmKeyAttributes k, final Object v) throws NullPointerException {
		return publicKeyMap.put(k, v);
	}

	public Object putPrivate(final CloudHsmKeyAttributes k, final Object v) throws NullPointerException {
		return privateKeyMap.put(k, v);
	}

	public void putAll(final CloudHsmKeyPairAttributesMap attrMap) throws NullPointerException {
		if (null == attrMap) {
			throw new NullPointerException();
		}
		putAllPublic(attrMap.publicKeyMap);
		putAllPrivate(attrMap.privateKeyMap);
	}

	public void putAllPublic(final CloudHsmKeyAttributesMap pubMap) throws NullPointerException {
		publicKeyMap.putAll(pubMap);
	}

	public void putAllPrivate(final CloudHsmKeyAttributesMap privMap) throws NullPointerException {
		privateKeyMap.putAll(privMap);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public CloudHsmKeyAttributesMap getPublic() {
		return publicKeyMap;
	}

	public CloudHsmKeyAttributesMap getPrivate() {
		return privateKeyMap;
	}

	@Override
	public String toString() {
		// A LinkedHashMap keeps PublicKey printed before PrivateKey.
		return new LinkedHashMap<String, CloudHsmKeyAttributesMap>() {
			{
				put("PublicKey", publicKeyMap);
				put("PrivateKey", privateKeyMap);
			}
		}.toString();
	}
}
