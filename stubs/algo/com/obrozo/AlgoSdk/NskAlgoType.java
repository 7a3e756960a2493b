// Replacement for the algorithm SDK (outside code on a native library that no registry serves).
package com.obrozo.AlgoSdk;

public enum NskAlgoType {
    NSK_ALGO_TYPE_MED(2);

    public final int value;

    NskAlgoType(int value) {
        this.value = value;
    }
}
