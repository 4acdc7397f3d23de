/*
 * Fixes the shared digest engine to the SHA-224 algorithm code from Util.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

public class BriviraSHA224MessageDigest extends BriviraMessageDigest {

    public BriviraSHA224MessageDigest() {
        // Digest length 28 bytes.
        super(Util.SHA224_TYPE, 28);
    }

}
