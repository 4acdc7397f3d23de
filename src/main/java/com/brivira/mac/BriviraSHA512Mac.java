package com.brivira.mac;

public class BriviraSHA512Mac extends BriviraMac {

    public BriviraSHA512Mac() {
        // Algorithm id 5 for native calls; MAC length 64 bytes.
        super(5, 64);
    }

}
