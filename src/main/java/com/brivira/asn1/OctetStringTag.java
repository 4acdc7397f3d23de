/*
 * Holds an octet string as copied raw bytes or, when its content parsed as items, as inherited
 * nested tags.
 */
package com.brivira.asn1;

/** @deprecated */
@Deprecated
public class OctetStringTag extends SequenceTag {
	private byte [] contents;

	public OctetStringTag() {
		super();
	}

	public OctetStringTag(byte [] contents) {
		super();
		this.contents = contents.clone();
	}

	public byte [] getContents() {
		byte res[] = this.contents.clone();
		return res;
	}

}
