/*
 * An ordered container of child tags that the parser fills in reading order. elementAt checks
 * bounds and throws the checked parser exception rather than an index error.
 */
package com.brivira.asn1;

import java.util.Vector;

/** @deprecated */
@Deprecated
public class SequenceTag extends Tag {
	private Vector<Tag> items = new Vector<Tag>();

	public int size() {
		return items.size();
	}

	public Tag elementAt(int index) throws BriviraParserException {
		if (index >= 0 && index < items.size()) {
			return items.elementAt(index);
		}
		else {
			throw new BriviraParserException(
						"Attempt to get item " + index + " of " +
						"tag with only " + items.size() + " items"
						);
		}
	}

	void addItem(Tag toAdd) {
		items.addElement(toAdd);
	}
}
