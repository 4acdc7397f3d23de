/*
 * Decodes DER bytes from a ByteBuffer into a tree of Tag objects by recursive descent. parse reads
 * one tag byte and passes control to a helper, which reads the length with parseSize and consumes
 * the content; the buffer position is the only cursor they share. Containers call
 * parseSequenceType, which calls parse again until the container's end position is reached. Octet
 * and bit strings whose content starts with a SEQUENCE byte are first tried as nested items and
 * are rewound to raw bytes if that fails.
 */
package com.brivira.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Simple ASN1 DER parser for byte encoded ASN1 DER structures. The parsed
 * structure is represented as a tree of {@link Tag} objects.
 * @deprecated
 */
@Deprecated
public class Parser extends ASN1 {
	/**
	 * Flag that steers whether integers are returned as signed BigIntegers
	 * or unsigned BigIntegers.
	 */
	private boolean signedInts;

	/**
	 * Integers default to unsigned, so a content byte of FF parses as 255 and not as -1.
	 */
	public Parser() {
		this.signedInts = false;
	}

	public Parser(boolean signedInts) {
		this.signedInts = signedInts;
	}

	// Null return corresponds to a clean exit (buffer exhausted or
	// topPosition reached). Errors are reported through exceptions.
	public Tag parse(ByteBuffer buf, int topPosition) throws BriviraParserException {
		Tag res = null;
		byte tag;
		byte tagClass;

		// Parsing stops when the buffer is empty or the position equals topPosition, so a negative
		// topPosition parses until the buffer runs out. An item that ends past topPosition does
		// not stop the loop, so callers compare the final position to catch that case.
		if (buf.hasRemaining() && buf.position() != topPosition) {
			tag = buf.get();
			// The shift is signed, so the class bits come out sign-extended: 0x30 gives 0
			// (UNIVERSAL), while 0xA1, which is -95 as a byte, gives -2, the value of
			// CONTEXT_SPECIFIC. Other classes fall to the default and throw.
			tagClass = (byte)(tag >> 6);

			logger.trace("tag {} tag class {}", tag, tagClass);

			switch(tagClass) {
				case UNIVERSAL:
					switch(tag) {
						case SEQUENCE:
							logger.trace(
									"Parsing Sequence - Remaining {}",
									buf.remaining()
									);
							res = parseSequence(buf);
							break;
						case BITSTRING:
							logger.trace(
									"Parsing Bitstring - Remaining {}",
									buf.remaining()
									);
							res = parseBitString(buf);
							break;
						case OBJECTID:
							logger.trace(
									"Parsing ObjectId - Remaining {}",
									buf.remaining()
									);
							res = parseObjectId(buf);
							break;
						case OCTETSTRING:
							logger.trace(
									"Parsing OctetBitstring - Remaining {}",
									buf.remaining()
									);
							res = parseOctetString(buf);
							break;
						case NULL:
							logger.trace(
									"Parsing NULL - Remaining {}",
									buf.remaining()
									);
							res = parseNull(buf);
							break;
						case INTEGER:
							logger.trace(
									"Parsing Integer - Remaining {}",
									buf.remaining()
									);
							res = parseInteger(buf);
							break;
						default:
							logger.trace(
									"Parsing UnknownTag - Remaining {}",
									buf.remaining()
									);
							throw new BriviraParserException(
									"BUG: Unsupported universal tag type " + tag
									);
					}
					break;
				case CONTEXT_SPECIFIC:
					// Only the low five bits are checked here, so both 0x81 and 0xA1 reach
					// BRIVIRA_CTX_1 and are parsed as a container.
					byte contextTagType = (byte)(tag & 0x1f);
					switch(contextTagType) {
						case BRIVIRA_CTX_1:
							res = parseBriviraContext1(buf);
							break;
						default:
							throw new BriviraParserException(
									"BUG: Unsupported context specific tag type " + contextTagType
									);
					}
					break;
					default:
						throw new BriviraParserException(
								"BUG: Unsupported tagClass " + tagClass
								);
			}
		}
		else {
			if (buf.hasRemaining()) {
				logger.trace("Reached position {}", buf.position());
			}
			else {
				logger.trace("Buffer is done");
			}
		}

		return res;
	}

	private int parseSize(ByteBuffer buf) throws BriviraParserException {
		// Every successful return has also been checked to fit in what is left of the buffer, so
		// the bulk gets that follow cannot underflow.
		byte b = buf.get();
		byte[] intbytes = null;
		int res = 0;
		BigInteger sizeBig;

		if ((b & 0x80) > 0) {
			// Long form: low bits give the number of following size bytes
			int sizeLen = b & 0x7f;
			if (sizeLen <= 0 || buf.remaining() < sizeLen) {
				throw new BriviraParserException(
						"Parsed a required size of " + sizeLen +
						" for holding size but buffer only has " +
						buf.remaining() + " bytes remaining"
						);
			}
			logger.trace("Need {} bytes for size", sizeLen);
			intbytes = new byte[sizeLen];
			buf.get(intbytes);
			// The length bytes are read as unsigned big-endian, so 82 01 2C gives 300. Values
			// above Integer.MAX_VALUE fail intValueExact and are rethrown as a parser exception.
			sizeBig = new BigInteger(1, intbytes);
			try {
				res = sizeBig.intValueExact();
				logger.trace("Got a size of {} remaining {}", res, buf.remaining());
			} catch (ArithmeticException ex) {
				throw new BriviraParserException(ex);
			}
		}
		else {
			// This is the short form: the high bit is clear, so the value is already between 0 and
			// 127.
			res = (int)b;
		}

		if (res < 0 || buf.remaining() < res) {
			throw new BriviraParserException(
					"Parsed a required size of " + res +
					" for holding data but buffer only has " +
					buf.remaining() + " bytes remaining"
					);
		}

		return res;
	}

	private Tag parseBriviraContext1(ByteBuffer buf) throws BriviraParserException {
		int size = parseSize(buf);
		return parseSequenceType(buf, size, new BriviraContext1Tag());
	}

	private Tag parseOctetString(ByteBuffer buf) throws BriviraParserException {
		int startPosition = buf.position();
		int size = parseSize(buf);
		int nextChar = buf.position();
		// Reading the first content byte moves the position, so it is reset to nextChar before the
		// items are parsed. An empty string skips the read.
		int firstContentByte = size > 0 ? buf.get() : 0;
		Tag res = null;

		if (firstContentByte == SEQUENCE) {
			buf.position(nextChar);
			try {
				res = parseSequenceType(buf, size, new OctetStringTag());
				// Items that run past the content make it raw bytes after all.
				if (buf.position() != nextChar + size) {
					res = null;
				}
			} catch (BriviraParserException ex) {
				logger.catching(ex);
				logger.info("Failed to parse as a sequence, will parse as a simple bitstring");
			}
		}

		if (res == null) {
			// The buffer is rewound to the length bytes and they are read again, so the fallback
			// does not depend on where a failed item parse stopped.
			buf.position(startPosition);

			int len = parseSize(buf);
			byte [] contents = new byte[len];
			buf.get(contents);
			res = new OctetStringTag(contents);
		}

		return res;
	}

	private Tag parseNull(ByteBuffer buf) {
		// One byte, the length, is consumed, and no content is read after it.
		buf.get();
		return new NullTag();
	}

	private Tag parseInteger(ByteBuffer buf) throws BriviraParserException {
		int szSize = parseSize(buf);
		byte[] intbytes;
		BigInteger bigInt;

		// Unlike the string types, an INTEGER with no content bytes is an error and not an empty
		// value.
		if (szSize == 0) {
			throw new BriviraParserException(
							"BUG: Zero sized integers not allowed"
							);
		}

		logger.trace("Integer is {} bytes", szSize);
		intbytes = new byte[szSize];
		buf.get(intbytes);
		// Unsigned mode reads the bytes as a magnitude and signed mode as two's complement, so 80
		// gives 128 or -128.
		if (!signedInts) {
			bigInt = new BigInteger(1, intbytes);
		}
		else {
			bigInt = new BigInteger(intbytes);
		}

		return new IntegerTag(bigInt);
	}

	private Tag parseObjectId(ByteBuffer buf) throws BriviraParserException {
		int size = parseSize(buf);
		byte [] id = new byte[size];
		buf.get(id);
		return new ObjectidTag(id);
	}

	private Tag parseBitString(ByteBuffer buf) throws BriviraParserException {
		Tag res = null;
		int startPosition = buf.position();
		int size = parseSize(buf);

		// Skip the unused-bits byte
		buf.get();
		int nextChar = buf.position();
		// size counts the unused-bits byte, so items are tried only when more than one content
		// byte is left, and item parsing uses size - 1.
		int firstContentByte = size > 1 ? buf.get() : 0;

		if (firstContentByte == SEQUENCE) {
			buf.position(nextChar);
			try {
				res = parseSequenceType(buf, size - 1, new BitstringTag());
				// Items that run past the content make it raw bytes after all.
				if (buf.position() != nextChar + size - 1) {
					res = null;
				}
			} catch (BriviraParserException ex) {
				logger.catching(ex);
				logger.info("Failed to parse as a sequence, will parse as a simple bitstring");
			}
		}

		if (res == null) {
			buf.position(startPosition);
			// The raw contents keep the leading unused-bits byte, because the fallback rereads all
			// size bytes from just after the length.
			int len = parseSize(buf);
			byte [] contents = new byte[len];
			buf.get(contents);
			logger.trace("Bitstring tag parsed as a simple type of {} bytes", contents.length);
			res = new BitstringTag(contents);
		}

		return res;
	}

	private Tag parseSequence(ByteBuffer buf) throws BriviraParserException {
		int size = parseSize(buf);
		// A plain SEQUENCE has no raw fallback: items that stop short of this end, or run past it,
		// throw.
		int endPosition = buf.position() + size;
		logger.trace(
				"Starting sequence of size {} buffer has {} bytes",
				size,
				buf.remaining()
				);

		Tag res = parseSequenceType(buf, size, new SequenceTag());

		if (buf.position() != endPosition) {
			throw new BriviraParserException(
						String.format(
							"BUG: Expected struct to end at %d but " +
							"it ended at %d",
							endPosition,
							buf.position()
						));
		}

		return res;
	}

	private Tag parseSequenceType(ByteBuffer buf, int size, SequenceTag container) throws BriviraParserException {
		Tag res = null;
		int pos = buf.position();
		int cnt = 0;

		logger.trace(
				"Starting sequence type of size {} buffer has {} bytes",
				size,
				buf.remaining()
				);
		// parse returns null at pos + size or at the end of the buffer, which ends the loop. Each
		// non-null result is a complete child, added in the order it was read.
		while((res = parse(buf, pos + size)) != null) {
			container.addItem(res);
			logger.trace(
					"Parsed item #{}, remaining {}, position {}",
					++cnt,
					buf.remaining(),
					buf.position()
					);
		}

		// The passed container itself is returned, so callers get back the subclass they chose.
		return container;
	}

}
