/*
 * ECDSA signing and verifying with the hash type fixed to SHA512_TYPE.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraECDSASHA512Signature extends BriviraECDSASignature {

    public BriviraECDSASHA512Signature() {
        super(Util.SHA512_TYPE);
    }
}
