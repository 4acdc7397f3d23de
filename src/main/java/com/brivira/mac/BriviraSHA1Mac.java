package com.brivira.mac;

public class BriviraSHA1Mac extends BriviraMac {

    public BriviraSHA1Mac() {
        // Algorithm id 2 for native calls; MAC length 20 bytes.
        super(2, 20);
    }

}
