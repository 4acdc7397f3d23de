/*
 * Requests the FIPS generator mode and limits each engineNextBytes call to 8000 bytes.
 */
package com.brivira.random;

public class BriviraSecureRandomFips extends BriviraSecureRandom {

    private static final int MAX_SUPPORTED_MSG_LEN = 8000;

    private static final long serialVersionUID = 1L;

    @Override
    int getMaxSize() {
        return MAX_SUPPORTED_MSG_LEN;
    }

    public BriviraSecureRandomFips() {
        super(true);
    }
}
