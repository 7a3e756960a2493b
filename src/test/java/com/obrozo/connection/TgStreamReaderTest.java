/*
 * Drives TgStreamReader end to end through a fake headset socket and records every callback as a
 * line of text. One test sends a valid packet in three pieces and then a packet with a wrong
 * checksum, unplugs, stops, and compares the whole list of lines, so order and duplicates matter.
 */
package com.obrozo.connection;

import static com.brinodex.eegmeditation.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import headset.Headset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's rules, driven through the socket stream: checksums, 0x83 rows, split packets. */
@RunWith(RobolectricTestRunner.class)
public class TgStreamReaderTest {
    /**
     * Filled on the main thread by the posted callbacks and read there by idleUntil.
     */
    private final List<String> received = new ArrayList<>();

    private final TgStreamHandler handler = new TgStreamHandler() {
        @Override
        public void onStatesChanged(int connectionStates) {
            received.add("state " + connectionStates);
        }

        @Override
        public void onRecordFail(int flag) {
        }

        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum) {
            received.add("checksum fail " + Arrays.toString(Arrays.copyOf(payload, length)) + " " + checksum);
        }

        @Override
        public void onDataReceived(int datatype, int data, Object obj) {
            // obj is null for one-byte rows, so only band rows add the eight values.
            EEGPower p = (EEGPower) obj;
            received.add(datatype + " " + data + (p == null ? "" : " " + Arrays.toString(new int[] {p.delta, p.theta,
                p.lowAlpha, p.highAlpha, p.lowBeta, p.highBeta, p.lowGamma, p.middleGamma})));
        }
    };

    @Test
    public void readsSplitPacketsDropsBadChecksumsAndDecodesBandPowers() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Headset headset = new Headset("EEG headset");
        TgStreamReader reader = new TgStreamReader(adapter, handler);
        reader.connect();
        // start needs the socket, so the test waits for state 2 first.
        idleUntil(() -> received.contains("state 2"));
        reader.start();

        // 16777215 is the largest 3-byte value, and 65536 checks the top byte of a value.
        byte[] good = Headset.packet("26 61 1 256 65536 16777215 70000 3 4 5");
        // Sleeps between the pieces so the reader sees the packet split across separate reads.
        headset.send(Arrays.copyOfRange(good, 0, 3));
        Thread.sleep(20);
        headset.send(Arrays.copyOfRange(good, 3, 20));
        Thread.sleep(20);
        headset.send(Arrays.copyOfRange(good, 20, good.length));
        // Payload 05 28 sums to 45, which needs checksum 210, so 0 fails, but the failure is still
        // reported because the reader is started.
        headset.send(new byte[] {(byte) 0xAA, (byte) 0xAA, 2, 0x05, 40, 0x00});
        // The stream's end makes the reader report state 5; stop then adds 4.
        headset.unplug();
        idleUntil(() -> received.contains("state 5"));
        reader.stop();
        idleUntil(() -> received.contains("state 4"));

        assertEquals(Arrays.asList("state 2", "2 26", "5 61", "131 0 [1, 256, 65536, 16777215, 70000, 3, 4, 5]",
                "checksum fail [5, 40] 0", "state 5", "state 4"), received);
    }
}
