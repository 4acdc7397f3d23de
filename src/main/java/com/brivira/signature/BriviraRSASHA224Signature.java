package com.brivira.signature;

public class BriviraRSASHA224Signature extends BriviraRSASignature {

    public BriviraRSASHA224Signature() {
        // Hash type 6 (SHA-224); encodeHash wraps the digest in DigestInfo.
        super(6);
    }
}
