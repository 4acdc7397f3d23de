package com.brivira.messagedigest;

public class BriviraMD5MessageDigest extends BriviraMessageDigest {

    public BriviraMD5MessageDigest() {
        // Algorithm id 1 for native calls; digest length 16 bytes.
        super(1, 16);
    }

}
