/*
 * Covers the three ways a session ends without the Stop button: the session timer reaching its
 * length, the auto stop on a falling window average, and a lost link followed by the data
 * time-out. Each case waits through awaitEnd, because the end comes from data handled on the main
 * looper.
 */
package com.brinodex.eegmeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The session timer, the auto stop, and a time-out or link loss. */
public class SessionEndTest extends AppHost {
    /**
     * An ended session shows as Connect enabled again, the graph drawn and Stop disabled.
     */
    private void awaitEnd() {
        idleUntil(() -> enabled(R.id.headsetButton) && showing(R.id.graph));
        assertFalse(enabled(R.id.stopButton));
    }

    @Test
    public void timerRingsTheBellsAndStopsAfterTheChosenNumberOfValues() throws Exception {
        // radio11 is the timer length under test: startSession counts 1, 58 more reach 59 without
        // the bells, and the 60th ends the session showing 1:00.
        tap(R.id.timer_checkbox, R.id.radio11);
        startSession();
        send(58, 0, 70, MID);
        idleUntil(() -> text(R.id.sessionTimeValue).equals("59"));
        assertFalse(mediaPlayed(R.raw.bells));
        send(1, 0, 70, MID);
        awaitEnd();
        assertTrue(mediaPlayed(R.raw.bells));
        assertEquals("1:00", text(R.id.sessionTimeValue));
    }

    @Test
    public void autoStopWhenTheWindowAverageFallsBelowTheLevelForEitherRule() throws Exception {
        // Level 1, window 1 and the meditation rule radio33; connect alone starts the session at
        // the first good reading.
        tap(R.id.stopSession_checkbox, R.id.stopsessionlevel1, R.id.stopsessiontime1, R.id.radio33);
        connect();
        // Meditation rule: a low formula does not stop it; 125 values of 80, then 10s: the
        // average of the last 20 values, read across the ring's end, falls below 55 at value 133.
        send(125, 0, 80, LOW);
        send(20, 0, 10, HIGH);
        awaitEnd();
        assertTrue(mediaPlayed(R.raw.stopsession));
        assertEquals("2:13", text(R.id.sessionTimeValue));

        // With the formula rule, meditation stays high, so only the change from HIGH to LOW bands
        // ends the session.
        tap(R.id.radio34);
        connect();
        send(125, 0, 80, HIGH);
        send(20, 0, 80, LOW);
        awaitEnd();
        assertEquals("2:16", text(R.id.sessionTimeValue));
    }

    @Test
    public void linkLossThenTimeOutEndTheSessionWithOneSignalLostSound() throws Exception {
        startSession();
        // A lost link plays the signal-lost sound but leaves the session running.
        headset.unplug();
        idleUntil(() -> soundsPlayed(R.raw.signallost) == 1);
        assertTrue(enabled(R.id.stopButton));

        // Five seconds without packets fire the reader's data time-out, which ends the session;
        // the sound is still counted once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowToast.showedToast("Get data time out!"));
        awaitEnd();
        assertEquals(1, soundsPlayed(R.raw.signallost));
    }
}
