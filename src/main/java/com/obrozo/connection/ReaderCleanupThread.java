package com.obrozo.connection;

final class ReaderCleanupThread extends Thread {
    ReaderCleanupThread() {
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        ReaderThread r = null;
        if (TgStreamReader.w != null) {
            r = TgStreamReader.w;
        }
        // Does nothing when no reader is set; otherwise destroys it, then clears the field.
        if (r != null) {
            r.destroy();
            TgStreamReader.w = null;
        }
    }
}
