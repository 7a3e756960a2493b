// Part of the headset stand-in: Robolectric hands out one socket for every connect, and a closed
// socket can't connect again, so like a real headset this gives each connect a socket of its own.
package headset;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class HeadsetSocket extends ShadowBluetoothDevice {
    static volatile BluetoothSocket latest;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        latest = Shadow.newInstanceOf(BluetoothSocket.class);
        return latest;
    }
}
