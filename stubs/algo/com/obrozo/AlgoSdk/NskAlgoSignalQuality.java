// Replacement for the algorithm SDK (outside code on a native library that no registry serves).
package com.obrozo.AlgoSdk;

/** Signal-quality levels; a level reported to the listener is the index in this order. */
public enum NskAlgoSignalQuality {
    NSK_ALGO_SQ_GOOD("GOOD"),
    NSK_ALGO_SQ_MEDIUM("MEDIUM"),
    NSK_ALGO_SQ_LOW("LOW"),
    NSK_ALGO_SQ_WEAK("WEAK"),
    NSK_ALGO_SQ_POOR("POOR"),
    NSK_ALGO_SQ_NOT_DETECTED("NOT DETECTED");

    private final String text;

    NskAlgoSignalQuality(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
