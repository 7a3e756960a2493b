/*
 * Owns the headset link: connect opens the socket on a short-lived thread, start wraps its input
 * stream in a ReaderThread, and every result is posted through mainHandler, so the handler only
 * ever runs on the main looper. The started flag gates the data callbacks, the checksum callbacks
 * and the time-out, while state changes are always posted. Each valid packet restarts a
 * five-second timer; if it fires while started, the handler gets state 9. Calls must come in this
 * order: connect, wait for state 2, start, then stop or close.
 */
package com.obrozo.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads the paired headset over an RFCOMM socket. The socket is opened and read on background
 * threads; every callback reaches the handler on the main thread.
 */
public class TgStreamReader {
    /**
     * The standard Serial Port Profile UUID, used to look up the RFCOMM service record.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** No packet for this long while started reports state 9. */
    static final long DATA_TIME_OUT = 5000;

    /** The running ReaderThread; ReaderCleanupThread destroys it and clears the field. */
    static ReaderThread readerThread;

    private final BluetoothAdapter adapter;
    private final TgStreamHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checks started again when it runs, so after stop it reports nothing.
     */
    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            if (started) handler.onStatesChanged(9);
        }
    };
    /**
     * Written on the connect thread and read on the main thread, hence volatile.
     */
    private volatile BluetoothSocket socket;
    private volatile boolean connected;
    private volatile boolean started;

    public TgStreamReader(BluetoothAdapter adapter, TgStreamHandler handler) {
        this.adapter = adapter;
        this.handler = handler;
    }

    /** Connects the adapter's first bonded device; reports 2, or 5 when that fails. */
    public void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Takes whichever bonded device the set's iterator yields first; with none,
                    // next throws and the catch reports 5.
                    BluetoothDevice device = adapter.getBondedDevices().iterator().next();
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    s.connect();
                    // The socket is set before state 2 is posted, so a start made in response to
                    // state 2 finds it.
                    socket = s;
                    connected = true;
                    changeState(2);
                } catch (Exception e) {
                    changeState(5);
                }
            }
        }.start();
    }

    /** Starts reading packets; called on the main thread after state 2. */
    public void start() {
        try {
            // Needs the socket set by a successful connect; only an IOException from
            // getInputStream is turned into state 5.
            readerThread = new ReaderThread(this, socket.getInputStream());
        } catch (IOException e) {
            changeState(5);
            return;
        }
        // started is set and the timer armed before the thread runs, so the started check does not
        // drop the first packet, and silence from the outset still gives 9.
        started = true;
        restartTimeOut();
        readerThread.start();
    }

    /** Stops delivering data and reports 4. */
    public void stop() {
        // The reader thread keeps running; packets it still delivers are dropped by the started
        // checks in the posted runnables.
        started = false;
        mainHandler.removeCallbacks(timeOut);
        changeState(4);
    }

    /** Closes the socket and has ReaderCleanupThread destroy the reader thread. */
    public void close() {
        // Closing the socket makes the reader's blocked read fail; if that happens before the
        // thread is destroyed, ReaderThread reports state 5.
        connected = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        new ReaderCleanupThread().start();
    }

    /**
     * True from a successful connect until close; a lost link that the reader reports as 5 does
     * not clear it.
     */
    public boolean isBTConnected() {
        return connected;
    }

    private void restartTimeOut() {
        // Removing first keeps at most one time-out pending, so the five seconds always count from
        // the latest packet.
        mainHandler.removeCallbacks(timeOut);
        mainHandler.postDelayed(timeOut, DATA_TIME_OUT);
    }

    /**
     * Unlike the data callbacks, states are posted whether or not started is set, which is how 4
     * reaches the handler after stop.
     */
    void changeState(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStatesChanged(state);
            }
        });
    }

    void checksumFail(final byte[] payload, final int checksum) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started) handler.onChecksumFail(payload, payload.length, checksum);
            }
        });
    }

    /** Hands each row of a valid payload to the handler, on the main thread, while started. */
    void packet(final byte[] payload) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                restartTimeOut();
                int length = payload.length;
                int i = 0;
                // Each row is a code byte followed by its data: below 0x80, one value byte;
                // otherwise a size byte and that many bytes. Example: 02 1A 04 3D gives (2, 26)
                // then (4, 61). The loop needs at least two bytes left, so a lone trailing byte is
                // ignored.
                while (i + 1 < length) {
                    int code = payload[i++] & 0xFF;
                    if (code < 0x80) {
                        handler.onDataReceived(code, payload[i++] & 0xFF, null);
                        continue;
                    }
                    int size = payload[i++] & 0xFF;
                    // Only a 0x83 row of exactly 24 bytes that fits in the payload is decoded;
                    // other long rows are skipped by their size, and a size running past the end
                    // ends the loop.
                    if (code == 0x83 && size == 24 && i + size <= length) {
                        handler.onDataReceived(code, 0, bandPowers(payload, i));
                    }
                    i += size;
                }
            }
        });
    }

    /**
     * Reads eight unsigned 3-byte big-endian values starting at at; bytes 01 00 00 give 65536, and
     * FF FF FF gives 16777215, the largest.
     */
    private static EEGPower bandPowers(byte[] p, int at) {
        int[] v = new int[8];
        for (int k = 0; k < 8; k++, at += 3) {
            v[k] = (p[at] & 0xFF) << 16 | (p[at + 1] & 0xFF) << 8 | (p[at + 2] & 0xFF);
        }
        EEGPower power = new EEGPower();
        power.delta = v[0];
        power.theta = v[1];
        power.lowAlpha = v[2];
        power.highAlpha = v[3];
        power.lowBeta = v[4];
        power.highBeta = v[5];
        power.lowGamma = v[6];
        power.middleGamma = v[7];
        return power;
    }
}
