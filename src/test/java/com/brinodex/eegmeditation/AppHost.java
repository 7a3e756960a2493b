/*
 * Base for the app's Robolectric tests: before each test it turns Bluetooth on, creates a Headset,
 * records every media source the app loads and builds MainActivity. Tests drive the app with tap,
 * send readings through the headset and read the screen through the small view helpers. The reader
 * works on real background threads, so anything that waits on headset data goes through idleUntil,
 * which keeps running the main looper until a condition holds.
 */
package com.brinodex.eegmeditation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import headset.Headset;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The host's and the user's part for the app's tests: Bluetooth on, the headset paired, taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /** Band powers, delta .. middleGamma, whose formula index is 61 (41 with minus20). */
    static final String MID = "400000 200000 150000 100000 60000 40000 30000 50000";
    /** Formula index 84. */
    static final String HIGH = "300000 150000 200000 140000 50000 30000 30000 50000";
    /** Formula index 11. */
    static final String LOW = "600000 300000 30000 20000 150000 120000 30000 50000";

    /**
     * Replaced on each start, so the helpers always read the latest activity.
     */
    MainActivity activity;
    Headset headset;
    /**
     * Every data source the app hands to a MediaPlayer, in order; mediaPlayed only checks whether
     * a sound was ever loaded.
     */
    final List<DataSource> media = new ArrayList<>();

    @Before
    public void startApp() {
        // Must be on before the activity is built; ScreenTest shows that with it off, the activity
        // finishes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        headset = new Headset("EEG headset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            media.add(source);
            // An empty MediaInfo lets any source prepare without a real file.
            return new ShadowMediaPlayer.MediaInfo();
        });
        start();
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reports each of the four sounds to the pool as loaded successfully.
        for (int sound : new int[] {R.raw.ton1, R.raw.noise, R.raw.connect, R.raw.signallost}) {
            shadowOf(activity.sp).notifyResourceLoaded(sound, true);
        }
    }

    void tap(int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean showing(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** The drawable resource that the signal icon shows. */
    int signalIcon() {
        ImageView icon = activity.findViewById(R.id.image_connect);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    int soundsPlayed(int rawId) {
        return shadowOf(activity.sp).getResourcePlaybacks(rawId).size();
    }

    boolean mediaPlayed(int rawId) {
        return media.contains(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + rawId));
    }

    void connect() {
        // Counts toasts before the tap and waits for a new one, so it returns at the first toast
        // the connect attempt shows, whichever it is.
        int toasts = ShadowToast.shownToastCount();
        tap(R.id.headsetButton);
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** Sends count readings of "poorSignal meditation" and the band powers. */
    void send(int count, int poorSignal, int meditation, String bands) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each call sends one packet built from a text of ten numbers: poor signal,
            // meditation, then the eight band powers.
            headset.send(Headset.packet(poorSignal + " " + meditation + " " + bands));
        }
    }

    /** Connects and sends one good reading of meditation 50, which starts the session by itself. */
    void startSession() throws Exception {
        connect();
        send(1, 0, 50, MID);
        // The session timer reads 1 once that first reading is counted.
        idleUntil(() -> text(R.id.sessionTimeValue).equals("1"));
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier done) {
        // Uses a wall-clock deadline because the data comes from real threads, not from the
        // looper's virtual time.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks the reader has posted so far; the 2 ms sleep gives the background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
