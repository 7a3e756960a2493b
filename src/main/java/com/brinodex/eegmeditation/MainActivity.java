/*
 * Runs a meditation-feedback session from an EEG headset reached over Bluetooth. The headset
 * button resets all per-session state, opens a TgStreamReader connection and initialises
 * NskAlgoSdk for the meditation algorithm. The reader callback forwards signal-quality and
 * meditation samples to the SDK, and it computes a band-ratio index from each EEGPower packet into
 * formulaDataInt. On a GOOD signal the algorithm starts by itself. Each meditation index the SDK
 * reports reaches medAVer on the UI thread, which updates statistics, the beacon, the looping
 * SoundPool feedback, the graph, the timer and the low-level auto stop. Settings persist as a
 * ten-digit string in SharedPreferences, loaded in onCreate and saved on back.
 */
package com.brinodex.eegmeditation;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.obrozo.AlgoSdk.NskAlgoDataType;
import com.obrozo.AlgoSdk.NskAlgoSdk;
import com.obrozo.AlgoSdk.NskAlgoSignalQuality;
import com.obrozo.AlgoSdk.NskAlgoState;
import com.obrozo.AlgoSdk.NskAlgoType;
import com.obrozo.connection.EEGPower;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;

/**
 * Implements OnLoadCompleteListener because the two looping feedback streams can only be started
 * after SoundPool finishes loading their samples.
 */
public class MainActivity extends Activity implements SoundPool.OnLoadCompleteListener {
    final String TAG = "MainActivityTag";


    private BluetoothAdapter mBluetoothAdapter;
    private TgStreamReader tgStreamReader;
    private boolean bInited = false;
    /**
     * True only while the SDK reports the RUNNING state; the start button pauses when this is set
     * and starts otherwise.
     */
    private boolean bRunning = false;

    private NskAlgoSdk nskAlgoSdk;
    private NskAlgoType currentSelectedAlgo;


    private TextView stateText;
    private TextView sqText;
    private TextView status2;

    private TextView medValue;
    private TextView attValue;

    public String fss;
    public String fss2;


    public double delta4;
    public double theta4;
    public double alpha14;
    public double alpha24;
    public double beta14;
    public double beta24;
    public double gamma14;
    public double gamma24;


    double totalpower;

    int screenHeight;

    private short raw_data[] = {0};
    private int raw_data_index = 0;
    private float[] output_data;
    private int output_data_count = 0;
    private int raw_data_sec_len = 85;



    /**
     * Set the first time startSession2 starts the algorithm, so later GOOD signal reports do not
     * start it again; the headset button clears it for a new session.
     */
    private boolean bRunning2 = false;
    /**
     * Set when a session ends by the stop button or disconnection; it stops the play methods from
     * resuming streams and makes signal_quality show only the no-signal icon.
     */
    private boolean bRunning3s = false;
    /**
     * Set on the first GOOD signal of a session and cleared by the headset button; before it is
     * set, a connection timeout retries, and after it a timeout ends the session.
     */
    private boolean bRunning4g = false;
    /**
     * Makes signal_lost play its sound at most once per session; the stop button sets it first, so
     * a manual stop stays silent.
     */
    private boolean bRunning5sound = false;

    private EditText text;


    /**
     * Latest meditation index from the SDK, where 0 means no valid value; the formula statistics
     * are skipped while it is 0.
     */
    public int medLastValue = 0;
    /**
     * Value the beacon and sound compare with the threshold, taken from either the meditation
     * index or the formula index depending on the selected rule.
     */
    public int beaconValue = 0;


    /**
     * Four-slot histories of square-rooted relative band powers, all written at arrayPointer, so
     * the formula can average the last four EEGPower packets.
     */
    double[] deltaArray = new double[4];
    double[] thetaArray = new double[4];

    double[] alpha1Array = new double[4];
    double[] alpha2Array = new double[4];

    double[] beta1Array = new double[4];
    double[] beta2Array = new double[4];


    double formulaDataTemp;

    /**
     * arrayPointer cycles 0 to 3 over the four-slot histories; arrayPointerStarter counts the
     * first three packets so the slots can be pre-filled.
     */
    int arrayPointer = 0;
    int arrayPointerStarter = 0;
    /**
     * Latest formula index: 1 to 100 after clamping, or 0 before any packet or when the band
     * powers give NaN.
     */
    int formulaDataInt = 0;
    /**
     * X coordinate of the next graph point; 0 tells graph1 to create fresh series, and the headset
     * button resets it to 0 for each session.
     */
    double graphX = 0;
    /**
     * Number of points appended so far; graph1 passes it as the series maximum so no point is ever
     * dropped, and the final graph uses it as the X range.
     */
    int graphL = 0;

    SharedPreferences mSettings;


    LineGraphSeries<DataPoint> series; // линия для медитации
    LineGraphSeries<DataPoint> formulaS; // линия для формулы


    private boolean infoButtonPressed1 = false;
    private boolean infoButtonPressed2 = false;


    /**
     * Running sum and count of non-zero meditation values; medCount also drives the session timer
     * and the stop-session warm-up.
     */
    private int medTotal = 0;
    private int medCount = 0;
    private int medAverageValue = 0;

    /**
     * Running sum and count of formula values taken while both indices are non-zero; they give
     * formulaAverageValue.
     */
    private int formulaCount = 0;
    private int formulaCount2 = 0;
    private int formulaTotal = 0;
    private int formulaAverageValue = 0;

    /**
     * Formula counterparts of the meditation time counters: at or above threshold, at or above 90,
     * and the current and longest runs at or above 80.
     */
    private int formulaTime;
    private int formulaTime90plus = 0;
    private int formulaTime80plusTime = 0;
    private int formulaTime80plusTimeMax = 0;


    /**
     * Set to 1 when the user pauses, so startSession2 does not start the algorithm again on the
     * next GOOD signal; stop and disconnect reset it to 0.
     */
    private int pause = 0;
    /**
     * Counts non-zero meditation values and is shown by sessionTimeView, which formats each count
     * as one second.
     */
    private int sessionTime = 0;
    private int medTime = 0;
    private int medTime90plus = 0;
    private int medTime80plusTime = 0;
    private int medTime80plusTimeMax = 0;

    int stHour = 0;
    int stMin = 0;
    int stSec = 0;

    private Button infoButton;
    private Button infoButton1;
    private Button infoButton2;

    private Button headsetButton;
    private Button startButton;
    private Button stopButton;
    private Button cannedButton;


    /**
     * Feedback mode read from radio_gr_thr_up in medAVer: "exceeded" gives sound at or above the
     * threshold, "not reached" gives sound below it.
     */
    private String medTresholdUpDown;

    private String mTime;
    private String m90Time;
    private String formula_and_average;

    int algoTypes = 0;


    private int medTreshold;

    private int medBV;
    private int medBVs;
    private String soundType;

    /**
     * Track whether each looping stream has been resumed, so playstream1 and playstream2 resume a
     * stream only when it is not already marked as playing.
     */
    private int isplaying1 = 0;
    private int isplaying2 = 0;

    /**
     * Absolute distance between the driving index and the threshold; playstream2 turns it into the
     * noise volume.
     */
    public int diff1 =0;


    /**
     * Key under which the settings string is stored in the preferences file named by
     * APP_PREFERENCES.
     */
    public String APP_PREFERENCES_DATA = "3122322321";
    public static final String APP_PREFERENCES = "eegsettings";


    boolean formulaFlag;


    /**
     * Ring buffer of the last 120 non-zero meditation values, written at medDataArrayPointer; the
     * stop-session check reads backwards from the newest entry.
     */
    int[] medDataArray = new int[120];
    int medDataArrayPointer;
    int medDataArrayCyclePointer;


    /**
     * Ring buffer of the last 120 formula values counted in the statistics, read by the
     * stop-session check when the formula rule is active.
     */
    int[] formulaDataArray = new int[120];
    int formulaDataArrayPointer;
    int formulaDataArrayCyclePointer;



    RadioGroup radio_gr_rule;
    RadioGroup radio_group_threshold;
    RadioGroup radio_gr_thr_up;
    RadioGroup radio_sound;
    RadioGroup radio_group_timer1;
    RadioGroup radio_group_timer2;
    CheckBox timer_checkbox, minus20, stopSession_checkbox;
    RadioGroup radio_group_stopsessionlevel, radio_group_stopsessiontime;
    private String sTime;



    private ImageView mImageConnect;
    private ImageView mImageTimer;
    private TextView mInfoTextView;

    private TextView medAverageLevel;



    private Button setAlgosButton;
    private SeekBar intervalSeekBar;
    private Button setIntervalButton;


    private TextView intervalText;
    private String cfg;
    private Button bpText;


    /**
     * Sample IDs returned by SoundPool.load; only the first four are loaded.
     */
    int soundId1;
    int soundId2;
    int soundId3;
    int soundId4;
    int soundId5;
    int soundId6;
    int soundId7;
    int soundId8;
    int soundId9;

    /**
     * Stream IDs from SoundPool.play; streamId1 and streamId2 hold the looping tone and noise that
     * feedback pauses and resumes.
     */
    int streamId1;
    int streamId2;
    int streamId3;
    int streamId4;
    int streamId5;
    int streamId6;
    int streamId7;
    int streamId8;
    int streamId9;

    /**
     * Limit on how many SoundPool streams play at once, passed to both SoundPool constructors.
     */
    final int MAX_STREAMS = 5;

    SoundPool sp;


    /**
     * Number of non-zero meditation values after which the session is stopped with bells, while
     * med_timer_on is set; values run from 60 to 3600.
     */
    int med_timer;
    boolean med_timer_on;

    /**
     * When set, 20 is subtracted from the averaged formula value before clamping.
     */
    boolean minus20flag;

    /**
     * Enables the automatic stop when the recent average of the driving index drops below
     * stopSessionLevel.
     */
    boolean stopSessionFlag;


    /**
     * Three-slot ring of truncated middle-gamma powers, written at gamma2avers, which cycles 0 to
     * 2; their sum is compared with 200000 to toggle the gamma beacon.
     */
    int gamma2aver1s;
    int gamma2aver2s;
    int gamma2aver3s;
    int gamma2avers;

    /**
     * gamma2aversflag is true while the gamma sum is above the limit; gamma2aversflagSession
     * remembers that it was above at least once this session.
     */
    boolean gamma2aversflag;
    boolean gamma2aversflagSession;


    /**
     * Loop index and sum for the stop-session average, which covers the last stopSessionTime
     * entries of the matching ring buffer.
     */
    int stopSessionCounter;
    int stopSessionCounterSum;
    /**
     * Defaults of 60 that stay in effect when the stored settings hold no matching digit for these
     * positions.
     */
    int stopSessionTime = 60;
    int stopSessionLevel = 60;


    /**
     * Builds the sound pool and the views, loads settings into the radio groups, creates the SDK,
     * checks Bluetooth, then attaches button and SDK listeners; LoadPreferences must come after
     * the radio groups are looked up because it checks their buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Получаем Display и Point */
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // Screen height is stored here but is not read elsewhere in this class.
        screenHeight=point.y;

        // SoundPool.Builder requires API 21, so older releases use the constructor that takes a
        // music stream type.
        if (Build.VERSION.SDK_INT >= 21) {
            sp = new SoundPool.Builder()
                    .setMaxStreams(MAX_STREAMS)
                    .build();
        } else {
            sp = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        }



        // The listener is set before any load call so no load-complete callback is missed.
        sp.setOnLoadCompleteListener(this);
        // load only queues decoding; the streams cannot be played until onLoadComplete reports the
        // sample ready.
        soundId1 = sp.load(this, R.raw.ton1, 1);
        soundId2 = sp.load(this, R.raw.noise, 1);
        soundId3 = sp.load(this, R.raw.connect, 1);
        soundId4 = sp.load(this, R.raw.signallost, 1);


        mImageConnect = (ImageView)this.findViewById(R.id.image_connect);
        mImageConnect.setImageResource(R.drawable.connect_nosignal0);

        mImageTimer = (ImageView)this.findViewById(R.id.image_timer);
        mImageTimer.setImageResource(R.drawable.timer);


        TextView medBeacon = (TextView) findViewById(R.id.medBeacon);
        medBeacon.setVisibility(View.INVISIBLE);

        GraphView graph = (GraphView) findViewById(R.id.graph);
        graph.setVisibility(View.INVISIBLE);


        radio_gr_rule = (RadioGroup) findViewById(R.id.radio_gr_rule);
        radio_group_threshold = (RadioGroup) findViewById(R.id.radio_group_threshold);
        radio_gr_thr_up = (RadioGroup) findViewById(R.id.radio_gr_thr_up);
        radio_sound = (RadioGroup) findViewById(R.id.radio_sound);
        radio_group_timer1 = (RadioGroup) findViewById(R.id.radio_group_timer1);
        radio_group_timer2 = (RadioGroup) findViewById(R.id.radio_group_timer2);
        timer_checkbox = (CheckBox) findViewById(R.id.timer_checkbox);
        minus20 = (CheckBox) findViewById(R.id.minus20);
        stopSession_checkbox = (CheckBox) findViewById(R.id.stopSession_checkbox);
        radio_group_stopsessionlevel = (RadioGroup) findViewById(R.id.radio_group_stopsessionlevel);
        radio_group_stopsessiontime = (RadioGroup) findViewById(R.id.radio_group_stopsessiontime);


        // LoadPreferences fetches the same preferences file itself, so this assignment only keeps
        // mSettings set early.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);


        LoadPreferences();


        // The SDK instance is created before the Bluetooth check so onBackPressed and the
        // listeners below always have an object to call.
        nskAlgoSdk = new NskAlgoSdk();
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // finish() only schedules closing the activity, so the rest of onCreate still runs and
            // the listeners are still attached.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Toast.makeText(MainActivity.this, "Please enable your Bluetooth and re-run this program !",
                        Toast.LENGTH_LONG).show();
                finish();
            }

        }catch (Exception e){
            // If obtaining the adapter throws, onCreate returns here and none of the button or SDK
            // listeners below are attached.
            return;
        }


        headsetButton = (Button) findViewById(R.id.headsetButton);
        startButton = (Button) findViewById(R.id.startButton);
        stopButton = (Button) findViewById(R.id.stopButton);


        infoButton1 = (Button) findViewById(R.id.infoButton1);
        infoButton2 = (Button) findViewById(R.id.infoButton2);


        medValue = (TextView) findViewById(R.id.medText);
        stateText = (TextView) findViewById(R.id.stateText);



        // Opens the first info panel: hides the controls and graph, and sets infoButtonPressed1 so
        // the back button closes the panel instead of leaving the activity.
        infoButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout mInfoButton = (LinearLayout)findViewById(R.id.infoButton);
                mInfoButton.setVisibility(View.VISIBLE);

                headsetButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);

                infoButton1.setVisibility(View.INVISIBLE);
                infoButton2.setVisibility(View.INVISIBLE);

                GraphView graph = (GraphView) findViewById(R.id.graph);
                graph.setVisibility(View.INVISIBLE);

                infoButtonPressed1 = true;


                ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
                scrollView.requestFocus();
                // Scrolls back to the top so the panel always opens at its start, whatever scroll
                // position it had before.
                scrollView.scrollTo(0,0);


            }
        });

        // Same as the first info button but for the second panel, flagged by infoButtonPressed2
        // for onBackPressed.
        infoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinearLayout mInfoButton = (LinearLayout)findViewById(R.id.ideaButton2);
                mInfoButton.setVisibility(View.VISIBLE);

                headsetButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);

                infoButton1.setVisibility(View.INVISIBLE);
                infoButton2.setVisibility(View.INVISIBLE);


                GraphView graph = (GraphView) findViewById(R.id.graph);
                graph.setVisibility(View.INVISIBLE);

                infoButtonPressed2 = true;

                ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
                scrollView.requestFocus();
                scrollView.scrollTo(0,0);


            }
        });


        // Starts a new session: every counter, ring pointer, run length, gamma slot and session
        // flag goes back to zero, the old graph is cleared, a new reader connects, and the SDK is
        // initialised for the meditation algorithm.
        headsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                TextView G2Beacon = (TextView) findViewById(R.id.gamma2beaconLight);
                G2Beacon.setVisibility(View.INVISIBLE);
                G2Beacon = (TextView) findViewById(R.id.gamma2beacon);
                G2Beacon.setVisibility(View.INVISIBLE);

                // Clearing the gamma flags and slots stops the gamma beacon from carrying over
                // from the previous session.
                gamma2aversflag = false;
                gamma2aversflagSession = false;
                gamma2aver1s = 0;
                gamma2aver2s = 0;
                gamma2aver3s = 0;

                medDataArrayCyclePointer = 0;
                medDataArrayPointer = 0;
                medTotal = 0;
                medCount = 0;
                sessionTime = 0;
                medTime = 0;
                medTime90plus = 0;
                medTime80plusTime = 0;
                medTime80plusTimeMax = 0;


                formulaDataArrayCyclePointer = 0;
                formulaDataArrayPointer = 0;
                formulaTotal = 0;
                formulaCount = 0;
                formulaCount2 = 0;
                formulaTime = 0;
                formulaTime90plus = 0;
                formulaTime80plusTime = 0;
                formulaTime80plusTimeMax = 0;
                formulaAverageValue = 0;

                medLastValue = 0;
                formulaDataInt = 0;
                arrayPointerStarter = 0;
                arrayPointer = 0;
                pause = 0;
                bRunning2 = false;
                bRunning3s = false;
                bRunning4g = false;
                bRunning5sound = false;
                // Resetting graphX to 0 makes graph1 create new series on the first value of this
                // session.
                graphX = 0;
                graphL = 0;




                // The headset button stays disabled until a stop or disconnect re-enables it,
                // preventing a second connection over the first.
                headsetButton.setEnabled(false);
                stopButton.setEnabled(true);

                GraphView graph = (GraphView) findViewById(R.id.graph);
                graph.removeAllSeries();
                graph.setVisibility(View.INVISIBLE);


                System.gc();

                // Each session uses a new reader bound to the shared callback, whose connection
                // states and data drive the rest of the session.
                tgStreamReader = new TgStreamReader(mBluetoothAdapter,callback);

                if(tgStreamReader != null && tgStreamReader.isBTConnected()){
                    tgStreamReader.stop();
                    tgStreamReader.close();
                }

                // Connecting is asynchronous: the callback reports the connection state, and state
                // 2 starts the data stream.
                tgStreamReader.connect();
                algoTypes = 0;
                medValue.setText("--");


                // Algorithm types are bit values added together; only the meditation type is
                // selected, so algoTypes equals its value.
                algoTypes += NskAlgoType.NSK_ALGO_TYPE_MED.value;


                // The SDK is given the app's private files directory as its working path.
                nskAlgoSdk.NskAlgoInit(algoTypes, getFilesDir().getAbsolutePath());


            }
        });




        // Toggles the algorithm: starts it when not running; otherwise pauses, mutes both streams
        // and sets pause so startSession2 will not restart it on the next GOOD signal.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!bRunning){
                    nskAlgoSdk.NskAlgoStart(false);
                }else{
                    nskAlgoSdk.NskAlgoPause();
                    setVolumeAll0();

                    pause = 1;
                    startButton.setText(getString(R.string.resume));
                }

            }
        });


        // Ends the session by hand, setting bRunning5sound first so the signal-lost sound is not
        // played, then stopping and uninitialising the SDK and closing the reader.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bRunning5sound = true;

                nskAlgoSdk.NskAlgoStop();


                nskAlgoSdk.NskAlgoUninit();

                if(tgStreamReader != null && tgStreamReader.isBTConnected()){
                    tgStreamReader.stop();
                    tgStreamReader.close();
                }


                // Setting bRunning3s before muting stops any later playstream call from resuming a
                // stream, and makes signal_quality show only the no-signal icon.
                bRunning3s = true;
                setVolumeAll0();
                pause = 0;

                TextView medBeacon = (TextView) findViewById(R.id.medBeacon);
                medBeacon.setVisibility(View.INVISIBLE);


                TextView formulaTime = (TextView) findViewById(R.id.formulaAndAverageValue);
                if(formulaCount != 0){
                    // Integer division happens before Math.round, so a total of 500 over 7 values
                    // gives 71.
                    formulaAverageValue = Math.round(formulaTotal / formulaCount);
                    formulaTime.setText(String.valueOf(formulaAverageValue));
                }


                headsetButton.setEnabled(true);
                startButton.setEnabled(false);
                stopButton.setEnabled(false);

                // With bRunning3s already set, this call only shows the no-signal icon and mutes.
                signal_quality("NOT DETECTED");

                setVolumeAll0();
                medValue.setText("");

            }
        });





        // Translates the SDK's state and reason codes to enum names for the status line and keeps
        // bRunning and the buttons in step with the algorithm state.
        nskAlgoSdk.setOnStateChangeListener(new NskAlgoSdk.OnStateChangeListener() {
            @Override
            public void onStateChange(int state, int reason) {

                String stateStr = "";
                String reasonStr = "";

                // The reason code is looked up among the NskAlgoState values too; when no value
                // matches, its text stays empty.
                NskAlgoState[] types = NskAlgoState.values();

                for (NskAlgoState type : types) {
                    if (type.value == state)
                        stateStr = type.toString();
                }

                for (NskAlgoState type : types) {
                    if (type.value == reason)
                        reasonStr = type.toString();
                }

                final String finalState = stateStr + " | " + reasonStr;

                // The SDK may call from its own thread, so every view and field update is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        stateText.setText(finalState);

                        // Entering RUNNING relabels the start button as pause, matching the toggle
                        // in its click handler.
                        if (state == NskAlgoState.NSK_ALGO_STATE_RUNNING.value) {
                            bRunning = true;

                            startButton.setText(getString(R.string.pause));

                        } else if (state == NskAlgoState.NSK_ALGO_STATE_STOP.value) {
                            bRunning = false;

                            startButton.setEnabled(false);
                            stopButton.setEnabled(false);
                            headsetButton.setEnabled(true);

                            // On STOP the SDK is uninitialised and the reader closed here as well,
                            // so a stop the SDK starts by itself releases the same resources as
                            // the stop button.
                            nskAlgoSdk.NskAlgoUninit();

                            if(tgStreamReader != null && tgStreamReader.isBTConnected()){
                                tgStreamReader.stop();
                                tgStreamReader.close();
                            }
                            output_data_count = 0;
                            output_data = null;

                            System.gc();

                        } else if (state == NskAlgoState.NSK_ALGO_STATE_PAUSE.value) {
                            bRunning = false;
                            startButton.setText(getString(R.string.resume));

                        }else if(state == NskAlgoState.NSK_ALGO_STATE_INITED.value ||
                                state == NskAlgoState.NSK_ALGO_STATE_UNINTIED.value){
                            bRunning =false;

                        }

                    }
                });

            }
        });

        // Converts the reported quality level to its enum name and lets signal_quality update the
        // icon, the sounds and the auto-start.
        nskAlgoSdk.setOnSignalQualityListener(new NskAlgoSdk.OnSignalQualityListener() {
            @Override
            public void onSignalQuality(int level) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The level is used directly as an index into the enum values, so it must
                        // be within the declared range.
                        String quality = NskAlgoSignalQuality.values()[level].toString();
                        signal_quality(quality);
                    }
                });
            }
        });

        // Receives each meditation index, shows it padded for alignment, and hands it to medAVer
        // on the UI thread.
        nskAlgoSdk.setOnMedAlgoIndexListener(new NskAlgoSdk.OnMedAlgoIndexListener() {
            @Override
            public void onMedAlgoIndex(int value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String pmed = "";

                        // Values 1 to 9 get two leading spaces so they line up with two-digit
                        // values; 0 is shown as "  --".
                        if(value > 0 && value < 10){
                            pmed = "  " + value;
                        }else{
                           pmed = String.valueOf(value);

                        }

                        if (value == 0){
                            pmed = "  --";
                        }

                        medValue.setText(pmed);



                        medAVer(value);

                    }
                });

            }
        });




    }


    /**
     * With no info panel open, saves settings, stops the SDK, closes the reader, mutes and
     * releases the sound pool, then finishes; with a panel open it only closes that panel and
     * restores the controls.
     */
    @Override
    public void onBackPressed() {
        if((infoButtonPressed1 == false) && (infoButtonPressed2 == false)){
            SavePreferences();
            // Pausing before stopping is done only while the algorithm runs; Uninit below runs
            // either way.
            if(bRunning){
                nskAlgoSdk.NskAlgoPause();
                nskAlgoSdk.NskAlgoStop();
            }


            nskAlgoSdk.NskAlgoUninit();

            if(tgStreamReader != null && tgStreamReader.isBTConnected()){
                tgStreamReader.stop();
                tgStreamReader.close();
            }

            setVolumeAll0();

            sp.release();
            finish();
        }

        if(infoButtonPressed1 == true){
            infoButtonPressed1 = false;

            LinearLayout mInfoButton1 = (LinearLayout)findViewById(R.id.infoButton);

            mInfoButton1.setVisibility(View.INVISIBLE);
            infoButton1.setVisibility(View.VISIBLE);
            infoButton2.setVisibility(View.VISIBLE);
            headsetButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);

            // The graph is shown again only if a session has created its series.
            if(series != null){

                GraphView graph = (GraphView) findViewById(R.id.graph);
                graph.setVisibility(View.VISIBLE);

            }


        }

        if(infoButtonPressed2 == true){
            infoButtonPressed2 = false;
            LinearLayout mInfoButton2 = (LinearLayout)findViewById(R.id.ideaButton2);
            mInfoButton2.setVisibility(View.INVISIBLE);
            infoButton1.setVisibility(View.VISIBLE);
            infoButton2.setVisibility(View.VISIBLE);
            headsetButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            if(series != null){

                GraphView graph = (GraphView) findViewById(R.id.graph);
                graph.setVisibility(View.VISIBLE);

            }

        }

    }



    /**
     * Toasts are posted to the UI thread so the reader callback can call this from any thread.
     */
    public void showToast(final String msg, final int timeStyle){

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, timeStyle).show();
            }
        });

    }





    /**
     * Pauses rather than stops the looping streams so they can be resumed later, and clears both
     * playing flags so the next play call resumes them.
     */
    public void setVolumeAll0() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sp.pause(streamId1);
                sp.pause(streamId2);

                isplaying1 = 0;
                isplaying2 = 0;
            }
        });

    }


/**
 * Resumes the tone only if it is not marked as playing and the session has not ended.
 */
void playstream1 (){

       if (isplaying1 == 0 && bRunning3s == false) sp.resume(streamId1);
       isplaying1 = 1;

}

 /**
  * Pausing the tone also clears its playing flag, so the next playstream1 will resume it.
  */
 void pausestream1 (){

        sp.pause(streamId1);
        isplaying1 = 0;

}

    /**
     * Sets the noise volume from diff1 before resuming: up to 10 gives 0.5, up to 20 gives 0.65,
     * up to 30 gives 0.8, above gives 1. For example a diff1 of 15 gives 0.65.
     */
    void playstream2 (){
        if (diff1 <= 10) {
            sp.setVolume(streamId2, 0.5f, 0.5f);
        }else
        if (diff1 <= 20) {
            sp.setVolume(streamId2, 0.65f, 0.65f);
        }else
        if (diff1 <= 30) {
            sp.setVolume(streamId2, 0.8f, 0.8f);
        }else
        {sp.setVolume(streamId2, 1f, 1f);}



        // The volume is set on every call while resume happens only once, so the level follows
        // diff1 while the noise keeps playing.
        if (isplaying2 == 0 && bRunning3s == false) sp.resume(streamId2);
        isplaying2 = 1;

    }

    void pausestream2 (){

        sp.pause(streamId2);
        isplaying2 = 0;

    }




    /**
     * Handles one meditation index: re-reads the settings, updates the statistics and ring buffer,
     * drives the beacon and sound, plots the point, and checks the session timer and the
     * stop-session rule.
     */
    public void medAVer(int pmedValue) {

        medLastValue = pmedValue;

        // The radio groups are read on every call, so a setting changed during a session applies
        // from the next value; if no button is checked, the previous threshold stays.
        switch (radio_group_threshold.getCheckedRadioButtonId()) {
            case R.id.radio1:
                medTreshold = 60; break;
            case R.id.radio2:
                medTreshold = 70; break;
            case R.id.radio3:
                medTreshold = 75; break;
            case R.id.radio4:
                medTreshold = 80; break;
            case R.id.radio5:
                medTreshold = 85; break;
            case R.id.radio6:
                medTreshold = 90; break;


        }

        switch (radio_gr_thr_up.getCheckedRadioButtonId()) {
            case R.id.radio21:
                medTresholdUpDown = "exceeded";
                medBVs = 0;
                break;
            case R.id.radio22:
                medTresholdUpDown = "not reached";
                medBVs = 0;

                break;


        }

        // Choosing one sound pauses the other stream at once, so switching during a session never
        // leaves both playing.
        switch (radio_sound.getCheckedRadioButtonId()) {
            case R.id.radio31:
                soundType = "Tone";
                pausestream2();
                break;
            case R.id.radio32:
                soundType = "Noise";
                pausestream1();
                break;


        }

        // formulaFlag decides whether the beacon, sound and stop-session rule follow the formula
        // index or the meditation index.
        switch (radio_gr_rule.getCheckedRadioButtonId()) {
            case R.id.radio33:
                formulaFlag = false;
                break;
            case R.id.radio34:
                formulaFlag = true;
                break;
        }



        // Zero values are left out of every statistic and of the graph; they only blank the
        // average and hide the beacon.
        if (medLastValue != 0) {
                medTotal = medTotal + medLastValue;
                medCount++;
                // Integer division happens before rounding, so totals of 157 over 2 values give
                // 78.
                medAverageValue = Math.round(medTotal / medCount);


                medDataArray[medDataArrayPointer] = medLastValue;
                medDataArrayPointer++;
                // Wraps at 120 so the buffer keeps the newest 120 values, and medDataArrayPointer
                // always points at the oldest entry.
                if (medDataArrayPointer == 120){
                   medDataArrayPointer=0;
                }


                sessionTime++;

                if(!formulaFlag){
                    // In meditation mode diff1 is set here; in formula mode the reader callback
                    // sets it from the formula value.
                    diff1 = Math.abs(medLastValue - medTreshold);
                }

                // A value counts toward time at threshold when it is equal to or greater than the
                // threshold; for example 75 counts at a threshold of 75.
                if(medLastValue >= medTreshold) medTime++;
                if(medLastValue >= 90) medTime90plus++;

                // longest run of values at 80 or above
                if(medLastValue >= 80) {
                    medTime80plusTime++;

                    if(medTime80plusTime > medTime80plusTimeMax){
                        medTime80plusTimeMax = medTime80plusTime;
                    }
                }
                else{
                    medTime80plusTime = 0;
                }




                TextView sessionTimeValue = (TextView) findViewById(R.id.sessionTimeValue);

                TextView medTimeValue = (TextView) findViewById(R.id.medTimeValue);
                TextView med90value = (TextView) findViewById(R.id.med90value);
                TextView med80MaxValue = (TextView) findViewById(R.id.med80MaxValue);

                sessionTimeValue.setText(sessionTimeView(sessionTime));
                medTimeValue.setText(sessionTimeView(medTime));
                med90value.setText(sessionTimeView(medTime90plus));
                med80MaxValue.setText(sessionTimeView(medTime80plusTimeMax));

                TextView medAverageLevel = (TextView) findViewById(R.id.medAverageLevel);
                medAverageLevel.setText(String.valueOf(medAverageValue));


                TextView medBeacon = (TextView) findViewById(R.id.medBeacon);


                    // With the formula rule, the beacon and sound follow the latest formula value.
                    // With the meditation rule, they follow medLastValue. The graph plots both
                    // either way.
                    if(formulaFlag){
                    beaconValue = formulaDataInt;
                }else{
                        beaconValue = medLastValue;
                }



                    // In "exceeded" mode sound plays while the driving value is at or above the
                    // threshold; in the other mode sound plays while it is below, and reaching the
                    // threshold silences it.
                    if (medTresholdUpDown == "exceeded") {
                        if (beaconValue >= medTreshold) {
                            medBeacon.setVisibility(View.VISIBLE);
                            if (soundType == "Tone") {
                                playstream1();
                               pausestream2();
                            } else {
                                playstream2();
                               pausestream1();
                            }
                        } else {
                            medBeacon.setVisibility(View.INVISIBLE);
                            pausestream1();
                            pausestream2();
                        }
                    } else {
                        if (beaconValue >= medTreshold) {
                            medBeacon.setVisibility(View.VISIBLE);
                            setVolumeAll0();
                        } else {
                            medBeacon.setVisibility(View.INVISIBLE);
                            if (soundType == "Tone") {
                                playstream1();
                              pausestream2();
                            } else {
                                pausestream1();
                                playstream2();
                            }
                        }
                    }





                // Only non-zero meditation values are plotted, each paired with the formula value
                // current at that moment.
                graph1(medLastValue);




            }else{
                TextView medAverageLevel = (TextView) findViewById(R.id.medAverageLevel);
                medAverageLevel.setText("   ");

            TextView medBeacon = (TextView) findViewById(R.id.medBeacon);
            medBeacon.setVisibility(View.INVISIBLE);
            }



        // Once medCount reaches the timer length, bells play and the stop handler runs; for
        // example, a timer of 300 fires on the 300th non-zero value.
        if(med_timer_on == true &&  medCount >= med_timer){
            MediaPlayer mp = MediaPlayer.create(this, R.raw.bells);
            mp.setOnCompletionListener(releasePlayer);
            mp.start();

            // performClick runs the stop handler directly; toggling the pressed state and
            // invalidating shows the button responding.
            stopButton.performClick();
            stopButton.setPressed(true);
            stopButton.invalidate();
            stopButton.setPressed(false);
            stopButton.invalidate();

        }



        // Once more values than stopSessionTime plus 20 have been collected, averages the newest
        // stopSessionTime entries of the active ring buffer and ends the session if that average
        // is below stopSessionLevel.
        if(stopSessionFlag == true) { // Если фича включена


            if (formulaFlag == false){
                if (medCount > stopSessionTime + 20) { // если набрали сессию больше чем дистанция усреднения, то прога начнет работать
                    stopSessionCounterSum = 0;
                    // Reading starts one slot before the write pointer, which holds the newest
                    // value.
                    medDataArrayCyclePointer = medDataArrayPointer - 1;
                    for (stopSessionCounter = 0; stopSessionCounter < stopSessionTime; stopSessionCounter++) {

                        // wrap around the ring buffer
                        if (medDataArrayCyclePointer - stopSessionCounter < 0) {
                            // Wraps the read index to 119 when it would go negative. With the
                            // write pointer at 2, the start is 1: counters 0 and 1 read slots 1
                            // and 0, counter 2 resets the base to 121 and reads slot 119, and
                            // counter 3 reads 118.
                            medDataArrayCyclePointer = stopSessionCounter + 119;
                        }
                        stopSessionCounterSum = stopSessionCounterSum + medDataArray[medDataArrayCyclePointer - stopSessionCounter];
                    }
                    // Integer division truncates the average; a sum of 3590 over 60 values gives
                    // 59, which is below a level of 60 and stops the session.
                    if (stopSessionCounterSum / stopSessionTime < stopSessionLevel) {
                        MediaPlayer mp = MediaPlayer.create(this, R.raw.stopsession);
                        mp.setOnCompletionListener(releasePlayer);
                        mp.start();

                        stopButton.performClick();
                        stopButton.setPressed(true);
                        stopButton.invalidate();
                        stopButton.setPressed(false);
                        stopButton.invalidate();
                    }

                    return;
                }
            }
            else {
                // Same check on the formula ring buffer, gated by formulaCount, which only grows
                // while both indices are non-zero.
                if (formulaCount > stopSessionTime + 20) { // если набрали сессию больше чем дистанция усреднения, то прога начнет работать
                stopSessionCounterSum = 0;
                formulaDataArrayCyclePointer = formulaDataArrayPointer - 1;
                for (stopSessionCounter = 0; stopSessionCounter < stopSessionTime; stopSessionCounter++) {

                    // wrap around the ring buffer
                    if (formulaDataArrayCyclePointer - stopSessionCounter < 0) {
                        formulaDataArrayCyclePointer = stopSessionCounter + 119;
                    }
                    stopSessionCounterSum = stopSessionCounterSum + formulaDataArray[formulaDataArrayCyclePointer - stopSessionCounter];
                }
                if (stopSessionCounterSum / stopSessionTime < stopSessionLevel) {
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.stopsession);
                    mp.setOnCompletionListener(releasePlayer);
                    mp.start();

                    stopButton.performClick();
                    stopButton.setPressed(true);
                    stopButton.invalidate();
                    stopButton.setPressed(false);
                    stopButton.invalidate();
                }

                return;
            }
            }

        }
    }


    /**
     * Appends one point per non-zero meditation value to the meditation and formula series; the
     * series are only attached to the GraphView when the connection state reaches 4.
     */
    public void graph1(int medPoint) {

        // A graphX of 0 means a new session, so both series are recreated and the previous
        // session's data is dropped.
        if (graphX == 0) {
                series = new LineGraphSeries<>();
                formulaS = new LineGraphSeries<>();

        }


        graphX = graphX + 1;

        graphL++;

        // Passing the growing graphL as the maximum point count keeps every point; the final false
        // leaves the series unsorted by insertion.
        series.appendData(new DataPoint(graphX, medPoint), false, graphL, false);
        formulaS.appendData(new DataPoint(graphX, formulaDataInt), false, graphL, false);


        TextView formulaAndAverageValue = (TextView) findViewById(R.id.formulaAndAverageValue);
        TextView formulaTimeValue = (TextView) findViewById(R.id.formulaTimeValue);
        TextView formula90value = (TextView) findViewById(R.id.formula90value);
        TextView formula80MaxValue = (TextView) findViewById(R.id.formula80MaxValue);
        // The current value and average are shown only once a non-zero formula average exists.
        if (formulaAverageValue != 0) {
            formula_and_average = String.valueOf(formulaDataInt);
            formula_and_average = formula_and_average + " / " + String.valueOf(formulaAverageValue);
            formulaAndAverageValue.setText(formula_and_average);
        }

        formulaTimeValue.setText(sessionTimeView(formulaTime));
        formula90value.setText(sessionTimeView(formulaTime90plus));
        formula80MaxValue.setText(sessionTimeView(formulaTime80plusTimeMax));


    }

    /**
     * Starts both looping streams when the callback reports sample id 3, then pauses them at once,
     * so feedback later only needs to resume them.
     */
    @Override
    public void onLoadComplete(SoundPool sp, int sampleId, int status) {


        if (sampleId == 3){
            // Loop value -1 repeats the sample without end at priority 2; this sp parameter hides
            // the field of the same name.
            streamId1 = sp.play(soundId1, 1, 1, 2, -1, 1);
            streamId2 = sp.play(soundId2, 1, 1, 2, -1, 1);
            sp.pause(streamId1);
            sp.pause(streamId2);

        }
    }



    /**
     * Handles the reader's connection states and incoming packets; packets feed the SDK, and
     * EEGPower packets also update the formula index and the gamma beacon.
     */
    private TgStreamHandler callback = new TgStreamHandler() {

        @Override
        public void onStatesChanged(int connectionStates) {

            switch (connectionStates) {
                // State 9: before a good signal the reader is closed and reconnected; after one,
                // the session ends as on stop and the signal-lost sound plays.
                case 9:

                    if (bRunning4g != true){


                        if(tgStreamReader != null && tgStreamReader.isBTConnected()){
                            tgStreamReader.stop();
                            tgStreamReader.close();
                        }

                        // The reconnect reuses the existing reader object.
                        tgStreamReader.connect();

                        showToast("Time out, retrying...", Toast.LENGTH_SHORT);
                    }
                    else{
                        showToast("Get data time out!", Toast.LENGTH_SHORT);


                        nskAlgoSdk.NskAlgoStop();

                        nskAlgoSdk.NskAlgoUninit();


                        if(tgStreamReader != null && tgStreamReader.isBTConnected()){
                            tgStreamReader.stop();
                            tgStreamReader.close();
                        }


                        headsetButton.setEnabled(true);
                        startButton.setEnabled(false);
                        stopButton.setEnabled(false);

                        TextView medBeacon = (TextView) findViewById(R.id.medBeacon);
                        medBeacon.setVisibility(View.INVISIBLE);

                        pause = 0;
                        bRunning = false;

                        setVolumeAll0();
                        signal_quality("NOT DETECTED");

                        signal_lost();

                    }



                    break;
                // State 2: the stream is started only after the connection is reported, since
                // reading needs an open link.
                case 2:

                    showToast("Connected", Toast.LENGTH_SHORT);

                    tgStreamReader.start();



                    break;

                // State 5 mutes feedback and plays the signal-lost sound if a good signal was seen
                // earlier.
                case 5:
                    setVolumeAll0();
                    signal_lost();
                    break;
                // State 4 only ends the session when a good signal was seen; it then shows the
                // recorded graph with X from 0 to graphL and Y from 0 to 100.
                case 4:

                    if (bRunning4g == true) {

                        headsetButton.setEnabled(true);
                        startButton.setEnabled(false);
                        stopButton.setEnabled(false);

                        TextView medBeacon = (TextView) findViewById(R.id.medBeacon);
                        medBeacon.setVisibility(View.INVISIBLE);

                        pause = 0;

                        bRunning = false;
                        // Setting bRunning3s here keeps later play calls from resuming sound after
                        // the link is gone.
                        bRunning3s = true;
                        setVolumeAll0();

                        signal_quality("NOT DETECTED");

                        signal_lost();

                        // show the recorded session graph
                        if(series != null){
                            GraphView graph = (GraphView) findViewById(R.id.graph);
                            graph.getViewport().setXAxisBoundsManual(true);
                            graph.getViewport().setMinX(0);
                            graph.getViewport().setMaxX(graphL);
                            graph.getViewport().setYAxisBoundsManual(true);
                            graph.getViewport().setMinY(0);
                            graph.getViewport().setMaxY(100);
                            graph.setVisibility(View.VISIBLE);

                            series.setThickness(2);
                            graph.addSeries(series);

                            formulaS.setThickness(2);
                            // The formula line is drawn in magenta to tell it apart from the
                            // meditation line.
                            formulaS.setColor(Color.MAGENTA);
                            graph.addSeries(formulaS);
                        }
                    }


                    break;
            }
        }

        @Override
        public void onRecordFail(int flag) {

        }

        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum) {

        }


        // Posts each packet to LinkDetectedHandler, then forwards signal-quality and meditation
        // samples to the SDK one at a time and handles EEGPower packets here.
        @Override
        public void onDataReceived(int datatype, int data, Object obj) {
            Message msg = LinkDetectedHandler.obtainMessage();
            msg.what = datatype;
            msg.arg1 = data;
            msg.obj = obj;

            LinkDetectedHandler.sendMessage(msg);

            switch (datatype) {
                // Each quality sample is wrapped in a one-element array because the SDK stream
                // call takes an array and a length.
                case 2:
                    short[] pq = {(short) data};
                    nskAlgoSdk.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_PQ.value, pq, 1);

                    break;
                case 5:
                    short[] med = {(short) data};
                    nskAlgoSdk.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_MED.value, med, 1);

                    break;
                case 131:
                    // Case 131 packets carry an EEGPower object, read from obj: msg belongs to
                    // LinkDetectedHandler once sent and may already be recycled.
                    EEGPower power = (EEGPower)obj;



                    delta4 = power.delta;
                    theta4 = power.theta;
                    alpha14 = power.lowAlpha;
                    alpha24 = power.highAlpha;
                    beta14 = power.lowBeta;
                    beta24 = power.highBeta;
                    gamma14 = power.lowGamma;
                    gamma24 = power.middleGamma;




                    // Total power leaves out the gamma bands, so the six relative powers below are
                    // shares of delta through high beta.
                    totalpower =  delta4 + theta4 + alpha14 + alpha24 + beta14 + beta24;

                    // Each band is taken as the square root of its share; for example delta 25
                    // over a total of 100 gives sqrt(0.25) = 0.5.
                    deltaArray[arrayPointer] = Math.sqrt(delta4 / totalpower);
                    thetaArray[arrayPointer] = Math.sqrt(theta4 / totalpower);
                    alpha1Array[arrayPointer] = Math.sqrt(alpha14 / totalpower);
                    alpha2Array[arrayPointer] = Math.sqrt(alpha24 / totalpower);
                    beta1Array[arrayPointer] = Math.sqrt(beta14 / totalpower);
                    beta2Array[arrayPointer] = Math.sqrt(beta24 / totalpower);






                    // Pre-fills the four-slot history so the average below never includes empty
                    // slots. The first reading is copied into all four slots. The second and third
                    // readings each overwrite slot 3 with themselves. From the fourth reading on,
                    // each slot holds a real reading.
                    if (arrayPointerStarter == 0) {

                        deltaArray[1] = deltaArray[0];
                        thetaArray[1] = thetaArray[0];
                        alpha1Array[1] = alpha1Array[0];
                        alpha2Array[1] = alpha2Array[0];
                        beta1Array[1] = beta1Array[0];
                        beta2Array[1] = beta2Array[0];

                        deltaArray[2] = deltaArray[0];
                        thetaArray[2] = thetaArray[0];
                        alpha1Array[2] = alpha1Array[0];
                        alpha2Array[2] = alpha2Array[0];
                        beta1Array[2] = beta1Array[0];
                        beta2Array[2] = beta2Array[0];

                        deltaArray[3] = deltaArray[0];
                        thetaArray[3] = thetaArray[0];
                        alpha1Array[3] = alpha1Array[0];
                        alpha2Array[3] = alpha2Array[0];
                        beta1Array[3] = beta1Array[0];
                        beta2Array[3] = beta2Array[0];

                        arrayPointerStarter = 1;


                    }else if(arrayPointerStarter == 1){

                        deltaArray[3] = deltaArray[1];
                        thetaArray[3] = thetaArray[1];
                        alpha1Array[3] = alpha1Array[1];
                        alpha2Array[3] = alpha2Array[1];
                        beta1Array[3] = beta1Array[1];
                        beta2Array[3] = beta2Array[1];
                        arrayPointerStarter = 2;

                    }else if(arrayPointerStarter == 2){

                        deltaArray[3] = deltaArray[2];
                        thetaArray[3] = thetaArray[2];
                        alpha1Array[3] = alpha1Array[2];
                        alpha2Array[3] = alpha2Array[2];
                        beta1Array[3] = beta1Array[2];
                        beta2Array[3] = beta2Array[2];
                        arrayPointerStarter = 3;

                    }

                    arrayPointer++;
                    // Wraps after slot 3 so the histories always hold the four newest packets.
                    if(arrayPointer == 4){
                        arrayPointer = 0;
                    }


                    // band ratio index, averaged over the four stored readings
                   formulaDataTemp = (alpha1Array[0] + alpha2Array[0] * 0.8) * 75 / (beta1Array[0] + beta2Array[0] + thetaArray[0] * 0.4 + deltaArray[0] * 0.08) - 10;
                    formulaDataTemp = formulaDataTemp + (alpha1Array[1] + alpha2Array[1] * 0.8) * 75 / (beta1Array[1] + beta2Array[1] + thetaArray[1] * 0.4 + deltaArray[1] * 0.08) - 10;
                    formulaDataTemp = formulaDataTemp + (alpha1Array[2] + alpha2Array[2] * 0.8) * 75 / (beta1Array[2] + beta2Array[2] + thetaArray[2] * 0.4 + deltaArray[2] * 0.08) - 10;
                    formulaDataTemp = formulaDataTemp + (alpha1Array[3] + alpha2Array[3] * 0.8) * 75 / (beta1Array[3] + beta2Array[3] + thetaArray[3] * 0.4 + deltaArray[3] * 0.08) - 10;

                    // Worked example with all four slots equal to alpha1 .5, alpha2 .4, beta1 .4,
                    // beta2 .3, theta .5, delta .5. Numerator is (0.5 + 0.32) * 75 = 61.5.
                    // Denominator is 0.4 + 0.3 + 0.2 + 0.04 = 0.94. 61.5 / 0.94 - 10 gives about
                    // 55.4. With minus20 that becomes 35.4, and the cast below gives 35.
                    formulaDataTemp = formulaDataTemp / 4;

                    if(minus20flag) formulaDataTemp = formulaDataTemp - 20;

                    // Clamping keeps the index within the graph's 0 to 100 Y range.
                    if(formulaDataTemp > 100) formulaDataTemp = 100;
                    if(formulaDataTemp < 1) formulaDataTemp = 1;



                    // The clamps above keep the value in 1..100 before truncation. If all six band
                    // powers are 0, the ratios are NaN. Neither clamp catches NaN, and the cast
                    // then gives 0, which the check below keeps out of the statistics.
                    formulaDataInt = (int) formulaDataTemp;



                    // Rotates the newest middle-gamma power through three slots; after the third
                    // packet the sum covers the last three packets.
                    if (gamma2avers == 0)
                        gamma2aver1s = (int) gamma24;

                    if (gamma2avers == 1)
                        gamma2aver2s = (int) gamma24;

                    if (gamma2avers == 2)
                        gamma2aver3s = (int) gamma24;

                    gamma2avers++;
                    if (gamma2avers > 2)
                        gamma2avers = 0;

                    // The beacon lights when the three-packet sum rises above 200000; for example
                    // three readings of 70000 sum to 210000 and light it.
                    if(gamma2aver1s + gamma2aver2s + gamma2aver3s > 200000) {
                        if (gamma2aversflag == false) {
                            TextView G2Beacon = (TextView) findViewById(R.id.gamma2beaconLight);
                            G2Beacon.setVisibility(View.INVISIBLE);
                            G2Beacon = (TextView) findViewById(R.id.gamma2beacon);
                            G2Beacon.setVisibility(View.VISIBLE);
                            gamma2aversflag = true;
                            gamma2aversflagSession = true;
                        }
                    }
                    else{
                        // When the sum drops back, the live beacon is hidden and its lighter
                        // variant is shown, marking that the limit was passed this session.
                        if(gamma2aversflag == true){
                            gamma2aversflag = false;
                            TextView G2Beacon = (TextView) findViewById(R.id.gamma2beacon);
                            G2Beacon.setVisibility(View.INVISIBLE);
                            if(gamma2aversflagSession) {
                                G2Beacon = (TextView) findViewById(R.id.gamma2beaconLight);
                                G2Beacon.setVisibility(View.VISIBLE);

                            }
                        }
                    }



                    // Formula values are counted only once a meditation value exists, so formula
                    // statistics and the stop-session ring start together with the meditation
                    // data.
                    if ((formulaDataInt!=0) && (medLastValue!=0)){

                    formulaTotal = formulaTotal + formulaDataInt;
                    formulaCount++;
                    // Same integer average as the meditation statistics; a total of 500 over 7
                    // values gives 71.
                    formulaAverageValue = Math.round(formulaTotal / formulaCount);


                    formulaDataArray[formulaDataArrayPointer] = formulaDataInt;
                    formulaDataArrayPointer++;
                        if (formulaDataArrayPointer == 120){
                            formulaDataArrayPointer=0;
                        }


                    if (formulaFlag == true){
                        // In formula mode diff1 follows the formula value, so the noise volume
                        // tracks its distance from the threshold.
                        diff1 = Math.abs(formulaDataInt - medTreshold);
                    }

                        if(formulaDataInt >= medTreshold) formulaTime++;
                        if(formulaDataInt >= 90) formulaTime90plus++;

                        // longest run of values at 80 or above
                        if(formulaDataInt >= 80) {
                        formulaTime80plusTime++;

                        if(formulaTime80plusTime > formulaTime80plusTimeMax){
                            formulaTime80plusTimeMax = formulaTime80plusTime;
                        }
                    }
                    else{
                        formulaTime80plusTime = 0;
                    }


                    }



                    break;
            }

        }


    };





    /**
     * Receives a message for every packet from onDataReceived but does nothing beyond the base
     * handler.
     */
    private Handler LinkDetectedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    // Each bells / stop-session player is released once its sound has played.
    private final MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };


    /**
     * Plays the signal-lost sound once, and only if a good signal had been reached and the session
     * was not stopped by hand.
     */
    public void signal_lost(){

        if (bRunning4g == true && bRunning5sound != true) {

            sp.play(soundId4, 1, 1, 2, 0, 1);
            bRunning5sound = true;

        }
    }


    /**
     * Maps quality names to connection icons, mutes on NOT DETECTED and POOR, and on GOOD starts
     * the algorithm and plays the connect sound once; after a session ends it always shows no
     * signal and mutes.
     */
    public void signal_quality(String quality){

        mImageConnect = (ImageView) this.findViewById(R.id.image_connect);

        if(bRunning3s == false){

        if (quality == "NOT DETECTED") {
            mImageConnect.setImageResource(R.drawable.connect_nosignal0);
            setVolumeAll0();

            if(bRunning4g != true) {

                // The waiting text is shown only before the first good signal of the session.
                stateText.setText("Waiting for good signal");
            }
        }
        if (quality == "POOR") {
            mImageConnect.setImageResource(R.drawable.connect_nosignal1);
            setVolumeAll0();
        }
        if (quality == "WEAK") {
            mImageConnect.setImageResource(R.drawable.connect_1dot2);
        }
        if (quality == "LOW") {
            mImageConnect.setImageResource(R.drawable.connect_2dots3);
        }
        if (quality == "MEDIUM") {
            mImageConnect.setImageResource(R.drawable.connect_3dots4);
        }
        if (quality == "GOOD") {
            mImageConnect.setImageResource(R.drawable.connect_ok5);
            // Every GOOD report calls startSession2, whose own flags limit the start to once per
            // session.
            startSession2();

            if(bRunning4g != true) {
              sp.play(soundId3, 1, 1, 2, 0, 1);
              bRunning4g = true;
            }
        }
        }else{
            mImageConnect.setImageResource(R.drawable.connect_nosignal0);
            setVolumeAll0();
        }
    }

    /**
     * Starts the algorithm only if the user has not paused, it is not running, and it has not
     * already been started this session.
     */
    public void startSession2(){
        if(pause == 0){
            if(bRunning == false && bRunning2 != true){

                bRunning2 = true;
                startButton.setText(getString(R.string.pause));

                startButton.setEnabled(true);
                nskAlgoSdk.NskAlgoStart(false);
            }
        }

    }



    /**
     * Parses the stored settings string one digit per position: threshold, mode, sound, timer on,
     * timer length, stop-session on, level, time, rule and minus20. The default "3122322322"
     * checks the third threshold button, the first mode and second sound buttons, sets the timer
     * off with length 300, stop-session off with level 60 and time 60, checks the second rule
     * button, and leaves minus20 off.
     */
    private void LoadPreferences(){
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // charAt reads positions 0 to 9, so the stored string must have at least ten characters.
        String storedSettings  = mSettings.getString(APP_PREFERENCES_DATA, "3122322322");


        // A digit n checks child n-1 of the group; a digit outside 1 to 6 leaves the group as the
        // layout set it.
        if("1".equals(Character.toString(storedSettings.charAt(0)))) radio_group_threshold.check(radio_group_threshold.getChildAt(0).getId());
        if("2".equals(Character.toString(storedSettings.charAt(0)))) radio_group_threshold.check(radio_group_threshold.getChildAt(1).getId());
        if("3".equals(Character.toString(storedSettings.charAt(0)))) radio_group_threshold.check(radio_group_threshold.getChildAt(2).getId());
        if("4".equals(Character.toString(storedSettings.charAt(0)))) radio_group_threshold.check(radio_group_threshold.getChildAt(3).getId());
        if("5".equals(Character.toString(storedSettings.charAt(0)))) radio_group_threshold.check(radio_group_threshold.getChildAt(4).getId());
        if("6".equals(Character.toString(storedSettings.charAt(0)))) radio_group_threshold.check(radio_group_threshold.getChildAt(5).getId());

        if("1".equals(Character.toString(storedSettings.charAt(1)))) radio_gr_thr_up.check(radio_gr_thr_up.getChildAt(0).getId());
        else                                                                         radio_gr_thr_up.check(radio_gr_thr_up.getChildAt(1).getId());

        if("1".equals(Character.toString(storedSettings.charAt(2)))) radio_sound.check(radio_sound.getChildAt(0).getId());
        else                                                                         radio_sound.check(radio_sound.getChildAt(1).getId());

        if("1".equals(Character.toString(storedSettings.charAt(3)))) {
            timer_checkbox.setChecked(true);
            med_timer_on = true;
        } else {
            timer_checkbox.setChecked(false);
            med_timer_on = false;
        }



        // Timer digits 1 to 4 select the first timer group and 5 to 8 the second, so a single
        // digit covers both groups.
        if("1".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer1.check(radio_group_timer1.getChildAt(0).getId());
            med_timer = 60;
        }

        if("2".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer1.check(radio_group_timer1.getChildAt(1).getId());
            med_timer = 180;
        }

        if("3".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer1.check(radio_group_timer1.getChildAt(2).getId());
            med_timer = 300;
        }

        if("4".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer1.check(radio_group_timer1.getChildAt(3).getId());
            med_timer = 600;
        }

        if("5".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer2.check(radio_group_timer2.getChildAt(0).getId());
            med_timer = 900;
        }

        if("6".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer2.check(radio_group_timer2.getChildAt(1).getId());
            med_timer = 1200;
        }

        if("7".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer2.check(radio_group_timer2.getChildAt(2).getId());
            med_timer = 1800;
        }

        if("8".equals(Character.toString(storedSettings.charAt(4)))) {
            radio_group_timer2.check(radio_group_timer2.getChildAt(3).getId());
            med_timer = 3600;
        }



        if("1".equals(Character.toString(storedSettings.charAt(5)))) {
            stopSession_checkbox.setChecked(true);
            stopSessionFlag = true;
        } else {
            stopSession_checkbox.setChecked(false);
            stopSessionFlag = false;
        }



        // Level and time digits set both the radio button and the field the stop-session check
        // reads, so they match without a click.
        if("1".equals(Character.toString(storedSettings.charAt(6)))) {
            radio_group_stopsessionlevel.check(radio_group_stopsessionlevel.getChildAt(0).getId());
            stopSessionLevel = 55;
        }

        if("2".equals(Character.toString(storedSettings.charAt(6)))) {
            radio_group_stopsessionlevel.check(radio_group_stopsessionlevel.getChildAt(1).getId());
            stopSessionLevel = 60;
        }

        if("3".equals(Character.toString(storedSettings.charAt(6)))) {
            radio_group_stopsessionlevel.check(radio_group_stopsessionlevel.getChildAt(2).getId());
            stopSessionLevel = 65;
        }

        if("4".equals(Character.toString(storedSettings.charAt(6)))) {
            radio_group_stopsessionlevel.check(radio_group_stopsessionlevel.getChildAt(3).getId());
            stopSessionLevel = 70;
        }

        if("5".equals(Character.toString(storedSettings.charAt(6)))) {
            radio_group_stopsessionlevel.check(radio_group_stopsessionlevel.getChildAt(4).getId());
            stopSessionLevel = 80;
        }

        if("6".equals(Character.toString(storedSettings.charAt(6)))) {
            radio_group_stopsessionlevel.check(radio_group_stopsessionlevel.getChildAt(5).getId());
            stopSessionLevel = 90;
        }


        if("1".equals(Character.toString(storedSettings.charAt(7)))) {
            radio_group_stopsessiontime.check(radio_group_stopsessiontime.getChildAt(0).getId());
            stopSessionTime = 20;
        }

        if("2".equals(Character.toString(storedSettings.charAt(7)))) {
            radio_group_stopsessiontime.check(radio_group_stopsessiontime.getChildAt(1).getId());
            stopSessionTime = 30;
        }

        if("3".equals(Character.toString(storedSettings.charAt(7)))) {
            radio_group_stopsessiontime.check(radio_group_stopsessiontime.getChildAt(2).getId());
            stopSessionTime = 60;
        }

        if("4".equals(Character.toString(storedSettings.charAt(7)))) {
            radio_group_stopsessiontime.check(radio_group_stopsessiontime.getChildAt(3).getId());
            stopSessionTime = 120;
        }


        if("1".equals(Character.toString(storedSettings.charAt(8)))) radio_gr_rule.check(radio_gr_rule.getChildAt(0).getId());
        else                                                                         radio_gr_rule.check(radio_gr_rule.getChildAt(1).getId());



        if("1".equals(Character.toString(storedSettings.charAt(9)))) {
            minus20.setChecked(true);
            minus20flag = true;
        } else {
            minus20.setChecked(false);
            minus20flag = false;
        }



    }




    /**
     * Rebuilds the settings string in the same digit order LoadPreferences reads and stores it
     * under the settings key.
     */
    public void SavePreferences(){
        SharedPreferences.Editor editor;
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        editor = mSettings.edit();


        // The threshold digit starts the string, so the later cases append to it.
        switch (radio_group_threshold.getCheckedRadioButtonId()) {
            case R.id.radio1: cfg = "1"; break;
            case R.id.radio2: cfg = "2"; break;
            case R.id.radio3: cfg = "3"; break;
            case R.id.radio4: cfg = "4"; break;
            case R.id.radio5: cfg = "5"; break;
            case R.id.radio6: cfg = "6"; break;
        }

        switch (radio_gr_thr_up.getCheckedRadioButtonId()) {
            case R.id.radio21: cfg = cfg + "1"; break;
            case R.id.radio22: cfg = cfg + "2"; break;
        }

        switch (radio_sound.getCheckedRadioButtonId()) {
            case R.id.radio31: cfg = cfg + "1"; break;
            case R.id.radio32: cfg = cfg + "2"; break;
        }


        // The timer, stop-session and minus20 digits come from the fields the checkbox handlers
        // keep, not from the checkboxes themselves.
        if (med_timer_on == true)               {cfg = cfg  + "1";}
        else                                    {cfg = cfg  + "2";}

        // Because oneRadioButtonClicked clears the other group, normally only one of these two
        // switches appends a timer digit.
        switch (radio_group_timer1.getCheckedRadioButtonId()) {
            case R.id.radio11: cfg = cfg + "1"; break;
            case R.id.radio12: cfg = cfg + "2"; break;
            case R.id.radio13: cfg = cfg + "3"; break;
            case R.id.radio14: cfg = cfg + "4"; break;

        }

        switch (radio_group_timer2.getCheckedRadioButtonId()) {
            case R.id.radio15: cfg = cfg + "5"; break;
            case R.id.radio16: cfg = cfg + "6"; break;
            case R.id.radio17: cfg = cfg + "7"; break;
            case R.id.radio18: cfg = cfg + "8"; break;

        }




        if (stopSessionFlag == true)         {cfg = cfg  + "1";}
        else                                 {cfg = cfg  + "2";}


        // Level and time are saved from the field values; a value outside these cases adds no
        // digit.
        switch (stopSessionLevel) {
            case 55: cfg = cfg + "1"; break;
            case 60: cfg = cfg + "2"; break;
            case 65: cfg = cfg + "3"; break;
            case 70: cfg = cfg + "4"; break;
            case 80: cfg = cfg + "5"; break;
            case 90: cfg = cfg + "6"; break;

        }

        switch (stopSessionTime) {
            case 20: cfg = cfg + "1"; break;
            case 30: cfg = cfg + "2"; break;
            case 60: cfg = cfg + "3"; break;
            case 120: cfg = cfg + "4"; break;

        }


        switch (radio_gr_rule.getCheckedRadioButtonId()) {
            case R.id.radio33: cfg = cfg + "1"; break;
            case R.id.radio34: cfg = cfg + "2"; break;

        }

        if (minus20flag == true)         {cfg = cfg  + "1";}
        else                                 {cfg = cfg  + "2";}





        editor.putString(APP_PREFERENCES_DATA, cfg);
        // apply writes the preference in the background, so onBackPressed does not wait for the
        // disk.
        editor.apply();
    }



    /**
     * Takes the clicked view as the click-handler signature requires but reads the checkbox field;
     * the timer check in medAVer sees the change on the next value.
     */
    public void timerCheckbox1(View view) {

        if (timer_checkbox.isChecked()) {med_timer_on = true;}
        else                            {med_timer_on = false;}

    }


    /**
     * Keeps minus20flag in step with the checkbox; the next EEGPower packet applies the change.
     */
    public void minus20Checkbox1(View view) {

        if (minus20.isChecked()) {minus20flag = true;}
        else                            {minus20flag = false;}

    }



    /**
     * Keeps stopSessionFlag in step with its checkbox for the stop-session check in medAVer.
     */
    public void stopSessionCheckbox2 (View view) {

        if (stopSession_checkbox.isChecked()) {stopSessionFlag = true;}
        else                           {stopSessionFlag = false;}

    }



    /**
     * Handles clicks on the timer and stop-session radio buttons; clearing the other timer group
     * makes the two groups act as one set of eight choices.
     */
    public void oneRadioButtonClicked (View view) {

        switch(view.getId()) {
            case R.id.radio11:
                radio_group_timer2.clearCheck();
                med_timer = 60;
                break;


            case R.id.radio12:
                radio_group_timer2.clearCheck();
                med_timer = 180;
                break;

            case R.id.radio13:
                radio_group_timer2.clearCheck();
                med_timer = 300;
                break;

            case R.id.radio14:
                radio_group_timer2.clearCheck();
                med_timer = 600;
                break;

            case R.id.radio15:
                radio_group_timer1.clearCheck();
                med_timer = 900;
                break;

            case R.id.radio16:
                radio_group_timer1.clearCheck();
                med_timer = 1200;
                break;

            case R.id.radio17:
                radio_group_timer1.clearCheck();
                med_timer = 1800;
                break;

            case R.id.radio18:
                radio_group_timer1.clearCheck();
                med_timer = 3600;
                break;

            case R.id.stopsessionlevel1:
                stopSessionLevel = 55;
                break;

            case R.id.stopsessionlevel2:
                stopSessionLevel = 60;
                break;

            case R.id.stopsessionlevel3:
                stopSessionLevel = 65;
                break;

            case R.id.stopsessionlevel4:
                stopSessionLevel = 70;
                break;

            case R.id.stopsessionlevel5:
                stopSessionLevel = 80;
                break;

            case R.id.stopsessionlevel6:
                stopSessionLevel = 90;
                break;


            case R.id.stopsessiontime1:
                stopSessionTime = 20;
                break;

            case R.id.stopsessiontime2:
                stopSessionTime = 30;
                break;

            case R.id.stopsessiontime3:
                stopSessionTime = 60;
                break;

            case R.id.stopsessiontime4:
                stopSessionTime = 120;
                break;

        }

    }



    /**
     * Formats a count of seconds as h:mm:ss, m:ss or plain seconds: 3725 gives "1:02:05", 65 gives
     * "1:05", 7 gives "7", and 0 gives an empty string.
     */
    public String sessionTimeView(int timeAll) {
        // The parts are written to the shared fields stHour, stMin and stSec, which each call
        // overwrites.
        stHour = timeAll/3600;
        stMin = (timeAll - stHour * 3600) / 60;
        stSec = timeAll - stHour * 3600 - stMin * 60;
        sTime = "";

        if (stHour != 0) {
            sTime = String.valueOf(stHour) + ":";

            // With hours present, minutes are always two digits, so 3600 gives "1:00:" before the
            // seconds.
            if (stMin == 0) {sTime = sTime +  "00" + ":";} else {
                if (stMin < 10){

                    sTime = sTime + "0" + String.valueOf(stMin)+ ":";
                }else{
                    sTime = sTime + String.valueOf(stMin)+ ":";

                }
            }

        }else{
            if (stMin != 0) {
                sTime = sTime + String.valueOf(stMin)+ ":";
            }
        }



        // Zero seconds add "00" only after minutes or hours; 60 gives "1:00".
        if (stSec == 0){
            if (stHour !=0 || stMin !=0) {
                sTime = sTime + "00";
            }

        }else
        {
            if (stSec < 10){
                // Seconds get a leading zero only when minutes or hours come before them, so 7
                // alone stays "7".
                if (stHour !=0 || stMin !=0) {
                    sTime = sTime + "0"+String.valueOf(stSec);
                }
                else
                {
                    sTime = sTime + String.valueOf(stSec);
                }
            }else
            {
                sTime = sTime + String.valueOf(stSec);
            }
        }
        return sTime;
    }

}
