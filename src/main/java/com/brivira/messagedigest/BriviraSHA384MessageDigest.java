/*
 * Fixes the shared digest engine to the SHA-384 algorithm code from Util.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.Util;

public class BriviraSHA384MessageDigest extends BriviraMessageDigest {

    public BriviraSHA384MessageDigest() {
        // Digest length 48 bytes.
        super(Util.SHA384_TYPE, 48);
    }

}
