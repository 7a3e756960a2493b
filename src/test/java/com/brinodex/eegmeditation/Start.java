/*
 * Command-line runner that plays a recorded session through the app and prints the screen as it
 * changes. main stores its arguments in a system property and runs itself as a JUnit class, so
 * AppHost's @Before builds the activity first. run taps the named views, taps Connect and plays
 * the readings from the file at a fixed pace. It keeps printing while they play and for one second
 * after, then stops any running session and presses Back.
 */
package com.brinodex.eegmeditation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import headset.Headset;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part under Robolectric (AppHost) and runs the app as a user would.
 * Arguments: a session file of headset readings, then the ids of views to tap before Connect.
 */
public class Start extends AppHost {
    /**
     * One pace for the headset writer, the real sleep and the virtual looper time, so time-outs
     * fire about as they would live.
     */
    private static final long STEP_MS = 200;

    /**
     * The last printed value of each screen line, in print order.
     */
    private final Map<String, String> screen = new LinkedHashMap<>();
    /**
     * How many toasts print has already shown.
     */
    private int toasts;

    public static void main(String[] arguments) {
        // JUnit builds the test itself, so the arguments reach run only through this property.
        System.setProperty("start.args", String.join("\n", arguments));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when the run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("start.args").split("\n");
        print();
        for (int i = 1; i < args.length; i++) {
            System.out.println("> tap " + args[i]);
            // Names are view ids as written in the layout, looked up at run time.
            tap(activity.getResources().getIdentifier(args[i], "id", activity.getPackageName()));
        }
        System.out.println("> tap headsetButton");
        tap(R.id.headsetButton);
        Thread writer = headset.play(Headset.readings(Paths.get(args[0])), STEP_MS);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // after grows only once the writer thread has finished, so the loop runs for as long as
        // readings play and then five more steps of 200 ms.
        for (long after = 0; after < 1000; after += writer.isAlive() ? 0 : STEP_MS) {
            Thread.sleep(STEP_MS);
            main.idleFor(Duration.ofMillis(STEP_MS));
            print();
        }
        // A session still running is ended as a user would end it, to print its final screen.
        if (enabled(R.id.stopButton)) {
            System.out.println("> tap stopButton");
            tap(R.id.stopButton);
            main.idle();
            print();
        }
        System.out.println("> press Back");
        activity.onBackPressed();
        main.idle();
        System.out.println("finishing: " + activity.isFinishing());
    }

    /** Prints each line of the screen that changed since the last call. */
    private void print() {
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Map<String, String> now = new LinkedHashMap<>();
        now.put("state", text(R.id.stateText));
        now.put("signal icon", activity.getResources().getResourceEntryName(signalIcon()));
        now.put("meditation", text(R.id.medText));
        now.put("session time / over threshold / 90+ / longest 80+ / average", text(R.id.sessionTimeValue) + " / "
                + text(R.id.medTimeValue) + " / " + text(R.id.med90value) + " / " + text(R.id.med80MaxValue) + " / " + text(R.id.medAverageLevel));
        now.put("formula (value / average) / over threshold / 90+ / longest 80+", text(R.id.formulaAndAverageValue) + " / "
                + text(R.id.formulaTimeValue) + " / " + text(R.id.formula90value) + " / " + text(R.id.formula80MaxValue));
        now.put("showing", shown(R.id.medBeacon, "beacon") + shown(R.id.gamma2beacon, "gamma beacon")
                + shown(R.id.gamma2beaconLight, "gamma light") + shown(R.id.graph, "graph"));
        now.put("buttons", button(R.id.headsetButton) + button(R.id.startButton) + button(R.id.stopButton));
        now.put("sounds", "connect x" + soundsPlayed(R.raw.connect) + ", signal lost x" + soundsPlayed(R.raw.signallost)
                + (mediaPlayed(R.raw.bells) ? ", bells" : "") + (mediaPlayed(R.raw.stopsession) ? ", stop session" : ""));
        // put returns the previous value, null the first time, so every line prints once and
        // afterwards only when it changes.
        now.forEach((line, value) -> {
            if (!value.equals(screen.put(line, value))) System.out.println(line + ": " + value);
        });
    }

    private String shown(int id, String name) {
        return showing(id) ? "[" + name + "] " : "";
    }

    private String button(int id) {
        Button button = activity.findViewById(id);
        // A disabled button is shown with "(off)".
        return "[" + button.getText() + (button.isEnabled() ? "] " : " (off)] ");
    }
}
