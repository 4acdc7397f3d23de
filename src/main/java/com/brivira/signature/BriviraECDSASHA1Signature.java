/*
 * ECDSA signing and verifying with the hash type fixed to SHA1_TYPE.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraECDSASHA1Signature extends BriviraECDSASignature {

    public BriviraECDSASHA1Signature() {
        super(Util.SHA1_TYPE);
    }
}
