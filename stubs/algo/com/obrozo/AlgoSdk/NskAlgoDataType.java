// Replacement for the algorithm SDK (outside code on a native library that no registry serves).
package com.obrozo.AlgoSdk;

public enum NskAlgoDataType {
    /** Poor signal: 0 good .. 200 no contact. */
    NSK_ALGO_DATA_TYPE_PQ(1),
    /** Meditation: 0..100. */
    NSK_ALGO_DATA_TYPE_MED(2);

    public final int value;

    NskAlgoDataType(int value) {
        this.value = value;
    }
}
