/*
 * Names the key attributes this package handles, each with a numeric id and the Java class of its
 * value, and converts between attribute maps and a length-prefixed byte form. fromBrivira reads a
 * 12-byte header, then count records of id, length and value, and hands each to the constant whose
 * id matches. toBrivira writes the records first, then puts in front of them a header that counts
 * what was written. The static id table is filled once from values() and only read afterwards. A
 * key pair is serialized as the public blob followed by the private blob.
 */
package com.amazonaws.cloudhsm;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public enum CloudHsmKeyAttributes {
	// @formatter:off
	CKA_CLASS(0x00000000, Integer.class),
	/**
	 * CKA_TOKEN, CKA_LABEL, CKA_EXTRACTABLE and CKA_LOCAL override writeToBrivira to return false.
	 * They are never written into the byte form and are not counted, but they are still read back.
	 */
	CKA_TOKEN(0x00000001, Boolean.class) { @Override protected boolean writeToBrivira(final ByteArrayOutputStream baos, final Object val) throws IOException { return false; } },
	CKA_PRIVATE(0x00000002, Boolean.class),
	CKA_LABEL(0x00000003, String.class) { @Override protected boolean writeToBrivira(final ByteArrayOutputStream baos, final Object val) throws IOException { return false; } },

	CKA_KEY_TYPE(0x00000100, Integer.class),
	CKA_ENCRYPT(0x00000104, Boolean.class),
	CKA_DECRYPT(0x00000105, Boolean.class),
	CKA_WRAP(0x00000106, Boolean.class),
	CKA_UNWRAP(0x00000107, Boolean.class),
	CKA_SIGN(0x00000108, Boolean.class),
	CKA_VERIFY(0x0000010A, Boolean.class),
	CKA_DERIVE(0x0000010C, Boolean.class),
	CKA_MODULUS(0x00000120, byte[].class),
	CKA_MODULUS_BITS(0x00000121, Integer.class),
	CKA_PUBLIC_EXPONENT(0x00000122, byte[].class),
	CKA_VALUE_LEN(0x00000161, Integer.class),

	CKA_EXTRACTABLE(0x00000162, Boolean.class) { @Override protected boolean writeToBrivira(final ByteArrayOutputStream baos, final Object val) throws IOException { return false; } },
	CKA_LOCAL(			0x00000163, Boolean.class) { @Override protected boolean writeToBrivira(final ByteArrayOutputStream baos, final Object val) throws IOException { return false; } },
	/**
	 * Catch-all for ids not in the table. Its byte[] class makes reading consume the declared
	 * length, so the next record stays aligned. Both fromBrivira and toBrivira drop it.
	 */
	UNKNOWN(0xFFFFFFFF, byte[].class);
	// @formatter:on

	private final int attrId;
	private final Class<?> attrClass;
	/**
	 * Filled in the static block below once every constant exists. The ids are distinct, so no
	 * entry overwrites another.
	 */
	private static final Map<Integer, CloudHsmKeyAttributes> mapIdToKeyAttributes = new HashMap<>();

	static {
		for (final CloudHsmKeyAttributes e : CloudHsmKeyAttributes.values()) {
			mapIdToKeyAttributes.put(e.getAttrId(), e);
		}
	}

	private CloudHsmKeyAttributes(final int attrId, final Class<?> attrClass) {
		this.attrId = attrId;
		this.attrClass = attrClass;
	}

	public int getAttrId() {
		return attrId;
	}

	public Class<?> getAttrClass() {
		return attrClass;
	}

	/**
	 * Null throws InvalidParameterException. An id with no constant maps to UNKNOWN instead of
	 * failing, so unrecognized records can be stepped over.
	 */
	public static CloudHsmKeyAttributes getAttrFromId(final Integer id) throws InvalidParameterException {
		if (null == id) {
			throw new InvalidParameterException();
		}
		final CloudHsmKeyAttributes attr = mapIdToKeyAttributes.get(id);
		if (null == attr)
			return CloudHsmKeyAttributes.UNKNOWN;
		return attr;
	}

	/**
	 * Reads exactly pValLen bytes at the buffer's position and returns a value of the attribute's
	 * class. A Boolean must be one byte and is true only for 1. An Integer may be one
	 * sign-extended byte or four big-endian bytes, so 0x0000002A gives 42. Strings keep the text
	 * before the first NUL byte.
	 */
	protected Object readFromBrivira(final ByteBuffer bb, final int pValLen) {
		Object retVal;
		if (Boolean.class.equals(getAttrClass())) {
			if (1 != pValLen)
				throw new InvalidParameterException();
			retVal = (1 == bb.get());
		} else if (Integer.class.equals(getAttrClass())) {
			switch (pValLen) {
			case 1:
				retVal = (int) bb.get();
				break;
			case 4:
				retVal = bb.getInt();
				break;
			default:
				throw new InvalidParameterException();
			}
		} else if (byte[].class.equals(getAttrClass())) {
			final byte[] attrVal = new byte[pValLen];
			bb.get(attrVal);
			retVal = attrVal;
		} else if (String.class.equals(getAttrClass())) {
			final byte[] attrBuf = new byte[pValLen];
			bb.get(attrBuf);
			String val = new String(attrBuf);
			val = val.substring(0, val.indexOf('\0'));
			retVal = val;
		} else {
			throw new UnsupportedOperationException();
		}
		return retVal;
	}

	/**
	 * Appends one record: a 4-byte big-endian id, a 4-byte length, then the value. For example,
	 * CKA_PRIVATE true becomes 9 bytes: id 2, length 1, value 1. val must be of the attribute's
	 * class, or the cast throws ClassCastException. Returning true tells toBrivira to count the
	 * record.
	 */
	protected boolean writeToBrivira(final ByteArrayOutputStream baos, final Object val) throws IOException {
		if (Boolean.class.equals(getAttrClass())) {
			baos.write(ByteBuffer.allocate(4).putInt(getAttrId()).array());
			baos.write(ByteBuffer.allocate(4).putInt(1).array());
			baos.write(ByteBuffer.allocate(1).put((byte) ((Boolean) val ? 1 : 0)).array());
		} else if (Integer.class.equals(getAttrClass())) {
			baos.write(ByteBuffer.allocate(4).putInt(getAttrId()).array());
			baos.write(ByteBuffer.allocate(4).putInt(4).array());
			baos.write(ByteBuffer.allocate(4).putInt((int) val).array());
		} else if (byte[].class.equals(getAttrClass())) {
			baos.write(ByteBuffer.allocate(4).putInt(getAttrId()).array());
			final byte[] valArr = (byte[]) val;
			baos.write(ByteBuffer.allocate(4).putInt(valArr.length).array());
			baos.write(valArr);
		} else if (String.class.equals(getAttrClass())) {
			baos.write(ByteBuffer.allocate(4).putInt(getAttrId()).array());
			final byte[] valArr = ((String) val).getBytes();
			baos.write(ByteBuffer.allocate(4).putInt(valArr.length).array());
			baos.write(valArr);
		} else {
			throw new UnsupportedOperationException();
		}

		return true;
	}

	private Object readFromBriviraAndValidateType(final ByteBuffer bb, final int pValLen) {
		return this.getAttrClass().cast(this.readFromBrivira(bb, pValLen));
	}

	public static CloudHsmKeyAttributesMap fromBrivira(final BriviraKey key) {
		if (null == key)
			throw new InvalidParameterException();
		return fromBrivira(key.getHandle());
	}

	/**
	 * Util.getKeyAttributes supplies the raw bytes, and its checked CFM2Exception is rethrown
	 * wrapped in RuntimeException.
	 */
	public static CloudHsmKeyAttributesMap fromBrivira(final long keyHandle) {
		try {
			return fromBrivira(Util.getKeyAttributes(keyHandle));
		} catch (final CFM2Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static CloudHsmKeyAttributesMap fromBrivira(final byte[] attrRaw) {
		// Input shorter than the three 4-byte header words is rejected before any read.
		if ((null == attrRaw) || (attrRaw.length < (4 * 3))) {
			throw new InvalidParameterException();
		}

		final CloudHsmKeyAttributesMap attributesMap = new CloudHsmKeyAttributesMap();
		final ByteBuffer bb = ByteBuffer.wrap(attrRaw);
		// header: skip the first word, read the attribute count, skip the total length
		bb.position(4);
		final int numAttr = bb.getInt();
		bb.position(bb.position() + 4);

		// Records are read strictly in order, and each value read advances the buffer by its
		// length. A wrong length therefore shifts every later record, and running past the end
		// throws BufferUnderflowException.
		for (int i = 0; i < numAttr; i++) {
			final int attrNum = bb.getInt();
			final int attrValLen = bb.getInt();
			final CloudHsmKeyAttributes attr = getAttrFromId(attrNum);
			final Object attrValue = attr.readFromBriviraAndValidateType(bb, attrValLen);
			// UNKNOWN values are read only to move past them and are not stored.
			if (!UNKNOWN.equals(attr)) {
				attributesMap.put(attr, attrValue);
			}
		}

		return attributesMap;
	}

	/**
	 * Builds the header plus records, the same layout fromBrivira reads. The count and length cover
	 * only the records actually written, so skipped attributes do not affect them. The header's
	 * first word is always 0.
	 */
	public static byte[] toBrivira(final CloudHsmKeyAttributesMap key) {
		if (null == key)
			throw new InvalidParameterException();
		try {
			int writeCount = 0;
			final ByteArrayOutputStream attBaos = new ByteArrayOutputStream();
			// Records go to a separate stream first because the header needs their final count and
			// byte length.
			for (final Map.Entry<CloudHsmKeyAttributes, Object> e : key.entrySet()) {
				if (UNKNOWN.equals(e.getKey()))
					continue;

				// For example, a map with CKA_PRIVATE true and CKA_TOKEN false yields one counted
				// record: count 1, record length 9, 21 bytes in all.
				if (e.getKey().writeToBrivira(attBaos, e.getValue())) {
					writeCount++;
				}
			}

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The first header word is 0; fromBrivira skips this word when reading.
			baos.write(ByteBuffer.allocate(4).putInt(0).array());
			baos.write(ByteBuffer.allocate(4).putInt(writeCount).array());
			baos.write(ByteBuffer.allocate(4).putInt(attBaos.toByteArray().length).array());
			baos.write(attBaos.toByteArray());

			return baos.toByteArray();
		} catch (final IOException e1) {
			throw new UncheckedIOException(e1);
		}
	}

	/**
	 * Joins two complete blobs, public first, each with its own header, so the private blob starts
	 * 12 bytes plus the public blob's length word into the result.
	 */
	public static byte[] toBrivira(final CloudHsmKeyPairAttributesMap key) {
		if (null == key)
			throw new InvalidParameterException();

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(toBrivira(key.getPublic()));
			baos.write(toBrivira(key.getPrivate()));
			return baos.toByteArray();
		} catch (final IOException e1) {
			throw new UncheckedIOException(e1);
		}
	}

}
