/*
 * Background loop that cuts the headset byte stream into packets and passes each whole one to its
 * TgStreamReader: to packet when the checksum matches and to checksumFail otherwise. It runs until
 * destroy sets the volatile flag, or until next turns the stream's end into an EOFException, so
 * one catch covers both an ended stream and a failed read.
 */
package com.obrozo.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads headset packets: 0xAA 0xAA, a length byte (at most 169), the payload, and a checksum
 * byte that is the inverted low 8 bits of the payload's sum. The end of the stream or a read
 * error reports state 5 unless the thread was destroyed.
 */
final class ReaderThread extends Thread {
    private static final int SYNC = 0xAA;
    private static final int MAX_PAYLOAD = 169;

    private final TgStreamReader reader;
    private final InputStream in;
    private volatile boolean destroyed;

    ReaderThread(TgStreamReader reader, InputStream in) {
        this.reader = reader;
        this.in = in;
    }

    @Override
    public void run() {
        try {
            while (!destroyed) {
                // Both sync bytes must arrive in order; a mismatch drops back here and the search
                // resumes at the following byte.
                if (next() != SYNC || next() != SYNC) continue;
                // A length byte equal to 0xAA counts as one more sync byte, so a run such as AA AA
                // AA 04 still finds length 4.
                int length = next();
                while (length == SYNC) length = next();
                if (length > MAX_PAYLOAD) continue;
                byte[] payload = new byte[length];
                int sum = 0;
                for (int i = 0; i < length; i++) {
                    payload[i] = (byte) next();
                    sum += payload[i] & 0xFF;
                }
                int checksum = next();
                // Example: payload 05 28 sums to 45, so only checksum 210 is accepted.
                if ((~sum & 0xFF) == checksum) {
                    reader.packet(payload);
                } else {
                    reader.checksumFail(payload, checksum);
                }
            }
        } catch (IOException e) {
            // After destroy the failing read is expected, so nothing is reported.
            if (!destroyed) reader.changeState(5);
        }
    }

    private int next() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    /** Ends the thread; a read in progress is interrupted. */
    public void destroy() {
        destroyed = true;
        interrupt();
    }
}
