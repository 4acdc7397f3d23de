package com.brivira.asn1;

// TODO: Maybe represent the end of the decode differently
// TODO: Should be an interface probably or at least have accessors for
//       tag type.
/**
 * Each tag type to be parsed should subclass this.
 * @deprecated
 */
@Deprecated
public class Tag {
	/**
	 * Only subclasses and this package can create tags. The class holds no data itself.
	 */
	protected Tag(){}
}
