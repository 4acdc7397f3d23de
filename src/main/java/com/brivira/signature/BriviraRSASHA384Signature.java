package com.brivira.signature;

public class BriviraRSASHA384Signature extends BriviraRSASignature {

    public BriviraRSASHA384Signature() {
        // Hash type 4 (SHA-384); encodeHash wraps the digest in DigestInfo.
        super(4);
    }

}
