/*
 * Holds a bit string either as copied raw bytes or, through the inherited item list, as nested
 * tags.
 */
package com.brivira.asn1;

/** @deprecated */
@Deprecated
public class BitstringTag extends SequenceTag {
	private byte [] contents;

	public BitstringTag() {
		super();
	}

	public BitstringTag(byte [] contents) {
		super();
		this.contents = contents.clone();
	}

	public byte [] getContents() {
		byte res[] = this.contents.clone();
		return res;
	}

}
