/*
 * Callback set that TgStreamReader calls through its main-thread Handler; onRecordFail is never
 * called by it.
 */
package com.obrozo.connection;

/**
 * Receives what TgStreamReader reads from the headset, always on the main thread.
 * Connection states: 2 connected, 4 stopped, 5 disconnected, 9 no data within the time-out.
 * Data types: 2 poor signal, 5 meditation, 131 band powers (obj is an EEGPower).
 */
public interface TgStreamHandler {
    void onStatesChanged(int connectionStates);

    void onRecordFail(int flag);

    /**
     * TgStreamReader always passes payload.length as length, and only while started.
     */
    void onChecksumFail(byte[] payload, int length, int checksum);

    void onDataReceived(int datatype, int data, Object obj);
}
