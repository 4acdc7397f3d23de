package com.brivira.messagedigest;

public class BriviraSHA1MessageDigest extends BriviraMessageDigest {

    public BriviraSHA1MessageDigest() {
        // Algorithm id 2 for native calls; digest length 20 bytes.
        super(2, 20);
    }

}
