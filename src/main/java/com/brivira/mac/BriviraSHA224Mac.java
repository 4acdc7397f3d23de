/*
 * Fixes the shared HSM MAC engine to the SHA-224 algorithm code.
 */
package com.brivira.mac;

import com.brivira.cfm2.Util;

public class BriviraSHA224Mac extends BriviraMac {

    public BriviraSHA224Mac() {
        // MAC length 28 bytes.
        super(Util.SHA224_TYPE, 28);
    }

}
