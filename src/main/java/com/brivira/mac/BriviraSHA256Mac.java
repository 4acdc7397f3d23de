package com.brivira.mac;

public class BriviraSHA256Mac extends BriviraMac {

    public BriviraSHA256Mac() {
        // Algorithm id 3 for native calls; MAC length 32 bytes.
        super(3, 32);
    }

}
