package com.brivira.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is used to provide a unique id used to link operations.
 */
public class CryptoId {
    /**
     * atomically increment the current value and return the new value
     */
    public static int getId()  {
        // The first id is 1. After Integer.MAX_VALUE it wraps to negative values.
        return flowId.addAndGet(1);
    }

    private static AtomicInteger flowId = new AtomicInteger(0);
}
