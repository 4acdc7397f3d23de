package com.brivira.messagedigest;

public class BriviraSHA224MessageDigest extends BriviraMessageDigest {

    public BriviraSHA224MessageDigest() {
        // Algorithm id 6 for native calls; digest length 28 bytes.
        super(6, 28);
    }

}
