/*
 * ECDSA signing and verifying with the hash type fixed to SHA256_TYPE.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraECDSASHA256Signature extends BriviraECDSASignature {

    public BriviraECDSASHA256Signature()
    {
        super(Util.SHA256_TYPE);
    }
}
