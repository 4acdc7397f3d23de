/*
 * Wraps a ConcurrentHashMap from attribute to value, with copy, profile and builder constructors
 * plus typed helpers. ConcurrentHashMap rejects null keys and values, so put and getOrDefault
 * throw NullPointerException on them. The builder and setLabel check for null first and throw
 * InvalidParameterException instead. The calculate methods turn stored byte arrays into BigInteger
 * or ECPoint values.
 */
package com.amazonaws.cloudhsm;

import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudHsmKeyAttributesMap {
	private final Map<CloudHsmKeyAttributes, Object> map = new ConcurrentHashMap<>();

	public CloudHsmKeyAttributesMap() {

	}

	/**
	 * Copies entries, not values, so a byte[] held in both maps stays the same array.
	 */
	public CloudHsmKeyAttributesMap(final CloudHsmKeyAttributesMap attrMap) throws NullPointerException {
		if (null == attrMap) {
			throw new NullPointerException();
		}

		putAll(attrMap);
	}

	/**
	 * Only GENERATE_KEY and UNWRAP_KEY work here; GENERATE_KEY_PAIR throws
	 * UnsupportedOperationException from its profile.
	 */
	public CloudHsmKeyAttributesMap(final CloudHsmKeyAttributePermissiveProfile profile)
			throws NullPointerException, UnsupportedOperationException {
		if (null == profile) {
			throw new NullPointerException();
		}

		putAll(profile.getKeyDefaultsMap());
	}

	/**
	 * build returns the one map the builder owns, so puts made after build still change that map.
	 */
	public static class Builder {
		private final CloudHsmKeyAttributesMap keyAttributesMap = new CloudHsmKeyAttributesMap();

		public CloudHsmKeyAttributesMap build() {
			return this.keyAttributesMap;
		}

		public Builder put(final CloudHsmKeyAttributes attr, final Object val) {
			if ((attr == null) || (val == null)) {
				throw new InvalidParameterException();
			}
			this.keyAttributesMap.put(attr, val);
			return this;
		}

		public Builder withLabel(final String label) {
			if (label == null) {
				throw new InvalidParameterException();
			}
			this.keyAttributesMap.setLabel(label);
			return this;
		}

		public Builder withExtractable(final boolean extractable) {
			this.keyAttributesMap.setExtractable(extractable);
			return this;
		}

		public Builder withToken(final boolean token) {
			this.keyAttributesMap.setToken(token);
			return this;
		}
	}

	public boolean containsKey(final CloudHsmKeyAttributes k) {
		return this.map.containsKey(k);
	}

	public Set<Map.Entry<CloudHsmKeyAttributes, Object>> entrySet() {
		return this.map.entrySet();
	}

	public Object get(final CloudHsmKeyAttributes k) {
		return this.map.get(k);
	}

	public Object getOrDefault(final CloudHsmKeyAttributes k, final Object defaultValue) throws NullPointerException {
		return this.map.getOrDefault(k, defaultValue);
	}

	public Set<CloudHsmKeyAttributes> keySet() {
		return this.map.keySet();
	}

	public Object put(final CloudHsmKeyAttributes k, final Object v) throws NullPointerException {
		return this.map.put(k, v);
	}

	public void putAll(final CloudHsmKeyAttributesMap attrMap) throws NullPointerException {
		if (null == attrMap) {
			throw new NullPointerException();
		}
		this.map.putAll(attrMap.map);
	}

	public Object remove(final CloudHsmKeyAttributes k) throws NullPointerException {
		if (null == k) {
			throw new NullPointerException();
		}
		return this.map.remove(k);
	}

	public boolean remove(final CloudHsmKeyAttributes k, final Object v) throws NullPointerException {
		if ((null == k) || (null == v)) {
			throw new NullPointerException();
		}
		return this.map.remove(k, v);
	}

	public String getLabel() {
		return (String) this.get(CloudHsmKeyAttributes.CKA_LABEL);
	}

	public final void setLabel(final String label) {
		if (label == null) {
			throw new InvalidParameterException();
		}
		this.put(CloudHsmKeyAttributes.CKA_LABEL, label);
	}

	public boolean isExtractable() {
		// An absent entry reads as false, and a stored value that is not a Boolean throws
		// ClassCastException.
		return (boolean) this.map.getOrDefault(CloudHsmKeyAttributes.CKA_EXTRACTABLE, false);
	}

	public final void setExtractable(final boolean extractable) {
		this.put(CloudHsmKeyAttributes.CKA_EXTRACTABLE, extractable);
	}

	public boolean isToken() {
		return (boolean) this.map.getOrDefault(CloudHsmKeyAttributes.CKA_TOKEN, false);
	}

	public final void setToken(final boolean token) {
		this.put(CloudHsmKeyAttributes.CKA_TOKEN, token);
	}

	/**
	 * Reads the bytes as an unsigned big-endian number, so {0x01, 0x00, 0x01} gives 65537, and a
	 * set leading bit never makes the result negative.
	 */
	public BigInteger calculatePublicExponent() {
		final byte[] pubExp = (byte[]) this.get(CloudHsmKeyAttributes.CKA_PUBLIC_EXPONENT);
		return new BigInteger(1, pubExp);
	}

	public BigInteger calculateModulus() {
		final byte[] mod = (byte[]) this.get(CloudHsmKeyAttributes.CKA_MODULUS);
		return new BigInteger(1, mod);
	}

	/**
	 * Takes the point from CKA_MODULUS: the first byte is skipped, the next n bytes are x and the
	 * rest is y. Util gives n for the curve chosen by CKA_MODULUS_BITS, which must be present or
	 * unboxing throws NullPointerException. With n = 32 and a 65-byte array, x is bytes 1 to 32
	 * and y is bytes 33 to 64.
	 */
	public ECPoint calculateEcPoint() {
		final byte[] ecPoint = (byte[]) this.get(CloudHsmKeyAttributes.CKA_MODULUS);
		final int ecCurveBytes = Util.getCurvePrimeBytes(Util.getECCurveCId(
				((Integer) this.get(CloudHsmKeyAttributes.CKA_MODULUS_BITS)).intValue()));
		final byte[] xPt = Arrays.copyOfRange(ecPoint, 1, ecCurveBytes + 1);
		final byte[] yPt = Arrays.copyOfRange(ecPoint, 1 + ecCurveBytes, ecPoint.length);
		final BigInteger x = new BigInteger(1, xPt);
		final BigInteger y = new BigInteger(1, yPt);
		return new ECPoint(x, y);
	}

	@Override
	public String toString() {
		return this.map.toString();
	}

}
