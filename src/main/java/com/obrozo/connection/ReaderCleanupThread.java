/*
 * Calls destroy on the shared reader thread stored in TgStreamReader, then clears that static
 * field.
 */
package com.obrozo.connection;

final class ReaderCleanupThread extends Thread {
    @Override
    public final void run() {
        // A local copy keeps the null check and destroy call on one reference.
        ReaderThread r = TgStreamReader.readerThread;
        if (r != null) {
            r.destroy();
            TgStreamReader.readerThread = null;
        }
    }
}
