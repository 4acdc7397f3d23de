package com.brivira.asn1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple ASN1 DER class, usable for parsing and/or generation of byte encoded
 * ASN1 DER structures in Java. This design represents the ASN1 structure in a
 * concrete manner, rather than presuming the structure.
 *
 * @deprecated
 */
@Deprecated
abstract class ASN1 {
	protected static Logger logger = LogManager.getLogger("ASN1");

	protected static final byte INTEGER          =  0x02;
	protected static final byte BITSTRING        =  0x03;
	protected static final byte OCTETSTRING      =  0x04;
	protected static final byte NULL             =  0x05;
	protected static final byte UTF8_STRING      =  0x0c;
	protected static final byte PRINTABLE_STRING =  0x13;
	protected static final byte SEQUENCE         =  0x30;
	protected static final byte SET              =  0x31;
	protected static final byte OBJECTID         =  0x06;
	protected static final byte UNIVERSAL        =  0x00;
	/**
	 * Parser compares this with tag >> 6 on a signed byte. Tags 0x80 to 0xbf shift to -2, which is
	 * 0xfe, so this value stands for the context-specific class.
	 */
	protected static final byte CONTEXT_SPECIFIC = (byte)0xfe;
	protected static final byte BRIVIRA_CTX_1     = 0x01;
	/**
	 * Encoder ORs a tag number into this. For example 0xa0 | 0x01 gives 0xa1, which Parser reads
	 * as context class with tag number 1.
	 */
	protected static final byte CONSTRUCTED      = (byte)0xa0;

	protected static final byte UTCTIME          = (byte)0x17;

	public ASN1() {}
}
