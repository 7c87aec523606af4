/*
 * Shows a live ECG trace and heart-rate panel for a capture run by a separate monitor service, and
 * the chart and HTML report of an analysed recording. All traffic with the service goes over the
 * default EventBus: the fragment posts MessageEventToMonitorService requests and receives status,
 * sample, heart-rate and preference messages on the main thread, only between onResume and
 * onPause. Every status change passes through updateStatus, whose connection, device and
 * machine-state handlers fill statusMessage and statusType before one showStatusMessage call. Live
 * samples overwrite a chart data set pre-filled by setupChart, while a recorded BioSignal is
 * appended whole by loadSignal and its report is shown by loadWebPage.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zalletia.Annotation;
import com.zalletia.BioSignal;
import com.zalletia.SessionParameters;
import com.brinodex.polarh10ecganalysis.MessagesEventBus.MessageToFragmentECGPreferences;
import com.brinodex.utils.CustomImageView;
import com.brinodex.utils.MyLogApp;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own click listener for the four buttons and its own chart selection
 * listener, so onClick and onValueSelected below receive those callbacks directly.
 */
public class FragmentECG extends Fragment  implements  View.OnClickListener, OnChartValueSelectedListener {
    public static final String TAG = "com.brinodex.polarh10ecganalysis.FragmentECG";
    MyLogApp logger = new MyLogApp("FragmentECG");
    /**
     * Only decides, in onCreateView, whether the debug info button is shown; with false the button
     * stays invisible.
     */
    private boolean debugEnabled = false;

    View rootView;
    private boolean started = false;
    private boolean initialized = false;
    TextView statusBarText;
    TextView batteryText;
    TextView warningText;
    TextView connectionStatusText;
    TextView infoText;
    private LineChart chart;
    protected Typeface typeface;
    LineDataSet dataSet;
    CustomImageView bitmapView;
    Bitmap bitmap = null;
    WebView webView;
    WebSettings webSettings;
    Button startStopButton;
    Button eventButton;
    ImageButton infoButton;
    Button emailButton;

    /**
     * Used when the live capture view is rebuilt; hideLayouts is its counterpart for the report
     * view. Any exception, for example from a layout reference left null because the guarded
     * lookups in onCreateView failed, is swallowed.
     */
    private void showLayouts(){
        try {
            heartRateLayout.setVisibility(View.VISIBLE);
            elapsedLayout.setVisibility(View.VISIBLE);
            statsLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);
        }catch (Exception ex){}
    }

    /**
     * Only a reported event changes the screen: with isEvent set, the warning-coloured status bar
     * shows the running count, for example detectedEvents 3 gives "Events:3". It is called from
     * the ECG data handler only when the heart rate differs from the previous message.
     */
    private void showEventCount(int heartRate, boolean isAlarm, boolean isWarning, boolean isNoSignal, boolean isEvent, long detectedEvents, boolean isOverflow, long detectionTime){
        String eventInfo = "";
        if ( isEvent) eventInfo = "Events:" + detectedEvents;
        if ( isEvent) showStatusMessage(eventInfo, "W");
    }

    /**
     * Paired with registerBus: onResume registers and onPause unregisters, so no subscriber method
     * below runs while the fragment is paused.
     */
    private void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    double scale = 1;
    /**
     * Coordinates of the most recently selected chart point, kept so the next selection can be
     * measured against it.
     */
    float  lastEntryX = 0;
    float lastEntryY = 0;
    /**
     * The point selected before the current one; onValueSelected measures time and voltage from
     * here, so the first tap is measured from x 0 and y 0.
     */
    float previousX = 0;
    float previousY = 0;
    /**
     * True while a recorded signal fills the chart. setupChart then skips the blank live pre-fill
     * and the x-axis label reset, and appendSamples sets it back to false as soon as live samples
     * arrive.
     */
    boolean isLoadingFile = false;
    /**
     * Chooses the grid style in configureGrid: true draws ECG-paper limit lines for the live
     * trace, false uses plain axis grid lines for a loaded recording. prepareCapture sets it and
     * loadPreviousData clears it before loading a file.
     */
    boolean liveMode = false;

    /**
     * heartRate holds the latest reading from an ECG data message; previousHeartRate starts at 255
     * so the first message carrying any other rate runs showEventCount.
     */
    int heartRate = 0;
    int previousHeartRate = 255;
    /**
     * lostSeconds is the lost-data count from the latest ECG message; lastLostSeconds keeps the
     * value already shown so each new count is announced once.
     */
    long lostSeconds = 0;
    long lastLostSeconds = 0;
    /**
     * Percentage shown next to the battery icon, after any 101 offset is removed. It is zeroed
     * when the device leaves capture so the next reading is compared afresh.
     */
    int batteryLevel= 0;
    /**
     * Last reading handled by updateBpmZone; a message with the same value is skipped. Reset to 0
     * when the device leaves capture, so even a repeated reading redraws afterwards.
     */
    int  bpm = 0;
    /**
     * Values shown in the variability boxes; -1 means no value and is drawn as "-". They are boxed
     * so toString can build the labels.
     */
    Integer pnn50 = -1;
    Integer rmssd = -1;
    boolean hasData = false;
    /**
     * Last elapsed time accepted by updateElapsedTime; the device-state and stop handlers reset it
     * to 0.
     */
    long elapsedSeconds = 0;
    TextView elapsedTimeText;
    TextView bpmText;
    TextView zoneText;
    TextView percentText;
    TextView rmssdText;
    TextView pnn50Text;
    TextView zone1Text;
    TextView zone2Text;
    TextView zone3Text;
    TextView zone4Text;
    TextView zone5Text;
    LinearLayout bpmBoxLayout;

    LinearLayout heartRateLayout;
    LinearLayout elapsedLayout;
    LinearLayout statsLayout;
    LinearLayout pnn50Layout;
    LinearLayout rmssdLayout;

    LinearLayout summaryLayout;
    String bpmLabel = "";
    String descriptionText = "";
    String zoneName = "";
    /**
     * zoneColor is derived from currentZoneColor in updateBpmZone; descriptionColor colours the
     * bpm text drawn into the chart description.
     */
    int zoneColor = Color.BLACK;
    int descriptionColor = Color.BLACK;

    Integer bpmValue = 0;

    /**
     * Zone backgrounds as colour strings for Color.parseColor; updateBpmZone copies one into
     * currentZoneColor. highlightColor marks variability values past their limits and defaultColor
     * is the neutral box background.
     */
    String zone1Color = "#dee6e5";
    String zone2Color = "#78d2ee";
    String zone3Color = "#92cf6b";
    String zone4Color = "#f8d677";
    String zone5Color = "#dd7198";
    String highlightColor = "#FEEFB3";
    String defaultColor = "#F4F4F4";
    String currentZoneColor = zone1Color;

    /**
     * Public no-argument constructor; the framework uses it when it recreates the fragment, so
     * input has to come through arguments such as "filetoload".
     */
    public  FragmentECG() {}

    /**
     * Resets capture state and creates the default EventBus with no-subscriber logging,
     * no-subscriber events and rethrowing of subscriber exceptions turned off.
     * installDefaultEventBus throws when a default bus already exists, for instance when the
     * fragment is created again, and that exception is ignored so the existing bus stays in use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        started = false;
        fileToLoad = "";
        super.onCreate(savedInstanceState);
        try {
            EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).throwSubscriberException(false).installDefaultEventBus();
        }catch (Exception ignored){}
        // Defaults until the preferences message supplies the session's parameters; setupChart,
        // configureGrid and addUserEvent read fields from it, so it must not stay null.
        if ( sessionParameters == null)
            sessionParameters = new SessionParameters();
        if (signal == null) {
            signal = new BioSignal();
            signal.setSensorType(sessionParameters.pref_ecg_device_version);
        }
        isLoadingFile = false;
        liveMode = false;
        // gapValue is the y value written to blank points of the live ring; 0 draws them on the
        // baseline instead of the NaN set at declaration.
        gapValue = 0.0f;
        sampleGain = signal.minRaw;
    }

    /**
     * Binds every view once and hides the battery, warning and info icons until a status arrives.
     * The panel lookups sit in a try block so a layout lacking one of them still yields a usable
     * view. A non-empty "filetoload" argument becomes fileToLoad, which makes loadPreviousData
     * show that report instead of asking the service for the last analysis.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ecg, container, false);
        statusBarText = rootView.findViewById(R.id.statusBarText);
        batteryText = rootView.findViewById(R.id.batteryIcon);
        batteryText.setVisibility(View.INVISIBLE);
        warningText = rootView.findViewById(R.id.warningIcon);
        warningText.setVisibility(View.INVISIBLE);
        connectionStatusText = rootView.findViewById(R.id.connectionStatusIcon);
        connectionStatusText.setVisibility(View.VISIBLE);
        infoText = rootView.findViewById(R.id.infoText);
        infoText.setVisibility(View.INVISIBLE);

        try {
            heartRateLayout = rootView.findViewById(R.id.heartRateLayout);
            heartRateLayout.setVisibility(View.VISIBLE);
            elapsedLayout = rootView.findViewById(R.id.elapsedTimeLayout);
            elapsedLayout.setVisibility(View.VISIBLE);
            summaryLayout = rootView.findViewById(R.id.idSummarylayout);
            summaryLayout.setVisibility(View.VISIBLE);
            bpmBoxLayout = rootView.findViewById(R.id.bpmBoxlayout);
            bpmBoxLayout.setVisibility(View.VISIBLE);
            elapsedTimeText = rootView.findViewById(R.id.elapsedTimeText);
            elapsedTimeText.setVisibility(View.VISIBLE);
            bpmText = rootView.findViewById(R.id.bpmText);
            bpmText.setVisibility(View.VISIBLE);
            percentText = rootView.findViewById(R.id.percentText);
            percentText.setVisibility(View.VISIBLE);
            zoneText = rootView.findViewById(R.id.zoneText);
            zoneText.setVisibility(View.VISIBLE);
            statsLayout = rootView.findViewById(R.id.statsLayout);
            statsLayout.setVisibility(View.VISIBLE);
            pnn50Layout = rootView.findViewById(R.id.pnn50Layout);
            pnn50Layout.setVisibility(View.VISIBLE);
            rmssdLayout = rootView.findViewById(R.id.rmssdLayout);
            rmssdLayout.setVisibility(View.VISIBLE);
            rmssdText = rootView.findViewById(R.id.rmssdText);
            rmssdText.setVisibility(View.VISIBLE);
            pnn50Text = rootView.findViewById(R.id.pnn50Text);
            pnn50Text.setVisibility(View.VISIBLE);
            zone1Text = rootView.findViewById(R.id.zone1Text);
            zone1Text.setVisibility(View.VISIBLE);
            zone2Text = rootView.findViewById(R.id.zone2Text);
            zone2Text.setVisibility(View.VISIBLE);
            zone3Text = rootView.findViewById(R.id.zone3Text);
            zone3Text.setVisibility(View.VISIBLE);
            zone4Text = rootView.findViewById(R.id.zone4Text);
            zone4Text.setVisibility(View.VISIBLE);
            zone5Text = rootView.findViewById(R.id.zone5Text);
            zone5Text.setVisibility(View.VISIBLE);
        }catch (Exception ignored){}

        startStopButton = rootView.findViewById(R.id.startStopButton);
        // Each button reports to this fragment's onClick, which switches on the view id.
        rootView.findViewById(R.id.startStopButton).setOnClickListener(this);
        eventButton = rootView.findViewById(R.id.eventButton);
        eventButton.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.eventButton).setOnClickListener(this);
        infoButton = rootView.findViewById(R.id.infoButton);
        if ( debugEnabled) infoButton.setVisibility(View.VISIBLE);
        else infoButton.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.infoButton).setOnClickListener(this);
        emailButton = rootView.findViewById(R.id.emailButton);
        emailButton.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.emailButton).setOnClickListener(this);

        chart = rootView.findViewById(R.id.chart1);
        webView = rootView.findViewById(R.id.myWebView);
        webSettings = webView.getSettings();

        webView.setFocusable(false);
        // Scale 0 leaves the initial zoom to the WebView default; with overview mode and a wide
        // viewport a report page opens fitted to the screen width.
        webView.setInitialScale(0);
        webView.scrollTo(0,0);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (getArguments() != null) {
            String file = getArguments().getString("filetoload");
            if ( file != null && ! file.equals(""))
                fileToLoad = file;
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Without a file it prepares the live chart and asks the service for the latest analysed
     * recording; the reply, handled in onMessageEvent(MessageEventFromMonitorService), sets
     * fileToLoad and signal and calls back here. With a file, the recorded signal is drawn first
     * and the report loaded second; isLoadingFile must be true before loadSignal because
     * setupChart reads it to skip the live pre-fill.
     */
    public void loadPreviousData(){
        if ( fileToLoad == null || fileToLoad.equals("") ) {
            showLayouts();
            prepareCapture();
            requestLastEdfAnalysis();
        }else{
            isLoadingFile = true;
            liveMode = false;
            loadSignal();
            loadWebPage(fileToLoad);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getActivity();
        }
    }

    /**
     * The general subscriber below treats RESULT_ECG_LOADED and RESULT_ECG_ANALIZED replies alike,
     * taking the report from sessionId and the samples from bioSignal.
     */
    public void requestLastEdfAnalysis(){
        requestEvent = new MessageEventToMonitorService(TAG,
                "com.brinodex.polarh10ecganalysis.LOAD_LAST_EDF_ANALYZED_ECG");
        EventBus.getDefault().post(requestEvent);
    }
    /**
     * Holds the last request posted by requestLastEdfAnalysis or requestPreferences.
     */
    MessageEventToMonitorService requestEvent;
    /**
     * The preferences reply arrives as MessageToFragmentECGPreferences and is handled by the
     * priority-1 subscriber, which replaces signal, sampleRate, decimation and sessionParameters.
     * onResume registers the bus before calling this so the reply can be delivered.
     */
    public void requestPreferences(){
        if (logger!= null) logger.log("RequestPreferences");
        String label = "com.brinodex.polarh10ecganalysis.SEND_PREFERECES_TOACTIVITY";
        requestEvent = new MessageEventToMonitorService(TAG,label);
        EventBus.getDefault().post(requestEvent );
    }
    @Override
    public void onStart() {
        super.onStart();
        started=true;
    }
    /**
     * While unregistered, messages posted to the bus do not reach this fragment; onResume asks for
     * preferences again and rebuilds the view to catch up.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterBus();
    }

    /**
     * Clears statusMessage and statusType first so only handlers that match the new status produce
     * text. Handlers run in a fixed order and a later one overwrites an earlier message; for
     * example ANALYZE_SIGNAL_FAIL from updateMachineState replaces any text set by
     * updateConnectionStatus. A null status keeps the old one and, with the message still null,
     * leaves the bar untouched.
     */
    private void updateStatus(AppStatus newStatus) {
        statusMessage = null;
        statusType = null;
        if (newStatus != null) {
            status = newStatus;
            updateConnectionStatus();
            updateDeviceState();
            updateMachineState();
            showStatusMessage(statusMessage, statusType);
        }
    }

    /**
     * Re-subscribes, asks for preferences and blanks the bar with an empty info message. A capture
     * or processing state rebuilds the live chart; any other state shows the previous recording or
     * requests it. The status is applied both before and after the chart is rebuilt, so its
     * message is the last text written to the bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerBus();
        requestPreferences();
        showStatusMessage("", "I");
        updateStatus(status);
        if ( status.machineState ==    AppStatus.MachineState.CAPTURING_DATA ||
                status.machineState ==   AppStatus.MachineState.PROCESSING_ECG_SIGNAL) {
            showLayouts();
            prepareCapture();
        }else {
            loadPreviousData();
        }
        updateMachineState();
        started = false;
        updateStatus(status);
    }

    private void registerBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Capturing shows the event button at full opacity and turns the main button into STOP;
     * otherwise the event button is disabled, dimmed to 0.3 and hidden, and the main button reads
     * START with the play icon.
     */
    private void updateStartStopButton( boolean isCapturing) {
        if (isCapturing) {
            eventButton.setEnabled(true);
            eventButton.setClickable(true);
            eventButton.setAlpha(1.0f);
            eventButton.setVisibility(View.VISIBLE);
            startStopButton.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_stop_black_24dp, 0, 0);
            startStopButton.setText("STOP");
        }else {
            eventButton.setEnabled(false);
            eventButton.setClickable(false);
            eventButton.setAlpha(0.3f);
            eventButton.setVisibility(View.INVISIBLE);
            startStopButton.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_play_arrow_black_24dp, 0, 0);
            startStopButton.setText("START");
        }
    }

    /**
     * Runs only when the reading differs from the last one. Readings from 21 to 299 colour the box
     * and name the zone; anything else, including the -1 sent on disconnection, blanks the box.
     * All five zone labels are first reset to white, then the active one turns black.
     */
    private void updateBpmZone(int bpmReading, int threshold1, int threshold2, int threshold3, int threshold4, int maxPercent) {
        if ( bpm != bpmReading) {
            bpm = bpmReading;
            zone1Text.setTextColor(Color.WHITE);
            zone2Text.setTextColor(Color.WHITE);
            zone3Text.setTextColor(Color.WHITE);
            zone4Text.setTextColor(Color.WHITE);
            zone5Text.setTextColor(Color.WHITE);
            if ( bpm > 20 && bpm  < 300) {
                bpmLabel = Integer.toString(bpm) + " bpm";
                descriptionText = "";
                zoneName = "";
                zoneColor = Color.BLACK;
                // Share of the maximum rate; for example bpm 150 with maxPercent 190 gives 0.789,
                // shown as 79%.
                currentPercentage = (float) bpm / maxPercent;
                percent = Math.round(currentPercentage*100);
                if ( percent < 0) percent = 0;
                // Thresholds are tested from the lowest up and each bound is exclusive; with
                // thresholds 100, 120, 140, 160 a reading of 150 fails the first three tests and
                // lands in zone 4, and 160 or more gives zone 5.
                if ( bpm < threshold1) {
                    currentZoneColor = zone1Color;
                    descriptionText = zoneName = getString(R.string.ecg_zone_recovery);
                    zone1Text.setTextColor(Color.BLACK);
                }
                else if ( bpm < threshold2) {
                    currentZoneColor = zone2Color;
                    descriptionText =zoneName =  getString(R.string.ecg_zone_fat_burn);
                    zone2Text.setTextColor(Color.BLACK);
                }
                else if ( bpm < threshold3) {
                    currentZoneColor = zone3Color;
                    descriptionText = zoneName = getString(R.string.ecg_zone_cardio);
                    zone3Text.setTextColor(Color.BLACK);
                }
                else if ( bpm < threshold4) {
                    currentZoneColor = zone4Color;
                    descriptionText = zoneName = getString(R.string.ecg_zone_anaerobic);
                    zone4Text.setTextColor(Color.BLACK);
                }
                else{
                    currentZoneColor = zone5Color;
                    descriptionText = zoneName = getString(R.string.ecg_zone_red);
                    zone5Text.setTextColor(Color.BLACK);
                }
                zoneColor = Color.parseColor(currentZoneColor);
                // The chart description repeats the reading, for example "150 bpm - " followed by
                // the zone name, in large text.
                chart.getDescription().setText(bpmLabel + " - " + descriptionText);
                chart.getDescription().setTextColor(descriptionColor);
                chart.getDescription().setTextSize(20);
                bpmValue = bpm;
                bpmText.setText(bpmValue.toString());
                zoneText.setText(zoneName);
                // A maxPercent of 0 makes the share infinite, Math.round clamps it to
                // Integer.MAX_VALUE and this branch shows " - %" instead of a number.
                if ( percent >= 200)
                    percentText.setText(" - %");
                else
                    percentText.setText(percent.toString() + "%");
                bpmBoxLayout.setBackgroundColor(Color.parseColor(currentZoneColor));
            }else {
                bpmText.setText("");
                zoneText.setText("");
                percentText.setText("");
                bpmBoxLayout.setBackgroundColor(Color.parseColor(defaultColor));
            }
        }
    }

    /**
     * A null message or type, or type "N", leaves the bar as it is. "I", "S", "W" and "E" pick the
     * info, success, warning and error colour pairs; any other type changes only the text and
     * keeps the current colours.
     */
    private void showStatusMessage(String message, String type){
        if ( message == null || type == null || type.equals("N")) return;
        statusBarText.setText(message);
        if ( type.equals("I")) {
            statusBarText.setBackgroundColor(Color.parseColor(infoBackground));
            statusBarText.setTextColor(Color.parseColor(infoForeground));
        } else if (type.equals("S")) {
            statusBarText.setBackgroundColor(Color.parseColor(successBackground));
            statusBarText.setTextColor(Color.parseColor(successForeground));
        } else if (type.equals("W")) {
            statusBarText.setBackgroundColor(Color.parseColor(warningBackground));
            statusBarText.setTextColor(Color.parseColor(warningForeground));
        } else if (type.equals("E")) {
            statusBarText.setBackgroundColor(Color.parseColor(errorBackground));
            statusBarText.setTextColor(Color.parseColor(errorForeground));
        }else if (type.equals("E")) {
            statusBarText.setBackgroundColor(Color.DKGRAY);
            statusBarText.setTextColor(Color.BLACK);
        }
    }

    /**
     * Only even values above 1 redraw the label, halving the updates; 0 resets it to 00:00:00 and
     * odd values are ignored. Example: 3725 is skipped, 3726 shows 01:02:06.
     */
    private void updateElapsedTime(long elapsedSec){
        if (elapsedSec > 1 && elapsedSec % 2 ==0  ) {

            elapsedSeconds = elapsedSec;
            elapsedTime = String.format("%02d:%02d:%02d", (int) (elapsedSec / 3600), (int) ((elapsedSeconds / 60) % 60), (int) (elapsedSeconds % 60));
            elapsedTimeText.setText(elapsedTime);
        }
        else if ( elapsedSec == 0 ) elapsedTimeText.setText("00:00:00");
    }

    /**
     * A null or empty string hides the WebView; this is how the capture states clear an old
     * report. Any other string shows the WebView and hides the live panels. The method returns
     * true only when a file was loaded through its content URI.
     */
    private boolean loadWebPage(String htmlData) {
        boolean finished = false;
        try {
            if ( htmlData == null){
                webView.setVisibility(View.GONE);
            }else if ( htmlData.equals(""))
                webView.setVisibility(View.GONE);
            else {
                webView.setInitialScale(0);
                webView.scrollTo(0, 0);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setDomStorageEnabled(false);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.setVisibility(View.VISIBLE);
                hideLayouts();
                chart.requestFocus();
                if (htmlData.startsWith("file://")) {
                    htmlData = htmlData.replaceFirst("^file://","");
                    File newFile = new File(htmlData);
                    if ( newFile.exists()) {
                        // The authority string must match the FileProvider declared for the app,
                        // otherwise getUriForFile throws and the catch below handles it.
                        final Uri contentUri = FileProvider.getUriForFile(requireContext().getApplicationContext(),
                                "com.brinodex.polarh10ecganalysis.fileprovider", newFile);
                        webView.loadUrl(contentUri.toString());
                        finished = true;
                    }
                }
                if ( !finished && !htmlData.equals("")){
                    // Any string that was not loaded as a file is passed in as HTML text with
                    // UTF-8 encoding.
                    webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", "");
                }

            }
        }catch ( Exception ex){
            // On failure a MyToast is created with a short message and the exception is logged at
            // verbose level; the method then returns false.
            MyToast toastMessage = new MyToast(getContext().getApplicationContext(),
                    new Handler(Looper.getMainLooper()), "unable to load data" );
            Log.v(TAG, "Exception:" + ex.toString());
        }
        return finished;
    }


    private void updateBattery(int batteryStatus)
    {
        // Only the low byte is used. Values of 101 and above have 101 subtracted and use the
        // coloured icon set. Example: 180 shows 79% with the red icon. A shown level is redrawn
        // only for a reading more than 8 points away from it.
        int newValue =  batteryStatus & 0x00ff;
        // A hidden icon forces a redraw whatever the reading, so the first reading after
        // hideWarningIcons is always shown.
        if ( batteryText.getVisibility() != View.VISIBLE || newValue > (batteryLevel + 8) || newValue < (batteryLevel - 8)) {
            batteryLevel = newValue;
            // Example: 101 becomes 0, which matches none of the three thresholds, so the icon
            // keeps its previous drawable while the text reads "0%". The largest byte, 255,
            // becomes 154 and gets the full green icon.
            if (batteryLevel >= 101) {
                batteryLevel = batteryLevel - 101;
                if (batteryLevel >= 90)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_full_green_24dp,
                            0, 0, 0);
                else if (batteryLevel > 80)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging_80_green_24dp,
                            0, 0, 0);
                else if (batteryLevel > 0)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging_20_red_24dp,
                            0, 0, 0);
            } else {
                // The mask keeps newValue non-negative, so readings 0 to 100 always reach one of
                // these icons; 85 gets the 80 icon and 24 the 20 icon.
                if (batteryLevel >= 90)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_full_green_24dp,
                            0, 0, 0);
                else if (batteryLevel >= 80)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging_80_black_24dp,
                            0, 0, 0);
                else if (batteryLevel >= 50)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging_50_black_24dp,
                            0, 0, 0);
                else if (batteryLevel >= 25)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging_30_black_24dp,
                            0, 0, 0);
                else if (batteryLevel >= 0)
                    batteryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_charging_20_black_24dp,
                            0, 0, 0);
            }
            batteryText.setText(Integer.toString(batteryLevel) + "%");
            batteryText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A heart rate below 21 forces both values to -1 so they show as "-". The boxes redraw only
     * when either value moves by more than 2 from what is shown; with rmssd shown as 40, a new 42
     * is ignored and 43 redraws.
     */
    private void updateVariability(int pnn50New, int rmssdNew, int bpmReading, boolean isValid){

        if  (bpmReading < 21 ) {
            pnn50New = -1;
            rmssdNew = -1;
        }
        if ( Math.abs(pnn50 - pnn50New) > 2  || Math.abs(rmssd - rmssdNew) > 2 ) {
            pnn50 = pnn50New;
            rmssd = rmssdNew;
            if ( rmssd != -1) {
                // A value is highlighted only when it exceeds its session limit and the heart rate
                // exceeds the matching heart-rate limit; either condition alone keeps the default
                // background.
                if ( rmssd > sessionParameters.MaxCardiacSympatheticIndex && bpmReading > sessionParameters.MaxHRMeanCardiacSympatheticIndex)
                    rmssdLayout.setBackgroundColor(Color.parseColor(highlightColor));
                else
                    rmssdLayout.setBackgroundColor(Color.parseColor(defaultColor));
                rmssdText.setText(rmssd.toString());
            }else {
                rmssdLayout.setBackgroundColor(Color.parseColor(defaultColor));
                rmssdText.setText("-");
            }
            if (pnn50 != -1) {
                if ( pnn50 > sessionParameters.MaxpNN50 && bpmReading > sessionParameters.MaxHRpNN50)
                    pnn50Layout.setBackgroundColor(Color.parseColor(highlightColor));
                else
                    pnn50Layout.setBackgroundColor(Color.parseColor(defaultColor));
                pnn50Text.setText(pnn50.toString());
            }else {
                pnn50Layout.setBackgroundColor(Color.parseColor(defaultColor));
                pnn50Text.setText("-");
            }
        }
    }

    /**
     * status is the AppStatus last applied by updateStatus; the connection, device and
     * machine-state updaters all read from it.
     */
    AppStatus status = new AppStatus();
    AppStatus  pendingStatus = new AppStatus();
    /**
     * Starts at STOP so the first status in CAPTURING_DATA or PROCESSING_ECG_SIGNAL counts as an
     * entry and runs its set-up.
     */
    AppStatus.MachineState lastMachineState = AppStatus.MachineState.STOP;
    /**
     * Colour pairs for the status bar types "I", "S", "W" and "E" used by showStatusMessage.
     */
    String infoForeground = "#00529B";
    String infoBackground = "#BDE5F8";
    String successForeground = "#4F8A10";
    String successBackground ="#DFF2BF";
    String warningForeground ="#9F6000";
    String warningBackground = "#FEEFB3";
    String errorForeground = "#D8000C";
    String errorBackground = "#FFD2D2";

    /**
     * Scratch output of the state updaters during one updateStatus call; type "N" tells
     * showStatusMessage to leave the bar as it is.
     */
    String statusMessage = null;
    String statusType = null;
    /**
     * percent is the share of the maximum heart rate from updateBpmZone; majorGridStep and
     * minorGridStep are recomputed by configureGrid for the non-live grid.
     */
    Integer percent = 0;
    Float majorGridStep = 200f, minorGridStep = 200f;
    float currentPercentage;
    String elapsedTime = "";
    /**
     * The checks are separate ifs, not an else-if chain, so a later match overwrites an earlier
     * message. Nothing happens while the connection state is null.
     */
    private void updateConnectionStatus() {
        if ( status.connectionState != null) {
            if ( status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_READY) {
                statusMessage = getString(R.string.status_ready_short);
                statusType = "S";
                hideWarningIcons();
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_black_24dp, 0, 0, 0);
            }

            // This block also matches when the device reports capturing, whatever the link state;
            // with STATE_READY and a capturing device the ready text set just above is replaced by
            // the data-waiting text.
            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_DATA_AVAILABLE ||
                    status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_WAITING_DATA ||
                    status.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CAPTURING_DATA ) {
                statusMessage = getString(R.string.status_data_waiting);
                statusType = "I";
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_connected_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_CONNECTED) {
                statusMessage = getString(R.string.status_connected);
                statusType = "W";
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_searching_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_SERVICES_DISCOVERED) {
                statusMessage = getString(R.string.status_connected);
                statusType = "W";
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_searching_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_CONNECTING) {
                statusMessage = getString(R.string.status_connecting_short);
                statusType = "W";
                hideWarningIcons();
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_connecting_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTING) {
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_disabled_black_24dp, 0, 0, 0);
            }
            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED) {

                // Disconnection during or right after processing sets type "N", so the bar keeps
                // its current text. Otherwise a disconnection warning is shown and both panels are
                // blanked by passing -1 readings.
                if (status.machineState == AppStatus.MachineState.PROCESSING_ECG_SIGNAL  || status.machineState == AppStatus.MachineState.PROCESSING_ECG_SIGNAL_DONE ) {
                    statusMessage = "";
                    statusType = "N";
                }else {
                    statusMessage = getString(R.string.status_disconnected_short);
                    statusType = "W";
                    updateVariability(-1, -1, -1, false);
                    updateBpmZone(-1, -1, -1, -1, -1 , -1);
                }

                hideWarningIcons();
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_disabled_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_CLOSING) {
                hideWarningIcons();
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_disabled_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_DEAD) {
                hideWarningIcons();
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_closed_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_CLOSED) {
                hideWarningIcons();
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_closed_black_24dp, 0, 0, 0);
            }

            if (status.connectionState == AppStatus.ECGDeviceConnectionState.STATE_UNKNOW) {
                hideWarningIcons();
                connectionStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bluetooth_unknown_black_24dp, 0, 0, 0);
            }

        }

    }


    private void updateMachineState() {
        // Transition checks: the capture and processing set-up runs only on entry into those
        // states, and the screen-on flag is cleared on leaving processing unless the settings keep
        // the screen on. lastMachineState must stay the last assignment in this method.
        if( lastMachineState != AppStatus.MachineState.CAPTURING_DATA && status.machineState == AppStatus.MachineState.CAPTURING_DATA) {
            // Entering capture clears any report by loading an empty page, rebuilds the live
            // chart, shows the heart-rate panels and hides the email button until a finished or
            // loaded state shows it again.
            hideBitmapView();
            prepareCapture();
            loadWebPage("");
            showLayouts();
            emailButton.setVisibility(View.INVISIBLE);
        }
        if( lastMachineState != AppStatus.MachineState.PROCESSING_ECG_SIGNAL && status.machineState == AppStatus.MachineState.PROCESSING_ECG_SIGNAL) {
            hideBitmapView();
            loadWebPage("");
            emailButton.setVisibility(View.INVISIBLE);
            prepareCapture();
            // Processing keeps the screen on; the next block removes the flag when processing ends
            // unless the keep-screen-on setting is enabled.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if( lastMachineState == AppStatus.MachineState.PROCESSING_ECG_SIGNAL && status.machineState != AppStatus.MachineState.PROCESSING_ECG_SIGNAL
                && !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_ecg_app_keepscreenon", false)) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if ( status.machineState == AppStatus.MachineState.PROCESSING_ECG_SIGNAL_DONE) {
            emailButton.setVisibility(View.VISIBLE);
        }
        if ( status.machineState == AppStatus.MachineState.ANALYZE_SIGNAL_FAIL) {
            statusMessage = getString(R.string.ecg_analysis_fail);
            statusType = "W";
        }
        if( status.machineState == AppStatus.MachineState.PREVIOUS_DATA_LOADED) {
            statusMessage = getString(R.string.analysis_prev_data_available);
            statusType = "I";
            emailButton.setVisibility(View.VISIBLE);
        }
        if( status.machineState == AppStatus.MachineState.PREVIOUS_DATA_NOT_LOADED) {
            statusMessage = "";
            statusType = "I";
            emailButton.setVisibility(View.VISIBLE);
        }
        lastMachineState = status.machineState;
    }

    /**
     * Any device state other than capturing zeroes the cached readings, so the next battery, bpm
     * and variability values are compared against fresh values and redrawn. Start and stop
     * requests rebuild the live chart or end the run before the button state is refreshed.
     */
    private void updateDeviceState() {
        if ( status.deviceMachineState != AppStatus.ECGDeviceMachineState.STATE_CAPTURING_DATA) {
            batteryLevel = 0;
            bpm = 0;
            pnn50 = -1;
            rmssd = -1;
            elapsedSeconds = 0;
        }
        if ( status.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CMD_START_REQUEST)
            prepareCapture();
        if ( status.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CMD_STOP_REQUEST)
            prepareStop();
        if (isCapturingData()) {
            updateStartStopButton(true);
        } else {
            updateStartStopButton(false);
        }

    }
    /**
     * Both the button state and toggleCapture rely on this single check of the device machine
     * state.
     */
    private boolean isCapturingData() {
        return status.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CAPTURING_DATA;
    }

    private void hideBitmapView() {
        if (bitmapView != null ) {
            boolean visible = bitmapView.isEnabled();
            if ( !visible) {
                bitmapView.setEnabled(false);
                bitmapView.setBitmapLeft(null);
                bitmapView.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Resets the elapsed label to 00:00:00 and hides the live panels so a report page has the
     * screen; exceptions from unbound layouts are swallowed as in showLayouts.
     */
    private void hideLayouts(){
        try {
            updateElapsedTime(0);
            heartRateLayout.setVisibility(View.INVISIBLE);
            elapsedLayout.setVisibility(View.INVISIBLE);
            statsLayout.setVisibility(View.INVISIBLE);
            summaryLayout.setVisibility(View.INVISIBLE);
        }catch (Exception ignored){}
    }


    /**
     * Hiding the battery icon also makes updateBattery redraw on the next reading, whatever its
     * value.
     */
    private void hideWarningIcons() {
        batteryText.setVisibility(View.INVISIBLE);
        warningText.setVisibility(View.INVISIBLE);
    }

    /**
     * Dispatches by view id: the main button toggles capture, the event button records a user
     * event, the email button requests the results and the info button asks for debug information.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startStopButton:  toggleCapture(); break;
            case R.id.eventButton: addUserEvent(); break;
            case R.id.emailButton: sendResultsByEmail(); break;
            case R.id.infoButton: showDebugInfo(); break;
            default: break;
        }
    }

    /**
     * Builds an Annotation stamped with the current time, serialises it to JSON with Jackson and
     * sends it in the sessionId field of a SAVE_EVENT_ECG message. If serialisation fails the
     * stack trace is printed and nothing is posted. A state of -1 is used when no category was
     * chosen.
     */
    private void saveEvent(String annotationName, String annotationText, int eventMachineState) {
        ObjectMapper objMapper = new ObjectMapper();
        try {
            Annotation userEvent = new Annotation( new Date(), annotationName, annotationText, eventMachineState);
            String eventJSon = objMapper.writeValueAsString(userEvent);
            String actionEvent = "com.brinodex.polarh10ecganalysis.SAVE_EVENT_ECG";
            MessageEventToMonitorService sendEvent  = new MessageEventToMonitorService(TAG, actionEvent);
            sendEvent.sessionId = eventJSon;
            EventBus.getDefault().post(sendEvent );
        }catch ( Exception ex ){ex.printStackTrace();}
    }
    public interface OnFragmentInteractionListener {}
    

    /**
     * Only posts the request; this fragment changes nothing on screen in response.
     */
    private void sendResultsByEmail() {
        MessageEventToMonitorService sendEmail = new MessageEventToMonitorService(TAG,
                "com.brinodex.polarh10ecganalysis.SEND_RESULTS_BY_EMAIL");
        EventBus.getDefault().post(sendEmail);
    }

    /**
     * The reply with the same SHOW_INFO_DEBUG action comes back through the general subscriber,
     * which shows its sessionId with loadWebPage.
     */
    private void showDebugInfo() {
        MessageEventToMonitorService debugInfo = new MessageEventToMonitorService(TAG,
                "com.brinodex.polarh10ecganalysis.SHOW_INFO_DEBUG");
        EventBus.getDefault().post(debugInfo);
    }


    /**
     * Accepts only messages tagged with MonitorService.TAG and carrying the preferences label.
     * Rates of 500 or 512 use every 4th sample, 250, 256 or 260 every 2nd, and any other rate
     * keeps the current decimation; for example 512 becomes 128 plotted points per second.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MessageToFragmentECGPreferences message) {
        if (  message.tag.equals(MonitorService.TAG) && message.label.equals("com.brinodex.polarh10ecganalysis.SEND_PREFERECES_TOACTIVITY")) {
           signal = message.signal;
           sampleRate = signal.pageLength;
           if ( sampleRate == 512 || sampleRate == 500 ) decimation = 4;
           if ( sampleRate == 256 || sampleRate == 250 || sampleRate == 260 ) decimation = 2;
           sampleRate = sampleRate / decimation;
           sessionParameters = message.sessionParameters;
        }
    }

    /**
     * A null or empty message is ignored; otherwise a dialog with the text and a single OK button
     * that dismisses it is shown. Any failure while building the dialog is printed and no dialog
     * appears.
     */
    public void showMessageDialog(String message) {
        try {
            if (message != null && !message.equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.message_dialog_box, null);
                TextView text = dialogView.findViewById(R.id.messageTextView);
                text.setText(message);
                alertDialogBuilder.setView(dialogView);
                alertDialogBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog closeDialog = alertDialogBuilder.create();
                closeDialog.show();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Write position in the data set: in live mode an index into the ring of windowAdvance points,
     * for a loaded signal the x value of the next appended point.
     */
    private int sampleIndex = 0;
    BioSignal signal = new BioSignal();
    String fileToLoad = "";
    /**
     * Plotted points per second after decimation; onValueSelected uses it to turn an x distance
     * into milliseconds, and configureGrid to space the grid.
     */
    int sampleRate =  130;
    /**
     * Keep every nth sample; set from the incoming rate in the preference handler, loadSignal and
     * appendSamples.
     */
    int decimation = 2;
    float amplitudeScale = 0;
    float intervalMs;
    SessionParameters sessionParameters = null;
    float gapValue = Float.NaN;
    float sampleGain = Float.NaN;

    /**
     * Resets the chart and installs an empty LineData. For the live view it pre-fills one window
     * of sampleRate times NumSecondsToPlot gap points, which appendSamples later overwrites in
     * place; for a loaded file this is skipped so loadSignal can append the recording. The y range
     * is fixed by configureGrid and auto-scaling is turned off at the end.
     */
    private void setupChart() {

        long displayedSeconds = sessionParameters.NumSecondsToPlot;
        chart.setOnChartValueSelectedListener(this);
        chart.clear();
        chart.setAutoScaleMinMaxEnabled(true);
        chart.moveViewToX(0);
        chart.fitScreen();
        chart.resetZoom();
        chart.notifyDataSetChanged();
        chart.invalidate();
        configureDescription();
        chart.getDescription().setTextSize(80);
        chart.getLegend().setEnabled(false);
        LineData data = new LineData();
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(true);
        chart.fitScreen();
        chart.setBackgroundColor(Color.WHITE);
        chart.setBorderColor(Color.RED);
        chart.setDrawBorders(true);
        data.setValueTextColor(Color.BLACK);
        // The empty LineData set here is what prepareSegment, loadSignal and appendSamples fetch
        // with getData; without it they do nothing.
        chart.setData(data);
        plotStartIndex = 0;
        plotOffset = 0;
        // Live mode only: a loaded file is appended later, so a blank window here would sit in
        // front of it.
        if (!isLoadingFile)
            prepareSegment(plotStartIndex, sampleRate, displayedSeconds);
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTypeface(typeface);
        l.setTextColor(Color.BLUE);
        XAxis xl = chart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setTypeface(typeface);
        xl.setTextColor(Color.BLACK);
        xl.setDrawLabels(drawLabels);
        xl.setDrawAxisLine(true);
        xl.setAvoidFirstLastClipping(true);
        xl.setDrawGridLines(false);
        xl.setGranularityEnabled(true);
        // The live x values wrap around the ring, so time labels are turned off; a loaded
        // recording gets its formatter from configureXAxis instead.
        if (!isLoadingFile)  clearXAxisFormatter();
        xl.setEnabled(true);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTypeface(typeface);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawLabels(drawLabels);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawZeroLine(true);
        // Sets the fixed millivolt range and the grid for the current mode.
        configureGrid();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        chart.moveViewToX(0);
        chart.fitScreen();
        chart.resetZoom();
        chart.invalidate();
        // Turning auto-scaling off keeps the y axis at the fixed millivolt window instead of
        // following the trace.
        chart.setAutoScaleMinMaxEnabled(false);
        chart.invalidate();
    }

    /**
     * Adds hertz times timeInSeconds gap points for the given segment; for example 65 points per
     * second for 10 seconds adds 650 entries with x 0 to 649 for segment 0. New x values continue
     * from the set's entry count, and the visible range is limited to one segment so the whole
     * window fits the screen.
     */
    private void prepareSegment(long segmentNumber, int hertz, long timeInSeconds ) {
        long numberOfSamples = hertz * timeInSeconds;
        long beginSample = (numberOfSamples * segmentNumber);
        long endSample = (numberOfSamples * (segmentNumber + 1));
        // Segment 0 starts from an empty chart, so earlier values are removed first.
        if ( segmentNumber == 0 ) chart.clearValues();
        sampleIndex = (int) beginSample;
        LineData data = chart.getData();
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);
            if (set == null) {
                set = createDataSet();
                data.addDataSet(set);
            }
            for (long x = beginSample; x < endSample; x++) data.addEntry(new Entry(set.getEntryCount(), gapValue), 0);
            data.notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.invalidate();
            chart.setVisibleXRangeMaximum(numberOfSamples);
        }
    }

    /**
     * Plots a whole stored signal; it returns at once when there is no signal or no samples.
     * setupChart runs with isLoadingFile set, so no blank points precede the recording. Any
     * exception is printed and the chart stays as far as it got.
     */
    private void loadSignal() {
        try {
            if ( signal == null) return;
            sampleRate = signal.pageLength;
            int numValidSamples = signal.sampleCount;
            if (numValidSamples > 0) {

                chart.clearValues();
                setupChart();
                if ( isLoadingFile) Calendar.getInstance().setTime(signal.createdDate);
                long secondsInTransaction = sessionParameters.NumSecondsToPlot;
                float signalLimit = Math.abs(signal.maxValue - signal.minValue);
                float gain = Math.abs(signal.upperLimit - signal.lowerLimit) ;
                amplitudeScale = signalLimit / gain;
                decimation = 1;
                sampleGain = signal.minRaw;
                // Decimation starts at 1 and only the listed rates raise it; a signal at 500
                // samples per second uses every 4th sample and plots 125 points per second.
                if ( signal.pageLength == 512 || signal.pageLength == 500 ) decimation = 4;
                if ( signal.pageLength == 256 || signal.pageLength == 250 || signal.pageLength == 260 ) decimation = 2;
                sampleRate = signal.pageLength/decimation;
                long numberOfSamples = sampleRate * secondsInTransaction;
                if (numValidSamples > 0) {
                    configureXAxis(decimation);
                    LineData data = chart.getData();
                    if (data != null) {
                        ILineDataSet set = data.getDataSetByIndex(0);
                        if (set == null) {
                            set =  createDataSet();
                            data.addDataSet(set);
                        }
                        sampleIndex = 0;
                        // With decimation 4, samples 0, 4, 8 and so on become points at x 0, 1, 2;
                        // values are divided by 1000, the same scaling appendSamples uses for live
                        // data.
                        for (int x = 0; x < numValidSamples; x += decimation) {
                            data.addEntry(new Entry(sampleIndex, signal.samples[x] / 1000f), 0);
                            sampleIndex++;
                        }
                        data.notifyDataChanged();
                        chart.notifyDataSetChanged();
                        chart.invalidate();
                        // The view jumps to the end of the recording and shows at most
                        // NumSecondsToPlot seconds of points, for example 1250 points for 10
                        // seconds at 125 per second. Enabling highlight lets taps on the recording
                        // reach onValueSelected.
                        chart.moveViewToX(data.getEntryCount());
                        chart.setVisibleXRangeMaximum((numberOfSamples));
                        setDataSetDrawing(true);
                    }
                }
            }
        } catch( Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Writes one chunk of live samples into the pre-filled data set. windowAdvance is the ring
     * size in points and scrollAdvance a tenth of it. A zero window or an empty chunk returns
     * before the chart is touched. Rates outside the listed ones keep the current decimation.
     */
    private void appendSamples(float[] samples, int numSamples, int sampleRate, int secondsWriteAtTime) {
        if ( sampleRate == 512 || sampleRate == 500 ) decimation = 4;
        if ( sampleRate == 256 || sampleRate == 250 || sampleRate == 260 ) decimation = 2;
        // Example: a 130 Hz stream with decimation 2 and 5 seconds per write gives a ring of 325
        // points, and scrollAdvance 32, from 0.1 times 325 truncated.
        int windowAdvance = (sampleRate / decimation) * secondsWriteAtTime;
        float scrollPortion = 0.1f; //Scroll view 10% of page size everytime
        int scrollAdvance = (int) (scrollPortion * windowAdvance);
        // Clears file mode, so every chunk from here on takes the overwrite path below.
        isLoadingFile = false;
        if ( windowAdvance == 0) return;
        if ( numSamples <= 0 ) return;
        LineData data = chart.getData();
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);
            if (set == null) {
                set = createDataSet();
                data.addDataSet(set);
            }
            // Live samples overwrite the plot as a circular buffer of windowAdvance points
            for(int x=0;x<numSamples; x+= decimation) {
                if ( ! isLoadingFile) {
                    // Only points that already exist are overwritten; the entry count comes from
                    // the pre-fill done by setupChart.
                    if (sampleIndex < set.getEntryCount()) {
                        float sampleValue = (samples[x]/1000f ) ;
                        set.getEntryForIndex(sampleIndex).setY(sampleValue);
                        sampleIndex++;
                    }
                    // Wraps the write position, so with a 325-point ring index 325 becomes 0 and
                    // the trace restarts at the left edge.
                    sampleIndex = sampleIndex % windowAdvance;
                }else {
                    float sampleValue = (samples[x]/1000f ) ;
                    data.addEntry(new Entry(sampleIndex,sampleValue),0);
                    sampleIndex++ ;
                }

            }
            int fillThoseValues = scrollAdvance;
            int newStart = sampleIndex;
            if ( ! isLoadingFile)  {
                // Blank the points just ahead of the write position
                for (int y = 0; y < fillThoseValues; y++) {
                    if (newStart < set.getEntryCount()) set.getEntryForIndex(newStart).setY(gapValue);
                    // With scrollAdvance 32 and the write position at 300, points 300 to 324 and
                    // then 0 to 6 are set to gapValue, the modulo keeping the blanking inside the
                    // ring.
                    newStart = newStart + 1; newStart = newStart % windowAdvance;
                }
            }
            data.notifyDataChanged();
            chart.notifyDataSetChanged();
            chart.invalidate();
            if ( isLoadingFile) {
                chart.moveViewToX(data.getEntryCount());
                chart.setVisibleXRangeMaximum(windowAdvance);
            }
        }
    }

    /**
     * Removes any time formatter and hides the x labels, which is how the live view shows its
     * axis.
     */
    private void clearXAxisFormatter(){
        chart.getXAxis().setValueFormatter(null);
        chart.getXAxis().setDrawLabels(false);
    }

    /**
     * Each x unit is decimation divided by pageLength seconds; at 500 Hz with decimation 4 a point
     * is 0.008 s, so x 1250 is labelled 10 s after the recording's start. Granularity of
     * pageLength divided by decimation points keeps labels at least one second apart.
     */
    private void configureXAxis(int decimation){
        XAxis xAxis = chart.getXAxis();
        double timePerUnit = 1.0 / signal.pageLength;
        xAxis.setValueFormatter(new DateValueFormatter(signal.createdDate, timePerUnit * decimation));
        chart.getXAxis().setDrawLabels(true);
        chart.getXAxis().setTextSize(12f);
        chart.getXAxis().setLabelRotationAngle(-45);
        int windowWidth = signal.pageLength / decimation;
        chart.getXAxis().setGranularity(windowWidth);
    }
    long plotStartIndex = 0;
    long plotOffset = 0;
    /**
     * Creates the single black line set, without circles or value labels, and stores it in
     * dataSet, which setDataSetDrawing then changes; highlight starts disabled.
     */
    private LineDataSet createDataSet() {
        dataSet = new LineDataSet(null, "");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(Color.BLACK);
        dataSet.setLineWidth(1);
        dataSet.setFillAlpha(65);
        dataSet.setFillColor(ColorTemplate.getHoloBlue() ) ;
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircleHole(false);

        dataSet.setHighLightColor(Color.rgb(0, 0, 240));
        setDataSetDrawing(false);
        dataSet.setDrawValues(false);
        return dataSet;
    }

    /**
     * An empty, right-aligned description in black; updateBpmZone later writes the bpm text into
     * it at size 20.
     */
    private void configureDescription(){
        chart.getDescription().setEnabled(true);
        chart.getDescription().setText("");
        Paint.Align alignMode = Paint.Align.RIGHT;
        chart.getDescription().setTextAlign(alignMode);
        chart.getDescription().setTextColor(Color.BLACK);
        chart.getDescription().setTextSize(80);
    }

    /**
     * Turns an x index into a wall-clock label: the start date plus timePerUnit times the index in
     * seconds, truncated to whole seconds and printed as HH:mm:ss in the default time zone.
     * Example: timePerUnit 0.008 and index 1250 give a label 10 seconds after startDate.
     */
    private class DateValueFormatter extends ValueFormatter {
        private final SimpleDateFormat mFormat = new
                SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        Date  startDate;
        Calendar calendar;
        double timePerUnit;

        DateValueFormatter(Date newDate, double newTimePerUnit) {
            startDate = newDate;
            calendar = Calendar.getInstance();
            timePerUnit = newTimePerUnit;
        }
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // The shared calendar is reset to the start date on every call so offsets from earlier
            // labels do not add up.
            calendar.setTime(startDate);
            double dateOffset = timePerUnit * value;
            calendar.add(Calendar.SECOND, (int) dateOffset);
            return mFormat.format(calendar.getTime());
        }
    }

    /**
     * Fixes the y axis to plus and minus half of MiliVoltsToPlot; a setting of 4 gives a range
     * from -2 to 2. The live mode draws an ECG-paper grid from limit lines across one window, the
     * other mode uses red axis grid lines. Existing limit lines are removed first so repeated
     * calls do not stack them.
     */
    private void configureGrid() {
        long numSeconds = sessionParameters.NumSecondsToPlot;
        if ( isLoadingFile) numSeconds = signal.durationSeconds;
        configureDescription();
        double milivoltsToPlot = sessionParameters.MiliVoltsToPlot / 2d;
        double endMilivoltsToPlot = -1 * milivoltsToPlot;
        float signalLimit = Math.abs(signal.maxRaw - signal.maxRaw);
        float gain = Math.abs(signal.upperLimit - signal.lowerLimit) ;
        amplitudeScale = signalLimit / gain;
        XAxis xAxis = chart.getXAxis();
        YAxis yAxis = chart.getAxisLeft();
        plotStartIndex = 0;
        boolean doRedraw = false;
        if ( plotStartIndex == 0) {
            xAxis.removeAllLimitLines();
            yAxis.removeAllLimitLines();
            chart.fitScreen();
            chart.resetZoom();
            chart.notifyDataSetChanged();
            chart.invalidate();
            doRedraw = true;
        }


        yAxis.setAxisMaximum((float)milivoltsToPlot);
        yAxis.setAxisMinimum((float)endMilivoltsToPlot);

        // ECG paper grid: 0.04 s small squares, 5x5 big squares; 0.1 mV / 0.5 mV vertically
        float valueDelta = (float) (sampleRate * 0.040);
        // At 125 points per second a small square is 5 points, a big square 25 points (0.2 s) and
        // the largest step 125 points, exactly one second.
        float endValue5 = valueDelta * 5;
        float endValue25 = endValue5 * 5;
        float endValue01 = (float) 0.1;
        float endValue05 = 5 * endValue01;

        if ( liveMode) {
            chart.setDrawGridBackground(false);
            chart.setGridBackgroundColor(Color.WHITE);
            xAxis.setDrawGridLines(false);
            xAxis.setGridColor(Color.WHITE);
            yAxis.setDrawGridLines(false);
            yAxis.setGridColor(Color.WHITE);
            xAxis.setGranularityEnabled(false);
            yAxis.setGranularityEnabled(false);

            // The live grid spans one window of sampleRate times numSeconds points, the same
            // length prepareSegment fills; 125 points for 10 seconds gives x from 0 to 1250.
            float startValue = plotStartIndex * ( sampleRate * numSeconds);
            float endValue = (plotStartIndex + 1) * ( sampleRate * numSeconds);
            float startTop = yAxis.getAxisMaximum();
            float startBottom = yAxis.getAxisMinimum();
            for ( float x = startValue; x < endValue;x = x + valueDelta) {
                LimitLine llXAxis = new LimitLine(x,"");
                llXAxis.setLineWidth(0.25f);
                llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                xAxis.addLimitLine(llXAxis);
            }
            for ( float x = startValue; x < endValue;x = x + endValue5) {
                LimitLine llXAxis = new LimitLine(x,"");
                llXAxis.setLineWidth(0.5f);
                llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                xAxis.addLimitLine(llXAxis);
            }
            for ( float x = startValue; x < endValue;x = x + endValue25 ) {
                LimitLine llXAxis = new LimitLine(x,"");
                llXAxis.setLineWidth(1f);
                llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                xAxis.addLimitLine(llXAxis);
            }
            if ( doRedraw ){
                // Horizontal lines are laid out from zero outward, up to the top and down to the
                // bottom of the range, every 0.1 and then every 0.5 on the y scale.
                for ( float x = 0; x < startTop;x = x + endValue01) {
                    LimitLine llYAxis = new LimitLine(x,"");
                    llYAxis.setLineWidth(0.25f);
                    llYAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                    yAxis.addLimitLine(llYAxis);
                }
                for ( float x = 0; x >= startBottom;x = x - endValue01) {
                    LimitLine llYAxis = new LimitLine(x,"");
                    llYAxis.setLineWidth(0.25f);
                    llYAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                    yAxis.addLimitLine(llYAxis);
                }
                for ( float x = 0; x < startTop;x = x + endValue05) {
                    LimitLine llYAxis = new LimitLine(x,"");
                    llYAxis.setLineWidth(0.5f);
                    llYAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                    yAxis.addLimitLine(llYAxis);
                }
                for ( float x = 0; x >= startBottom;x = x - endValue05) {
                    LimitLine llYAxis = new LimitLine(x,"");
                    llYAxis.setLineWidth(0.5f);
                    llYAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                    yAxis.addLimitLine(llYAxis);
                }
            }
            yAxis.setDrawLimitLinesBehindData(true);
            xAxis.setDrawLimitLinesBehindData(true);
        }else {
            xAxis.removeAllLimitLines();
            yAxis.removeAllLimitLines();
            chart.setDrawGridBackground(false);
            chart.setGridBackgroundColor(Color.WHITE);
            majorGridStep = endValue5;
            minorGridStep = endValue05;
            chart.getXAxis().setGranularityEnabled(true);
            chart.getAxisLeft().setGranularityEnabled(true);
            chart.getXAxis().setGranularity((float) Math.ceil(majorGridStep));
            chart.getXAxis().setLabelCount(majorGridStep.intValue());

            chart.getXAxis().setDrawGridLines(true);
            chart.getXAxis().setGridColor(Color.RED);
            chart.getAxisLeft().setDrawGridLines(true);
            chart.getAxisLeft().setGridColor(Color.RED);
            yAxis.setDrawLimitLinesBehindData(true);
            xAxis.setDrawLimitLinesBehindData(true);

        }
    }

    /**
     * Requires dataSet to exist, so createDataSet must have run first. Highlight is on for a
     * stopped or loaded trace, so taps select points for measurement, and off during live capture.
     */
    private void setDataSetDrawing(boolean enable){
        dataSet.setHighlightEnabled(enable);
    }

    /**
     * With the note dialog turned off in the session settings the event is saved at once with
     * empty text and state -1; otherwise the dialog collects a note and a category first.
     */
    private void addUserEvent() {
        boolean requestNote = sessionParameters.pref_ecg_app_dialog_event_note;
        if ( ! requestNote) {
            saveEvent("UserEvent", "", -1);
        }else{
            showEventDialog();
        }
    }

    /**
     * The title shows the current local time as HH:mm:ss, but the saved event is stamped when OK
     * is pressed, in saveEvent. The chosen radio button's tag, parsed as an integer, becomes the
     * event state; no selection or a null tag gives -1, and a non-numeric tag throws
     * NumberFormatException, which is printed and the event is not saved.
     */
    private void showEventDialog() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(cal.getTimeZone());
        String dateStr = dateFormat.format(cal.getTime());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.avent_dialog_box, null);
        alertDialogBuilder.setView(dialogView);
        final EditText userInput = dialogView.findViewById(R.id.eventEditText);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);
        TextView titleText = dialogView.findViewById(R.id.dialog_title);
        titleText.setText(getString(R.string.str_add_event) + "  " + dateStr);
        alertDialogBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog,int id) {
                String note = userInput.getText().toString();
                int selectedButtonId = radioGroup.getCheckedRadioButtonId();
                int buttonState = -1;
                try {
                    if ( selectedButtonId != -1) {
                        RadioButton radioButton = dialogView.findViewById(selectedButtonId);
                        String buttonTag = (String) radioButton.getTag();
                        if (buttonTag != null) buttonState = Integer.parseInt(buttonTag);
                    }
                    saveEvent("UserEvent", note, buttonState);
                }catch ( NumberFormatException ex){ ex.printStackTrace(); }
            }

        });
        alertDialogBuilder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks for confirmation before starting; OK posts the start request and Cancel closes the
     * dialog without any request.
     */
    private void showStartDialog() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.capture_start_confirm_dialog_box, null);
        confirmDialog.setView(dialogView);
        confirmDialog.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                try {
                    sendStartCapture();
                }catch (NumberFormatException exr) {
                    exr.printStackTrace();
                }
            }
        });
        confirmDialog.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = confirmDialog.create();
        alertDialog.show();

    }

    /**
     * Only posts the request; the chart is rebuilt later, when a status in a capture state arrives
     * and updateMachineState or updateDeviceState reacts to it.
     */
    private void sendStartCapture() {
        MessageEventToMonitorService  startCapture = new MessageEventToMonitorService(TAG,
                "com.brinodex.polarh10ecganalysis.START_CAPTURE_ECG");
        EventBus.getDefault().post(startCapture);
    }

    /**
     * Both checks read the same device state, so exactly one of the start and stop branches runs.
     * Starting clears fileToLoad so a later loadPreviousData builds the live chart rather than an
     * old report. A MaxUseForPlanReached of 0 starts directly; any other value asks for
     * confirmation first.
     */
    private synchronized void toggleCapture() {
        boolean startRequested = false;
        boolean stopRequested = false;
        if (! isCapturingData()) {
            fileToLoad = "";
            startRequested = true;
        }
        if (isCapturingData()) {
            stopRequested = true;
        }
        if (startRequested) {
            if ( sessionParameters.MaxUseForPlanReached == 0) sendStartCapture();
            else showStartDialog();
        }
        if (stopRequested) {
            sendStopCapture();
        }
    }

    private void sendStopCapture() {
        MessageEventToMonitorService  stopCapture = new MessageEventToMonitorService(TAG,
                "com.brinodex.polarh10ecganalysis.STOP_CAPTURE_ECG");
        EventBus.getDefault().post(stopCapture);
    }

    /**
     * The flags must be set before setupChart, which reads isLoadingFile to decide on the blank
     * pre-fill and liveMode to choose the grid.
     */
    private void prepareCapture() {
        isLoadingFile  = false;
        liveMode = true;
        setupChart();
        setDataSetDrawing(false);
    }

    /**
     * Enables highlight so the stopped trace can be measured by tapping, hides the battery and
     * warning icons and zeroes the cached readings so the next run redraws every panel.
     */
    private void prepareStop() {
        setDataSetDrawing(true);
        hideWarningIcons();
        batteryLevel = 0;
        bpm = 0;
        elapsedSeconds = 0;
        bpmValue = 0;
        rmssd = -1; pnn50 = -1;
    }

    /**
     * Messages without an AppStatus are dropped. A new lost-data count is announced once as a
     * warning, a changed status is applied, and samples are ignored until a status with a
     * connection state has been applied. Then the chunk is plotted and the battery, elapsed time
     * and event count are refreshed.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MessageEventECGDataFromMonitorService eventMessage) {
        if ( eventMessage.appStatus == null) return;
        lostSeconds = eventMessage.lostSeconds;
        // Repeated messages with the same count show nothing new; for example two messages
        // reporting 3 lost seconds produce one warning.
        if ( lostSeconds != lastLostSeconds && lostSeconds > 0) {
            lastLostSeconds = lostSeconds;
            showStatusMessage("Lost sensordata:" + lostSeconds + "sec" , "W");
        }

        // Only a status that differs from the current one is applied, so the state handlers and
        // their transition checks do not rerun for every sample chunk.
        if  (  ! status.equals(eventMessage.appStatus)) {
            updateStatus(eventMessage.appStatus);
        }
        if ( status.connectionState == null) return;

        appendSamples(eventMessage.samples, eventMessage.sampleCount, eventMessage.sampleRate,
                eventMessage.chunkFactor);
        if ( batteryLevel != eventMessage.batteryLevel)
            updateBattery(eventMessage.batteryLevel);
        updateElapsedTime( eventMessage.elapsedSeconds);
        heartRate = eventMessage.heartRate;
        if ( previousHeartRate != heartRate){
            showEventCount(heartRate, eventMessage.isAlarm, eventMessage.isWarning,
                    eventMessage.isNoSignal, eventMessage.showEvents, eventMessage.eventCount,
                    eventMessage.isOverflow,eventMessage.eventTime);
            previousHeartRate = heartRate;
        }
    }

    /**
     * Feeds each heart-rate message into the zone box and the variability boxes, once a status
     * with a connection state has been applied.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MessageEventHRDataFromMonitorService eventMessage) {
        if ( eventMessage.appStatus == null) return;
        if ( status.connectionState == null) return;
        updateBpmZone(eventMessage.bpm, eventMessage.thresholdLow, eventMessage.thresholdMid, eventMessage.thresholdHigh, eventMessage.thresholdUpper , eventMessage.maxValue);
        updateVariability(eventMessage.pnn50, eventMessage.rmssd, eventMessage.bpm, eventMessage.isValid);
    }

    /**
     * While the device state is a pending start request, every message of this type is dropped,
     * status updates included. Both result actions load the recording they carry; the status
     * action parses an XML payload for status bar text; the dialog and debug actions show their
     * sessionId.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(MessageEventFromMonitorService eventMessage) {
        if ( status.deviceMachineState == AppStatus.ECGDeviceMachineState.STATE_CMD_START_REQUEST) return;
        updateStatus(eventMessage.appStatus);
        if ( eventMessage.action.equals("com.brinodex.polarh10ecganalysis.RESULT_ECG_ANALIZED")) {
            fileToLoad = eventMessage.sessionId;
            signal = eventMessage.bioSignal;
            loadPreviousData();
        } else if (eventMessage.action.equals("com.brinodex.polarh10ecganalysis.RESULT_ECG_LOADED")) {
            fileToLoad = eventMessage.sessionId;
            signal = eventMessage.bioSignal;
            loadPreviousData();
        }
        if ( eventMessage.action.equals("com.brinodex.polarh10ecganalysis.SESSION_PARAM_AVALIABLE")){

        }
        else if ( eventMessage.action.equals("com.brinodex.polarh10ecganalysis.SEND_APP_STATUS_TOACTIVITIES")){
            try {
                // The payload is read as a stream of XML elements with DTD support and external
                // entities turned off. Each UpdateMainStatusBar, UpdateWarningMainStatusBar or
                // UpdateSuccessMainStatusBar element sets the bar with type "I", "W" or "S", so a
                // later element overwrites an earlier one. A parse failure is logged with the
                // payload.
                if ( !eventMessage.sessionId.equals("")) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(eventMessage.sessionId.getBytes());
                    XMLInputFactory factory = XMLInputFactory.newInstance();
                    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                    XMLStreamReader reader = factory.createXMLStreamReader(stream, "utf-8");
                    while (reader.hasNext()) {
                        int event = reader.next();
                        if (event == XMLStreamConstants.START_ELEMENT) {
                            if (reader.getLocalName().equals("UpdateMainStatusBar")) {
                                showStatusMessage(reader.getElementText(), "I");
                            }
                            else if (reader.getLocalName().equals("UpdateWarningMainStatusBar")) {
                                showStatusMessage(reader.getElementText(), "W");
                            }
                            else if (reader.getLocalName().equals("UpdateSuccessMainStatusBar")) {
                                showStatusMessage(reader.getElementText(), "S");
                            }
                        }
                    }
                }
            }catch (Exception ex){
                logger.log( "Exception: onMessageEvent:  "  + eventMessage.sessionId + "\n" + ex.toString());
            }
        }
        // The sessionId text becomes a message dialog; an empty string shows nothing.
        if ( eventMessage.action.equals("com.brinodex.polarh10ecganalysis.SEND_MESSAGE_DIALOG_TO_FRAGMENTECG")) {
            showMessageDialog(eventMessage.sessionId);
        }
        else if ( eventMessage.action.equals("com.brinodex.polarh10ecganalysis.SHOW_INFO_DEBUG")) {
            loadWebPage(eventMessage.sessionId);

        }

    }


    /**
     * Measures between this and the previously selected point: the x distance divided by
     * sampleRate gives milliseconds, and 60 divided by that in seconds gives a heart rate.
     * Example: a distance of 100 points at 130 per second gives 769 ms and 78 bpm, shown with the
     * voltage difference as "769ms", the amplitude in mV and "78bpm".
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        lastEntryX = e.getX();
        lastEntryY = e.getY();
        intervalMs = (int) (Math.abs(lastEntryX - previousX) * (1f / sampleRate) * 1000);
        double yDelta = Math.abs(lastEntryY - previousY);
        double ampGain = Math.abs(signal.upperLimit - signal.lowerLimit) / (Math.abs(signal.maxValue - signal.minValue) / 1000f);
        double yDelta2 = Math.abs((lastEntryY * ampGain)  - (previousY * ampGain));
        double convertedY = lastEntryY * ampGain;
        // Selecting the same x twice gives an interval of 0, an infinite rate cast to
        // Integer.MAX_VALUE, so no bpm text and, through the check below, no message.
        int heartRateFreq = (int) (60.0 / (intervalMs / 1000.0));
        String heartRateStr = "";
        // Rates outside 11 to 399 are left out of the message rather than shown.
        if (heartRateFreq > 10 && heartRateFreq < 400)
            heartRateStr = heartRateFreq + "bpm";
        previousX = lastEntryX;
        previousY = lastEntryY;
        // Only intervals between 0 and 18000 ms, both exclusive, reach the status bar; the chosen
        // point still becomes the reference for the next tap.
        if ( intervalMs > 0 && intervalMs < 18000) {
            DecimalFormat df = new DecimalFormat("#");
            String intervalText = df.format(intervalMs);
            DecimalFormat df3 = new DecimalFormat("#.##");
            String amplitudeText = df3.format(yDelta);
            new DecimalFormat("#.#").format(scale);
            df.format(signal.windowWidth);
            df = new DecimalFormat("#");
            df.format(yDelta2);
            df.format(convertedY);
            showStatusMessage(intervalText + "ms " + amplitudeText + "mV " + heartRateStr , "I");
        }

    }

    @Override
    public void onNothingSelected() {
        //Nothing to do
    }

    /**
     * Read by setupChart for both axes; false hides the labels until configureXAxis turns the x
     * labels on for a loaded recording.
     */
    boolean drawLabels = false;
}
