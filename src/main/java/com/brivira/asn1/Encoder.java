/*
 * Builds DER tag-length-value byte arrays through static helpers whose results are passed into one
 * another, so a sequence is built by encoding its items first and handing those arrays to
 * encodeSequence. Most wrappers delegate to encodeItems, which writes one tag byte, the length
 * bytes from getSzBytes and the concatenated contents. A null item makes encodeItems return null,
 * so a null from an inner call reaches the outermost result instead of throwing.
 */
package com.brivira.asn1;

import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for building ASN1 DER encoded byte arrays.
 * @deprecated
 */
@Deprecated
public class Encoder extends ASN1 {
	/**
	 * The two bytes are the NULL tag and a zero length, with no content.
	 */
	public static byte[] encodeNull() {

		return new byte [] { NULL, 0x00 };
	}

	public static byte[] encodeOid(byte[] oid) {
		if (oid == null) {
			return null;
		}

		return encodeItems(OBJECTID, oid);
	}

	/**
	 * The given bytes are copied verbatim as INTEGER content, with no sign padding or trimming, so
	 * the caller controls the two's complement form.
	 */
	public static byte[] encodeIntegerRaw(byte[] intBytes) {
		if (intBytes == null) {
			return null;
		}

		byte[] sizeBytes;
		byte[] result;
		int i = 0;

		sizeBytes = getSzBytes(intBytes.length);

		result = new byte[(1 + intBytes.length) + sizeBytes.length];

		result[i++] = INTEGER;
		System.arraycopy(sizeBytes, 0, result, i, sizeBytes.length);
		i += sizeBytes.length;
		System.arraycopy(intBytes, 0, result, i, intBytes.length);

		return result;
	}

	public static byte[] encodePositiveBigInteger(BigInteger num) {
		if (num == null) {
			return null;
		}

		byte[] bytes;
		byte[] sizeBytes;
		byte[] intTag = new byte[]{ INTEGER };
		byte[] result;
		int i = 0;

		// toByteArray gives the minimal two's complement form and adds a leading zero when the top
		// bit is set, so 128 becomes 00 80 and is encoded as 02 02 00 80.
		bytes = num.toByteArray();

		sizeBytes = getSzBytes(bytes.length);

		result = new byte[1 + sizeBytes.length + bytes.length];

		System.arraycopy(intTag, 0, result, i, intTag.length);
		i += intTag.length;

		System.arraycopy(sizeBytes, 0, result, i, sizeBytes.length);
		i += sizeBytes.length;

		System.arraycopy(bytes, 0, result, i, bytes.length);

		return result;
	}

	public static byte[] encodeBigInteger(BigInteger num) {
		if (num == null) {
			return null;
		}

		int i = 0;
		byte[] bytes;
		byte[] sizeBytes;
		byte[] intTag = new byte[]{ INTEGER };
		byte[] result;

		// This first raw form is used only for its length, which picks the padding helper that
		// builds the real content.
		bytes = SizeUtil.bigIntToRawBytes(num);

		sizeBytes = getSzBytes(bytes.length);

		// Short form means fewer than 128 content bytes. Padding can change the content size, so
		// the length bytes are recomputed after padding.
		if (sizeBytes.length == 1) {
			bytes = SizeUtil.roundup8(num);
		} else {
			bytes = SizeUtil.roundupnext8(num);
		}
		sizeBytes = getSzBytes(bytes.length);

		// Zero is forced to 02 01 00, whatever the padding helpers returned.
		if(num.equals(BigInteger.ZERO)){
			sizeBytes = new byte[1];
			sizeBytes[0] = (byte) 0x01;
			bytes = new byte[1];
			bytes[0] = (byte) 0x00;
		}

		result = new byte[1 + sizeBytes.length + bytes.length];

		System.arraycopy(intTag, 0, result, i, intTag.length);
		i += intTag.length;

		System.arraycopy(sizeBytes, 0, result, i, sizeBytes.length);
		i += sizeBytes.length;

		System.arraycopy(bytes, 0, result, i, bytes.length);

		return result;
	}

	public static byte[] encodeOctectString(byte[]... pl) {
		return encodeItems(OCTETSTRING, pl);
	}

	public static byte[] encodeSequence(byte[]... pl) {
		return encodeItems(SEQUENCE, pl);
	}

	public static byte[] encodeSet(byte[]... pl) {
		return encodeItems(SET, pl);
	}

	public static byte[] encodeConstructed(byte constructedTagId, byte[]... pl) {
		// ORing in the constructed bits means tag id 1 gives 0xA1, which Parser sends to its
		// BRIVIRA_CTX_1 branch.
		return encodeItems((byte)(CONSTRUCTED | constructedTagId), pl);
	}

	public static byte[] encodePrintableString(String pl) {
		// getBytes uses the platform default charset, and a null string throws instead of
		// returning null.
		return encodeItems(PRINTABLE_STRING, pl.getBytes());
	}

	public static byte[] encodeUTCTime(Date time) {
		// This gives a two-digit year down to seconds in UTC, ending in Z as DER requires.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeStr = sdf.format(time);
		byte[] timeBytes = timeStr.getBytes();

		return encodeItems(UTCTIME, timeBytes);
	}

	/**
	 * The items are concatenated after a zero unused-bits byte, so one two-byte item gives 03 03
	 * 00 followed by those two bytes.
	 */
	public static byte[] encodeBitstring(byte[]... pl) {
		for (byte[] item : pl) {
			if (item == null) {
				return null;
			}
		}

		byte[] sizeBytes;
		byte[] result;
		int i = 0;
		int itemlen = 0;
		for (byte[] item : pl) {
			itemlen += item.length;
		}
		// Bit string has an extra length byte for unused bits
		itemlen += 1;
		sizeBytes = getSzBytes(itemlen);

		result = new byte[(1 + itemlen) + sizeBytes.length];

		byte[] tag = new byte[]{ BITSTRING };
		System.arraycopy(tag, 0, result, i, tag.length);
		i += tag.length;

		System.arraycopy(sizeBytes, 0, result, i, sizeBytes.length);
		i += sizeBytes.length;
		byte[] c = {0};
		System.arraycopy(c, 0, result, i, c.length);
		i += c.length;
		for (byte[] item : pl) {
			System.arraycopy(item, 0, result, i, item.length);
			i += item.length;
		}

		return result;
	}

	private static byte[] encodeItems(byte tagID, byte[]... pl) {
		for (byte[] item : pl) {
			if (item == null) {
				return null;
			}
		}

		byte[] sizeBytes;
		byte[] result;
		int i = 0;
		// The length counts only the concatenated contents, never the tag or the length bytes
		// themselves.
		int itemlen = 0;

		for (byte[] item : pl) {
			itemlen += item.length;
		}

		sizeBytes = getSzBytes(itemlen);

		result = new byte[(1 + itemlen) + sizeBytes.length];

		byte[] tag = new byte[]{ tagID };

		System.arraycopy(tag, 0, result, i, tag.length);
		i += tag.length;

		System.arraycopy(sizeBytes, 0, result, i, sizeBytes.length);
		i += sizeBytes.length;

		for (byte[] item : pl) {
			System.arraycopy(item, 0, result, i, item.length);
			i += item.length;
		}

		return result;
	}

	// get size bytes for specified length
	// TODO: Should combine with the size bytes handling in this Lib.
	private static byte[] getSzBytes(int length) {
		byte[] result = null;
		// Lengths up to 127 fit in one short-form byte, and 128 to 255 take 0x81 plus one byte, so
		// 200 gives 81 C8.
		if (length <= 0x7f) {
			result = new byte[]{(byte)(length)};
		} else if (length <= 0xff) {
			result = new byte[]{(byte)(0x81), (byte)(length)};
		} else {
			// Longer lengths start with 0x80 ORed with the count of length bytes, followed by the
			// bytes from SizeUtil.
			byte[] l = SizeUtil.bigIntToRawBytes(BigInteger.valueOf(length));
			result = new byte[1 + l.length];
			byte[] size = {(byte)(0x80 | (byte)(l.length))};
			System.arraycopy(size, 0, result, 0, size.length);
			System.arraycopy(l, 0, result, 1, l.length);
		}

		return result;
	}
}
