/*
 * Holds one parsed INTEGER value. getBytes turns it back into bytes through SizeUtil, not through
 * BigInteger.toByteArray.
 */
package com.brivira.asn1;

import com.brivira.utils.SizeUtil;

import java.math.BigInteger;

/** @deprecated */
@Deprecated
public class IntegerTag extends Tag {
	private BigInteger value;

	IntegerTag(BigInteger value) {
		super();
		this.value = value;
	}

	public BigInteger getValue() {
		return value;
	}

	public byte [] getBytes() {
		return SizeUtil.bigIntToRawBytes(value);
	}
}
