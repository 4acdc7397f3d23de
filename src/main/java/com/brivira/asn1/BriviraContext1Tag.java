package com.brivira.asn1;

/**
 * Currently this is a container class for encapsulating closely related
 * (structurally but also functionally) tags.
 * @deprecated
 */
@Deprecated
public class BriviraContext1Tag extends SequenceTag {}
