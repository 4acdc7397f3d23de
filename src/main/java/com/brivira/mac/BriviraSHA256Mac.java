/*
 * Fixes the shared HSM MAC engine to the SHA-256 algorithm code.
 */
package com.brivira.mac;

import com.brivira.cfm2.Util;

public class BriviraSHA256Mac extends BriviraMac {

    public BriviraSHA256Mac() {
        // MAC length 32 bytes.
        super(Util.SHA256_TYPE, 32);
    }

}
