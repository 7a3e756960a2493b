/*
 * Checks what MainActivity shows with no headset: the settings chosen at first start, the refusal
 * to run with Bluetooth off, the two info panels with Back, and that Back saves every setting and
 * the next start restores them. Each test uses the activity AppHost built and builds a second one
 * where needed.
 */
package com.brinodex.eegmeditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start, the info panels and Back. */
public class ScreenTest extends AppHost {
    /**
     * RadioGroup returns -1 when no button in the group is checked.
     */
    private int checked(int groupId) {
        return ((RadioGroup) activity.findViewById(groupId)).getCheckedRadioButtonId();
    }

    private boolean ticked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /**
     * Connect is the only usable button at first; Start, Stop and the graph wait for a session.
     */
    @Test
    public void startShowsTheDefaultSettingsAndNeedsBluetooth() {
        assertEquals(R.id.radio3, checked(R.id.radio_group_threshold));
        assertEquals(R.id.radio21, checked(R.id.radio_gr_thr_up));
        assertEquals(R.id.radio32, checked(R.id.radio_sound));
        assertEquals(R.id.radio13, checked(R.id.radio_group_timer1));
        assertEquals(R.id.stopsessionlevel2, checked(R.id.radio_group_stopsessionlevel));
        assertEquals(R.id.stopsessiontime3, checked(R.id.radio_group_stopsessiontime));
        assertEquals(R.id.radio34, checked(R.id.radio_gr_rule));
        assertFalse(ticked(R.id.timer_checkbox) || ticked(R.id.stopSession_checkbox) || ticked(R.id.minus20));
        assertTrue(enabled(R.id.headsetButton));
        assertFalse(enabled(R.id.startButton) || enabled(R.id.stopButton) || showing(R.id.graph));

        // Bluetooth is turned off after AppHost's start, so only this second activity sees it off;
        // that activity shows the toast and finishes itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Please enable your Bluetooth and re-run this program !", ShadowToast.getTextOfLatestToast());
        assertTrue(off.isFinishing());
    }

    @Test
    public void infoPanelsOpenAndBackClosesThem() {
        // Pairs each info button with the panel it opens.
        int[][] buttonsAndPanels = {{R.id.infoButton1, R.id.infoButton}, {R.id.infoButton2, R.id.ideaButton2}};
        for (int[] buttonAndPanel : buttonsAndPanels) {
            tap(buttonAndPanel[0]);
            assertTrue(showing(buttonAndPanel[1]));
            // An open panel hides the main buttons, and Back brings them back instead of
            // finishing.
            assertFalse(showing(R.id.headsetButton) || showing(R.id.infoButton1));
            activity.onBackPressed();
            assertFalse(showing(buttonAndPanel[1]));
            assertTrue(showing(R.id.headsetButton) && showing(R.id.infoButton1));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void backSavesEverySettingAndTheNextStartRestoresThem() {
        // One tap per setting group and checkbox; radio16 belongs to radio_group_timer2.
        tap(R.id.radio6, R.id.radio22, R.id.radio31, R.id.timer_checkbox, R.id.radio16, R.id.stopSession_checkbox,
                R.id.stopsessionlevel5, R.id.stopsessiontime4, R.id.radio33, R.id.minus20);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // All settings are kept as one digit string under this key and are compared here as a
        // whole.
        String saved = activity.getSharedPreferences("eegsettings", Context.MODE_PRIVATE).getString("3122322321", null);
        assertEquals("6211615411", saved);

        // Builds a fresh activity, which reads the saved string back into the views.
        start();
        assertEquals(R.id.radio6, checked(R.id.radio_group_threshold));
        assertEquals(R.id.radio22, checked(R.id.radio_gr_thr_up));
        assertEquals(R.id.radio31, checked(R.id.radio_sound));
        // Choosing radio16 leaves the first timer group with nothing checked, and this survives
        // the restart.
        assertEquals(-1, checked(R.id.radio_group_timer1));
        assertEquals(R.id.radio16, checked(R.id.radio_group_timer2));
        assertEquals(R.id.stopsessionlevel5, checked(R.id.radio_group_stopsessionlevel));
        assertEquals(R.id.stopsessiontime4, checked(R.id.radio_group_stopsessiontime));
        assertEquals(R.id.radio33, checked(R.id.radio_gr_rule));
        assertTrue(ticked(R.id.timer_checkbox) && ticked(R.id.stopSession_checkbox) && ticked(R.id.minus20));
    }
}
