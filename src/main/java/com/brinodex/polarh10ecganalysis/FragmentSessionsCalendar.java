/*
 * Hosts a bundled calendar page, served from the app's assets through WebViewAssetLoader, and
 * links it to the session database through a JavaScript bridge. The page asks for a month's
 * sessions through selectEvents and gets a JSON array built by getEventsCalendar from a
 * ConfigDBHelper cursor. loadEvent and removeEvent hop to the UI thread: opening leaves this
 * screen and posts an EventBus message with the file path. Removing asks for confirmation, deletes
 * the row, tells the page to drop the event and posts a file-removal message. The helper is opened
 * in onViewCreated and closed in onDestroyView, so database work belongs between those two points.
 */
package com.brinodex.polarh10ecganalysis;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebViewAssetLoader;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class    FragmentSessionsCalendar extends Fragment {

    /**
     * Sent as the sender tag in every message this fragment posts on EventBus.
     */
    public static final String TAG_CLASS_NAME = FragmentSessionsCalendar.class.getName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private ConfigDBHelper dbHelper;

    WebView mWebView;


    /**
     * Methods the page script calls through SessionsCalendarAndroidInterface. They run on a
     * WebView thread, not the UI thread, so the screen work they start is posted to the UI thread.
     */
    public class WebAppInterface {

        /**
         * Returns "" for a null or empty month and for any exception, and also when the month has
         * no sessions, since getEventsCalendar only serializes when a row exists; the page must
         * read "" as no events, not expect [].
         */
        @JavascriptInterface
        public String selectEvents(String monthCalendar) {
            String result = "";

            try {
                if ((monthCalendar != null) && (!monthCalendar.equals("")))
                {
                    result = getEventsCalendar(monthCalendar);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Only filePath is used; a null or empty path makes the call do nothing, and the id and
         * date are ignored.
         */
        @JavascriptInterface
        public void loadEvent(final String eventId, final String eventDate, final String filePath) {

            if ((filePath !=  null) && (!filePath.equals("")))
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadECGFragment(filePath);
                    }
                });
        }

        /**
         * No input check here: the dialog has to be built on the UI thread, and the confirmation
         * step decides whether anything is removed.
         */
        @JavascriptInterface
        public void removeEvent(final String eventId, final String eventDate, final String filePath) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialogConfirmRemoveEvent(eventId, eventDate, filePath);
                }
            });
        }
    }

    /**
     * Arguments go in a Bundle so they survive recreation of the fragment; onCreate reads them
     * back under the same keys.
     */
    public static FragmentSessionsCalendar newInstance(String param1, String param2) {
        FragmentSessionsCalendar fragment = new FragmentSessionsCalendar();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // installDefaultEventBus throws if the default bus already exists, for example when this
        // fragment is created a second time, and the empty catch lets the first configuration
        // stand. That configuration skips no-subscriber logs and NoSubscriberEvent and does not
        // rethrow subscriber exceptions.
        try {
            EventBus.builder()
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .throwSubscriberException(false)
                .installDefaultEventBus();
        } catch (Exception ex) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sessions_calendar, container, false);

        mWebView = view.findViewById(R.id.webview_sessions);

        WebViewAssetLoader.AssetsPathHandler assetsPathHandler =  new WebViewAssetLoader.AssetsPathHandler(requireContext());

        final WebViewAssetLoader assetLoader =
                new WebViewAssetLoader.Builder().addPathHandler("/assets/", assetsPathHandler)
                        .build();

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for URLs no handler matches, which lets the WebView
                // fetch them normally; URLs under /assets/ on its default https domain are
                // answered from the app's assets folder.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        // The page script must use this exact name; only methods marked @JavascriptInterface are
        // reachable through it.
        mWebView.addJavascriptInterface(new WebAppInterface(), "SessionsCalendarAndroidInterface");


        WebSettings webSettings = mWebView.getSettings();
        mWebView.setInitialScale(0);
        mWebView.scrollTo(0,0);

        webSettings.setJavaScriptEnabled(true);

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        webSettings.setUseWideViewPort(true);
        // Loading through the loader's https origin rather than a file URL makes the page and its
        // relative asset links pass through shouldInterceptRequest above.
        mWebView.loadUrl("https://appassets.androidplatform.net/assets/sessionscalendar.html");

        return view;
    }

    private Date convertISO8601ToDate(String dateISO8601Str) {
        String inputFormat = "yyyy-MM-dd'T'HH:mm:ss"; // Formato de entrada ISO 8601
        SimpleDateFormat inputSdf = new SimpleDateFormat(inputFormat);

        Date date = null;
        try {
            date = inputSdf.parse(dateISO8601Str);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Parses the stored text as UTC and formats it in the device's zone and locale, with a long
     * date and a medium time: a stored 14:30:00 shows as 16:30:00 on a device at UTC+2. parse
     * ignores text after the seconds, and an unparseable value yields an empty string in the
     * dialog.
     */
    private String convertISO8601ToLocalFormat(String dateISO8601Str) {
        String localdateTime = "";
        String inputFormat = "yyyy-MM-dd'T'HH:mm:ss"; // Formato de entrada ISO 8601
        SimpleDateFormat inputSdf = new SimpleDateFormat(inputFormat, Locale.getDefault());
        inputSdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Establecer la zona horaria a UTC

        Date date;
        try {
            date = inputSdf.parse(dateISO8601Str);
            int dateStyle = DateFormat.LONG;
            int timeStyle = DateFormat.MEDIUM;
            Locale locale = Locale.getDefault();
            DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
            localdateTime = dateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return localdateTime;
    }

    /**
     * onBackPressed runs first to leave the calendar through the activity's normal back handling;
     * the message then carries the file path in its sessionId field.
     */
    private void loadECGFragment(final String filePath)
    {
        requireActivity().onBackPressed();

        if ((filePath != null) && (!filePath.equals(""))) {
            MessageEventToMonitorService messageEventToMonitorService = new MessageEventToMonitorService(TAG_CLASS_NAME, "com.brinodex.polarh10ecganalysis.LOAD_EDF_ANALYZED_ECG");
            messageEventToMonitorService.sessionId = filePath;
            EventBus.getDefault().post(messageEventToMonitorService);
        }

    }



    /**
     * Cancel has no listener and only dismisses. On OK, an eventId that is not an int throws
     * before the delete, so neither the row, the page nor the file is touched. The page drops the
     * event only when a row was really deleted, while the file-removal message is posted whatever
     * the count.
     */
    private void showDialogConfirmRemoveEvent(final String eventId, final  String eventDate, final String filePath) {

        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.app_dialog_are_you_sure_to_remove_from_sessions_history)
                        + " " + convertISO8601ToLocalFormat(eventDate) + "?  \n\n" + getString(R.string.app_dialog_to_confirm_remove_from_sessions_history))
                .setPositiveButton(getString(R.string.app_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int numDeletedRows = dbHelper.deleteSessionById(Integer.parseInt(eventId));

                            if (numDeletedRows > 0) {
                                removeEventsCalendar(eventId);
                            }

                            MessageEventToMonitorService messageEventToMonitorService = new MessageEventToMonitorService(TAG_CLASS_NAME, "com.brinodex.polarh10ecganalysis.HISTORIC_FILE_TO_REMOVE");
                            messageEventToMonitorService.sessionId  = filePath;
                            EventBus.getDefault().post(messageEventToMonitorService);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.app_button_cancel), null).show();

    }

    /**
     * Turns every cursor row for the given key into a CalendarEvent, with the row id in both of
     * the first two fields, and serializes the list with Gson. The result stays "" for a null or
     * empty key, a null or empty cursor, or a missing column, because getColumnIndexOrThrow then
     * throws before toJson runs; every opened cursor is closed.
     */
    public String getEventsCalendar(String day) {

        String eventsJson = "";

        List<CalendarEvent> dayEvents = new ArrayList<>();

        try {
            if ((day != null) && (!day.equals(""))) {
                Cursor c = dbHelper.getSesionesByYearMonth(day);

                if ((c != null) && (c.moveToFirst())) {
                    try {
                        do {
                            Long rowId = c.getLong(c.getColumnIndexOrThrow("id"));
                            String dateTime = c.getString(c.getColumnIndexOrThrow("sessiondatetime"));
                            String filePath = c.getString(c.getColumnIndexOrThrow("file"));
                            String alias = c.getString(c.getColumnIndexOrThrow("alias"));
                            int alarm = c.getInt(c.getColumnIndexOrThrow("alarm"));
                            int hrv = c.getInt(c.getColumnIndexOrThrow("hrv"));
                            int pnn50 = c.getInt(c.getColumnIndexOrThrow("pnn50"));
                            int effort = c.getInt(c.getColumnIndexOrThrow("effort"));
                            int recovery = c.getInt(c.getColumnIndexOrThrow("recovery"));
                            int ectopics = c.getInt(c.getColumnIndexOrThrow("ectopics"));

                            CalendarEvent dayEvent = new CalendarEvent(rowId.toString(),
                                    rowId.toString(),
                                    dateTime,
                                    filePath,
                                    alias,
                                    alarm,
                                    hrv,
                                    pnn50,
                                    effort,
                                    recovery,
                                    ectopics);

                            dayEvents.add(dayEvent);

                        } while (c.moveToNext());

                        eventsJson = new Gson().toJson(dayEvents);
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    } finally {
                        c.close();
                    }
                } else if (c != null) {
                    c.close();
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return eventsJson;
    }

    /**
     * WebView calls must run on the UI thread, so the call is posted there; the id goes in single
     * quotes to the page function of the same name.
     */
    public void removeEventsCalendar(String eventId) {

        final String strEventId = eventId;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentSessionsCalendar.this.mWebView.evaluateJavascript("javascript:removeEventsCalendar('" +  strEventId + "')",null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The helper is closed before the view is torn down, then the WebView is destroyed and nulled;
     * a recreated view gets a new WebView from onCreateView and a new helper from onViewCreated.
     */
    @Override
    public void onDestroyView() {
        dbHelper.close();
        super.onDestroyView();
        if (mWebView != null)
        {
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * The helper is created after onCreateView has started the page load; if its construction
     * throws, only a short toast reports it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            dbHelper = new ConfigDBHelper(requireContext());
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Toast.makeText(requireContext(), "Error init: sqllite.", Toast.LENGTH_SHORT).show();
        }
    }
}
