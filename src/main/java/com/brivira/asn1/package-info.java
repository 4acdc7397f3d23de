/**
 * Marks the whole ASN.1 DER parsing and encoding package deprecated.
 */
@Deprecated
package com.brivira.asn1;
