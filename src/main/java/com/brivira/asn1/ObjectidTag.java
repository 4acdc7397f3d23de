/*
 * Holds the content bytes of an object identifier, copied on the way in and out.
 */
package com.brivira.asn1;

/** @deprecated */
@Deprecated
public class ObjectidTag extends Tag {
	private byte [] id;

	public ObjectidTag(byte [] id) {
		super();
		this.id = id.clone();
	}

	public byte [] getId() {
		byte res [] = this.id.clone();
		return res;
	}

}
