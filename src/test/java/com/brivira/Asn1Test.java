/*
 * Checks the ASN.1 encoder and parser against raw DER bytes. It covers lengths that match the
 * content, UTC time text, and the contents of empty strings. It also covers an octet string whose
 * content looks like a nested sequence that would overrun its bounds.
 */
package com.brivira;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivira.asn1.BitstringTag;
import com.brivira.asn1.Encoder;
import com.brivira.asn1.IntegerTag;
import com.brivira.asn1.OctetStringTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.asn1.Tag;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class Asn1Test {

	/**
	 * Takes ints so that hex literals above 0x7F can be written without casts. Each int is
	 * narrowed to its low byte, and the whole buffer is then parsed.
	 */
	private static Tag parse(int... der) throws Exception {
		byte[] bytes = new byte[der.length];
		for (int i = 0; i < der.length; i++) {
			bytes[i] = (byte) der[i];
		}
		return new Parser().parse(ByteBuffer.wrap(bytes), bytes.length);
	}

	@Test
	void encoderWritesLengthsThatFitTheContentAndUtcTimes() {
		// -129 needs two bytes in two's complement (0xFF 0x7F), so the length byte after the tag
		// must read 2.
		byte[] integer = Encoder.encodeBigInteger(BigInteger.valueOf(-129));
		assertEquals(integer.length - 2, integer[1]);
		byte[] time = Encoder.encodeUTCTime(new Date(0));
		assertEquals("700101000000Z", new String(time, 2, time.length - 2));
	}

	@Test
	void parserReadsEmptyStringsAtTheEndAndKeepsOverrunningContentRaw() throws Exception {
		assertArrayEquals(new byte[] { 0 }, ((BitstringTag) parse(0x03, 0x01, 0x00)).getContents());
		assertArrayEquals(new byte[0], ((OctetStringTag) parse(0x04, 0x00)).getContents());
		// the octet string's content looks like a sequence that runs into the integer after it
		SequenceTag outer = (SequenceTag) parse(0x30, 0x07, 0x04, 0x02, 0x30, 0x03, 0x02, 0x01, 0x05);
		assertEquals(2, outer.size());
		assertArrayEquals(new byte[] { 0x30, 0x03 }, ((OctetStringTag) outer.elementAt(0)).getContents());
		assertEquals(BigInteger.valueOf(5), ((IntegerTag) outer.elementAt(1)).getValue());
	}
}
