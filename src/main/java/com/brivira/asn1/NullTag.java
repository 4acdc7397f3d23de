package com.brivira.asn1;

/** @deprecated */
@Deprecated
public class NullTag extends Tag {

	// It's just null!

}
