/*
 * ECDSA signing and verifying with the hash type fixed to SHA384_TYPE.
 */
package com.brivira.signature;

import com.brivira.cfm2.Util;

public class BriviraECDSASHA384Signature extends BriviraECDSASignature {

    public BriviraECDSASHA384Signature() {
        super(Util.SHA384_TYPE);
    }

}
