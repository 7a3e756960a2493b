/*
 * Drives a full session through the fake headset: connecting and its retry, the signal-quality
 * icons, the meditation statistics, sound and beacon per threshold setting, the band-power formula
 * with its gamma beacon, pause and stop. Most steps send one reading and wait, through meditation,
 * until the screen shows its value, so each assertion sees every earlier reading handled.
 */
package com.brinodex.eegmeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jjoe64.graphview.GraphView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Connect, signal quality, the meditation session, the band formula, pause, stop. */
public class SessionTest extends AppHost {
    /**
     * Reads a private int flag of MainActivity by reflection; 1 means that stream plays.
     */
    private boolean playing(String stream) {
        return ReflectionHelpers.<Integer>getField(activity, stream) == 1;
    }

    private void meditation(int value, String bands) throws Exception {
        send(1, 0, value, bands);
        // A value of 0 shows as "--", so the wait matches that instead.
        idleUntil(() -> text(R.id.medText).trim().equals(value == 0 ? "--" : String.valueOf(value)));
    }

    @Test
    public void connectRetriesAfterATimeOutBeforeAGoodSignal() throws Exception {
        connect();
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals("NSK_ALGO_STATE_INITED | NSK_ALGO_REASON_BY_USER", text(R.id.stateText));
        // Connect stays disabled while connected.
        assertFalse(enabled(R.id.headsetButton));

        // With no data for five seconds, the app reports a time-out and connects again by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowToast.showedToast("Time out, retrying..."));
        idleUntil(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
        meditation(50, MID);
        assertEquals("1", text(R.id.sessionTimeValue));
    }

    @Test
    public void eachSignalLevelHasItsIconAndTheFirstGoodOneStartsTheSession() throws Exception {
        connect();
        // Each poor-signal value with the icon it must show, from no contact to good; meditation 0
        // at any of them keeps Start disabled.
        int[][] levels = {{200, R.drawable.connect_nosignal0}, {160, R.drawable.connect_nosignal1},
            {120, R.drawable.connect_1dot2}, {80, R.drawable.connect_2dots3}, {30, R.drawable.connect_3dots4}};
        for (int[] level : levels) {
            send(1, level[0], 0, MID);
            idleUntil(() -> signalIcon() == level[1] && text(R.id.stateText).equals("Waiting for good signal"));
            assertFalse(enabled(R.id.startButton));
        }
        meditation(50, MID);
        // Two good readings arrive, yet the connect sound plays only once, at the first.
        meditation(60, MID);
        assertEquals(R.drawable.connect_ok5, signalIcon());
        assertEquals("NSK_ALGO_STATE_RUNNING | NSK_ALGO_REASON_BY_USER", text(R.id.stateText));
        assertTrue(enabled(R.id.startButton));
        assertEquals("Pause", text(R.id.startButton));
        assertEquals(1, soundsPlayed(R.raw.connect));
    }

    @Test
    public void meditationValuesGiveTheSessionStatistics() throws Exception {
        // radio33 chooses the meditation rule for the over-threshold counts.
        tap(R.id.radio33);
        connect();
        for (int value : new int[] {80, 95, 60, 90, 85}) meditation(value, MID);
        // The 0 reading shows "--", blanks the average and hides the beacon, but is not counted.
        meditation(0, MID);
        assertEquals("   ", text(R.id.medAverageLevel));
        assertFalse(showing(R.id.medBeacon));
        meditation(88, MID);
        // Seven readings less the 0 give 6. Over the threshold are 80, 95, 90, 85 and 88, giving 5
        // (60 is not). 90 or more gives 2. The longest run of 80 or more is 90, 85, 88, because
        // the 0 does not break it, giving 3. The average is 498 / 6 = 83.
        assertEquals("6", text(R.id.sessionTimeValue));
        assertEquals("5", text(R.id.medTimeValue));
        assertEquals("2", text(R.id.med90value));
        assertEquals("3", text(R.id.med80MaxValue));
        assertEquals("83", text(R.id.medAverageLevel));
        assertTrue(showing(R.id.medBeacon));
    }

    @Test
    public void soundFollowsTheThresholdDirectionAndSoundChoice() throws Exception {
        tap(R.id.radio33);
        startSession();
        // Above the threshold the beacon shows, and the default sound choice radio32 plays the
        // second stream.
        meditation(80, MID);
        assertTrue(showing(R.id.medBeacon));
        assertTrue(playing("isplaying2") && !playing("isplaying1"));
        // radio31 switches playback to the first stream at the next reading.
        tap(R.id.radio31);
        meditation(81, MID);
        assertTrue(playing("isplaying1") && !playing("isplaying2"));
        // Below the threshold, both the beacon and the sound stop.
        meditation(70, MID);
        assertFalse(showing(R.id.medBeacon) || playing("isplaying1") || playing("isplaying2"));

        // radio22 reverses the sound direction: sound plays below the threshold and stops above
        // it, while the beacon still marks values above.
        tap(R.id.radio22);
        meditation(71, MID);
        assertFalse(showing(R.id.medBeacon));
        assertTrue(playing("isplaying1"));
        meditation(80, MID);
        assertTrue(showing(R.id.medBeacon));
        assertFalse(playing("isplaying1") || playing("isplaying2"));
    }

    @Test
    public void bandPowersGiveTheFormulaAndTheGammaBeacon() throws Exception {
        startSession();
        meditation(51, MID);
        // Shown as formula / average; one MID reading gives 61 for both.
        assertEquals("61 / 61", text(R.id.formulaAndAverageValue));
        // minus20 lowers the formula by 20, so MID then gives 41.
        tap(R.id.minus20);
        meditation(52, MID);
        meditation(53, MID);
        assertEquals("41 / 54", text(R.id.formulaAndAverageValue));
        assertFalse(showing(R.id.medBeacon));
        tap(R.id.minus20);
        // HIGH gives formula 84; after five such readings, the default formula rule shows the
        // beacon.
        for (int value = 60; value < 65; value++) meditation(value, HIGH);
        assertTrue("the formula rule follows the formula", showing(R.id.medBeacon));

        // Only middleGamma changes, from 50000 to 70000, since " 50000" occurs nowhere else in
        // MID.
        String gammaBands = MID.replace(" 50000", " 70000");
        meditation(56, gammaBands);
        meditation(57, gammaBands);
        assertFalse(showing(R.id.gamma2beacon));
        // The gamma beacon appears at the third such reading in a row and gives way to its light
        // after a normal one.
        meditation(58, gammaBands);
        assertTrue(showing(R.id.gamma2beacon));
        meditation(59, MID);
        assertFalse(showing(R.id.gamma2beacon));
        assertTrue(showing(R.id.gamma2beaconLight));
    }

    @Test
    public void startButtonPausesAndResumes() throws Exception {
        // startSession leaves the session time at 1.
        startSession();
        tap(R.id.startButton);
        assertEquals("Resume", text(R.id.startButton));
        assertEquals("NSK_ALGO_STATE_PAUSE | NSK_ALGO_REASON_BY_USER", text(R.id.stateText));
        // Readings while paused still update the signal icon but are not counted: after Resume,
        // one reading brings the time to 2.
        send(1, 30, 99, MID);
        idleUntil(() -> signalIcon() == R.drawable.connect_3dots4);
        tap(R.id.startButton);
        assertEquals("Pause", text(R.id.startButton));
        meditation(70, MID);
        assertEquals("2", text(R.id.sessionTimeValue));
    }

    @Test
    public void stopEndsTheSessionWithTheFormulaAverageAndTheGraph() throws Exception {
        startSession();
        meditation(60, MID);
        tap(R.id.stopButton);
        // After stop, only the formula average is shown; two MID readings give 61.
        assertEquals("61", text(R.id.formulaAndAverageValue));
        assertEquals("NSK_ALGO_STATE_UNINTIED | NSK_ALGO_REASON_BY_USER", text(R.id.stateText));
        assertTrue(enabled(R.id.headsetButton));
        assertFalse(enabled(R.id.startButton) || enabled(R.id.stopButton));
        idleUntil(() -> showing(R.id.graph));
        assertEquals(2, ((GraphView) activity.findViewById(R.id.graph)).getSeries().size());
        // A stop by the user does not play the signal-lost sound.
        assertEquals(0, soundsPlayed(R.raw.signallost));
    }
}
