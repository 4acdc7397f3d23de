/*
 * ECDSA signing and verifying with the hash type fixed to SHA224_TYPE.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraECDSASHA224Signature extends BriviraECDSASignature {

    public BriviraECDSASHA224Signature() {
        super(Util.SHA224_TYPE);
    }
}
