// Stand-in for the EEG headset (a device that can't be had here), for the tests and the start:
// it pairs itself with Robolectric's Bluetooth adapter and writes packets into the socket that
// the app's reader opens, then closes the stream.
package headset;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Headset {
    public Headset(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:13:EF:00:00:01");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        HeadsetSocket.latest = null;
    }

    /** The session file's readings, one packet a line; blank lines and # lines skipped. */
    public static List<byte[]> readings(Path sessionFile) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        for (String line : Files.readAllLines(sessionFile)) {
            if (!line.isBlank() && !line.startsWith("#")) packets.add(packet(line));
        }
        return packets;
    }

    /** One reading, "poorSignal meditation delta theta lowAlpha highAlpha lowBeta highBeta lowGamma middleGamma", as a packet with rows 0x02, 0x05 and 0x83. */
    public static byte[] packet(String reading) {
        String[] v = reading.trim().split("\\s+");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0x02);
        payload.write(Integer.parseInt(v[0]));
        payload.write(0x05);
        payload.write(Integer.parseInt(v[1]));
        payload.write(0x83);
        payload.write(24);
        for (int i = 2; i < 10; i++) {
            int power = Integer.parseInt(v[i]);
            payload.write(power >> 16);
            payload.write(power >> 8);
            payload.write(power);
        }
        return frame(payload.toByteArray());
    }

    /** Sync bytes, length, payload and the inverted low 8 bits of the payload's sum. */
    private static byte[] frame(byte[] payload) {
        int sum = 0;
        for (byte b : payload) sum += b & 0xFF;
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0xAA);
        packet.write(0xAA);
        packet.write(payload.length);
        packet.write(payload, 0, payload.length);
        packet.write(~sum & 0xFF);
        return packet.toByteArray();
    }

    /** Writes bytes into the socket that the reader connected, once it has connected. */
    public void send(byte[] bytes) throws IOException, InterruptedException {
        OutputStream feeder = feeder();
        feeder.write(bytes);
        feeder.flush();
    }

    /** Ends the stream, as when the headset is switched off. */
    public void unplug() throws IOException, InterruptedException {
        feeder().close();
    }

    private static OutputStream feeder() throws InterruptedException {
        BluetoothSocket socket;
        while ((socket = HeadsetSocket.latest) == null || !socket.isConnected()) {
            Thread.sleep(5);
        }
        return shadowOf(socket).getInputStreamFeeder();
    }

    /**
     * Sends each packet, intervalMs apart, then ends the stream, from a thread of its own that
     * stays alive until it has ended the stream, as the pipe needs.
     */
    public Thread play(final List<byte[]> packets, final long intervalMs) {
        Thread writer = new Thread("headset") {
            @Override
            public void run() {
                try {
                    for (byte[] packet : packets) {
                        send(packet);
                        Thread.sleep(intervalMs);
                    }
                    unplug();
                } catch (IOException | InterruptedException e) {
                    System.err.println("headset: " + e);
                }
            }
        };
        writer.setDaemon(true);
        writer.start();
        return writer;
    }
}
