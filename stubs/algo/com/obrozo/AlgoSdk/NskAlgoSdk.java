// Replacement for the algorithm SDK (outside code on a native library that no registry serves):
// it keeps the algorithm's state, turns poor-signal values into signal-quality levels and reports
// meditation values as the meditation index while running.
package com.obrozo.AlgoSdk;

public class NskAlgoSdk {
    public interface OnStateChangeListener {
        void onStateChange(int state, int reason);
    }

    public interface OnSignalQualityListener {
        void onSignalQuality(int level);
    }

    public interface OnMedAlgoIndexListener {
        void onMedAlgoIndex(int value);
    }

    private NskAlgoState state = NskAlgoState.NSK_ALGO_STATE_UNINTIED;
    private int types;
    private OnStateChangeListener stateListener;
    private OnSignalQualityListener signalQualityListener;
    private OnMedAlgoIndexListener medListener;

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    public void setOnSignalQualityListener(OnSignalQualityListener listener) {
        signalQualityListener = listener;
    }

    public void setOnMedAlgoIndexListener(OnMedAlgoIndexListener listener) {
        medListener = listener;
    }

    public void NskAlgoInit(int types, String dataPath) {
        if (state != NskAlgoState.NSK_ALGO_STATE_UNINTIED) return;
        this.types = types;
        moveTo(NskAlgoState.NSK_ALGO_STATE_INITED);
    }

    public void NskAlgoStart(boolean bBlocking) {
        if (state == NskAlgoState.NSK_ALGO_STATE_INITED || state == NskAlgoState.NSK_ALGO_STATE_PAUSE) {
            moveTo(NskAlgoState.NSK_ALGO_STATE_RUNNING);
        }
    }

    public void NskAlgoPause() {
        if (state == NskAlgoState.NSK_ALGO_STATE_RUNNING) moveTo(NskAlgoState.NSK_ALGO_STATE_PAUSE);
    }

    public void NskAlgoStop() {
        if (state == NskAlgoState.NSK_ALGO_STATE_RUNNING || state == NskAlgoState.NSK_ALGO_STATE_PAUSE) {
            moveTo(NskAlgoState.NSK_ALGO_STATE_STOP);
        }
    }

    public void NskAlgoUninit() {
        if (state != NskAlgoState.NSK_ALGO_STATE_UNINTIED) moveTo(NskAlgoState.NSK_ALGO_STATE_UNINTIED);
    }

    public void NskAlgoDataStream(int type, short[] data, int length) {
        for (int i = 0; i < length; i++) {
            if (type == NskAlgoDataType.NSK_ALGO_DATA_TYPE_PQ.value
                    && state != NskAlgoState.NSK_ALGO_STATE_UNINTIED && signalQualityListener != null) {
                signalQualityListener.onSignalQuality(signalQuality(data[i]));
            } else if (type == NskAlgoDataType.NSK_ALGO_DATA_TYPE_MED.value
                    && state == NskAlgoState.NSK_ALGO_STATE_RUNNING
                    && (types & NskAlgoType.NSK_ALGO_TYPE_MED.value) != 0 && medListener != null) {
                medListener.onMedAlgoIndex(data[i]);
            }
        }
    }

    /** 0 is GOOD, 1..50 MEDIUM, 51..100 LOW, 101..150 WEAK, 151..199 POOR, 200 and up NOT DETECTED. */
    private static int signalQuality(int poorSignal) {
        if (poorSignal >= 200) return NskAlgoSignalQuality.NSK_ALGO_SQ_NOT_DETECTED.ordinal();
        return (Math.max(poorSignal, 0) + 49) / 50;
    }

    private void moveTo(NskAlgoState newState) {
        state = newState;
        if (stateListener != null) {
            stateListener.onStateChange(newState.value, NskAlgoState.NSK_ALGO_REASON_BY_USER.value);
        }
    }
}
