/*
 * Fixes the shared digest engine to the SHA-256 algorithm code from Util.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

public class BriviraSHA256MessageDigest extends BriviraMessageDigest {

    public BriviraSHA256MessageDigest() {
        // Digest length 32 bytes.
        super(Util.SHA256_TYPE, 32);
    }

}
