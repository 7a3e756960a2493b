// Replacement for the algorithm SDK (outside code on a native library that no registry serves).
package com.obrozo.AlgoSdk;

/** The algorithm's states, and the reason passed with each change. */
public enum NskAlgoState {
    NSK_ALGO_STATE_INITED(1),
    NSK_ALGO_STATE_RUNNING(2),
    NSK_ALGO_STATE_PAUSE(3),
    NSK_ALGO_STATE_STOP(4),
    NSK_ALGO_STATE_UNINTIED(5),
    NSK_ALGO_REASON_BY_USER(16);

    public final int value;

    NskAlgoState(int value) {
        this.value = value;
    }
}
