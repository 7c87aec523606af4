/*
 * Hosts the app's settings screens: a list of headers that opens separate fragments for device,
 * app, user, advanced, notification and licence settings. Each fragment inflates its XML and
 * caches the entries it finds in static fields of the activity. It passes most of them through
 * initPreferenceValue, which attaches one shared change listener and replays the stored value, so
 * summaries show and out-of-range entries are replaced. An expert flag decides whether fragments
 * enable their advanced controls or, in the basic version, remove them; onBuildHeaders sets it
 * from the stored advanced password, and it is refreshed after each text edit. On destroy the
 * activity commits preferences on a worker thread, waits up to 15 seconds, then posts an event on
 * the default EventBus.
 */
package com.brinodex.polarh10ecganalysis;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * The static preference fields below are shared by all fragments. Each stays null until the
 * fragment that looks it up has run onCreate in this process, so any method that touches them
 * depends on which screens have already been opened.
 */
public class ActivitySettings extends ActivityCompatPreference {
    public static final String logTag = "com.brinodex.polarh10ecganalysis.ActivitySettings";
    /**
     * When true, the device fragment skips the MTU and DMA entries, and the expert enable and
     * disable methods leave the wavelet, correlation and leads-off controls untouched. The hide
     * methods also remove the advanced entries unless expertUnlocked is set.
     */
    static boolean isBasicVersion = true;
    /**
     * Set from the stored password in onBuildHeaders and from the password entry's summary in
     * refreshExpertUnlocked. Fragments read it in onCreate to decide how their advanced controls
     * start.
     */
    static boolean expertUnlocked = false;
    static SwitchPreference keepScreenOnSwitch;
    static SwitchPreference whenLeadsOffToMaxValueSwitch;
    static SwitchPreference showCorrelationSwitch;
    static SwitchPreference dialogEventNoteSwitch;
    static EditTextPreference userUuiPref;
    static EditTextPreference advancedPasswordPref;
    static EditTextPreference userIdPref;
    static EditTextPreference organisationPref;
    static EditTextPreference yearOfBirthPref;
    static ListPreference biologicalSexPref;
    static SwitchPreference customMaxHrSwitch;
    /**
     * Threshold categories switched together by enableUserCategories and disableUserCategories,
     * following the custom-values switch.
     */
    static PreferenceCategory hrCategory;
    static PreferenceCategory pNN50Category;
    static PreferenceCategory qrsCategory;
    static PreferenceCategory qtcCategory;
    static PreferenceCategory tPositiveCategory;
    static PreferenceCategory jPointCategory;
    static PreferenceCategory vtvfCategory;
    static PreferenceCategory systoleCategory;
    static PreferenceCategory pNN200Category;
    static SwitchPreference customValuesSwitch;
    static EditTextPreference emailSendResultsPref;
    static ListPreference activityTypePref;
    static ListPreference analogGainPref;
    static ListPreference digitalGainPref;
    static ListPreference dcFilterCoefPref;
    static ListPreference sampleRatePref;
    static ListPreference secondsToPlotPref;
    static ListPreference snapShotSecondsToAnalyzePref;
    static ListPreference historicShowModePref;
    static ListPreference holterSecondsToAnalyzePref;
    static ListPreference miliVoltsToPlotPref;
    static ListPreference saveHistoricFilesPref;
    static ListPreference whereComputeSignalPref;
    static ListPreference deviceVersionPref;
    static ListPreference deviceMtuPref;
    static ListPreference deviceDmaPref;
    static ListPreference waveletScaleCorr1Pref;
    static ListPreference waveletScaleCorr2Pref;
    static EditTextPreference skipFirstSecondsPref;
    static EditTextPreference appVersionPref;
    static EditTextPreference cloudServerPref;
    static EditTextPreference alternateCloudServerPref;
    static EditTextPreference deviceNamePref;
    static EditTextPreference macAddressPref;
    static EditTextPreference maxHeartRatePref;
    static EditTextPreference restingHeartRatePref;
    static EditTextPreference minHrPref;
    static EditTextPreference maxHrPref;
    static EditTextPreference minTPositivePref;
    static EditTextPreference maxTPositivePref;
    static EditTextPreference minQtcPref;
    static EditTextPreference maxQtcPref;
    static EditTextPreference minJPointPref;
    static EditTextPreference maxJPointPref;
    static EditTextPreference minPNN200Pref;
    static EditTextPreference maxPNN200Pref;
    static EditTextPreference minPNN50Pref;
    static EditTextPreference maxPNN50Pref;
    static EditTextPreference minQrsPref;
    static EditTextPreference maxQrsPref;
    static EditTextPreference minVtvfPref;
    static EditTextPreference maxVtvfPref;
    static EditTextPreference minSystolePowerPref;
    /**
     * Derives a default maximum heart rate from the birth-year summary and the sex list value: 206
     * minus age for "F", 216 minus age otherwise, with 40 used in place of any age below 1 or
     * above 130. For age 30 this gives 186 for "M" and 176 for "F"; a future birth year gives a
     * negative age and so 216 - 40 = 176. Any exception, such as an unparseable summary or a null
     * sex value, leaves the starting value 180.
     */
    private static int computeMaxHeartRateByAge() {
        int defaultMaxHr = 180;
        try {

            // The fallbacks 1995 and "M" apply only while the fields are still null, that is
            // before the user fragment is created. A present entry with a null summary throws
            // instead, which yields 180.
            String birthYearString = "1995";
            if (yearOfBirthPref != null) {
                birthYearString = yearOfBirthPref.getSummary().toString();
            }

            String sexString = "M";
            if (biologicalSexPref != null) {
                sexString = biologicalSexPref.getValue();
            }

            int birthYear = Integer.parseInt(birthYearString);
            int age = Calendar.getInstance().get(Calendar.YEAR) - birthYear;

            defaultMaxHr = 216;
            defaultMaxHr = (sexString.equals("F") ? 206 : 216) - (((age < 1) || (age > 130)) ? 40 : age);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultMaxHr;
    }

    /**
     * Updates preference summaries and validates the entered values.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Android calls this before it stores the new value, so getters such as isChecked
            // still report the old state here. applyInitialValue also calls it directly with the
            // stored string, and in that case the return value is ignored.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value matches no entry value, for example
                // an empty string on first run. The summary is then cleared instead of showing a
                // label.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // An empty string means no ringtone was chosen, so the summary shows the silent
                // label. A URI that RingtoneManager cannot resolve clears the summary.
                if (TextUtils.isEmpty(stringValue)) {

                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {

                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else if (preference instanceof SwitchPreference) {
                // isChecked still holds the pre-toggle state. It is true when the user switches
                // custom values off, so the categories are disabled, and false when switching on,
                // so they are enabled. This is the same mapping UserSettingsPreferenceFragment
                // applies on creation, and it needs the category fields that fragment sets.
                if (preference.getKey().equals("pref_user_custom_values")) {
                    boolean selected = ((SwitchPreference) preference).isChecked();
                    if (selected) {
                        disableUserCategories();
                    } else {
                        enableUserCategories();
                    }
                }

                // The same before-change rule applies. An old state of off means custom max HR is
                // being turned on, so the field becomes editable. Turning it off locks the field
                // and overwrites it with the age-based default.
                if (preference.getKey().equals("pref_ecg_usr_custommaxhr")) {
                    boolean selected = ((SwitchPreference) preference).isChecked();
                    try {
                        if (maxHeartRatePref != null) {
                            if (!selected) {
                                maxHeartRatePref.setEnabled(true);
                            } else {
                                maxHeartRatePref.setEnabled(false);
                                Integer defaultMaxHrValue = getDefaultMaxHeartRate();
                                maxHeartRatePref.setSummary(defaultMaxHrValue.toString());
                                // Stored through setText, so the default is persisted even though
                                // this branch ends by returning true for the switch's own value.
                                maxHeartRatePref.setText(defaultMaxHrValue.toString());
                            }
                        }
                    } catch (Exception e) {

                    }
                }

            } else if (preference instanceof EditTextPreference) {
                // The summary is set to the typed text first. The key checks below may replace it
                // with a corrected value through setSummary and setText, and the final comparison
                // reads this summary.
                preference.setSummary(stringValue);

                if (preference.getKey().equals("pref_general_UserID")) {
                    try {
                        // Strips spaces, '@', '.' and file-name characters and keeps at most 80
                        // characters, so "ab.c@d e" is stored as "abcde". An empty entry becomes
                        // "unknown", which differs from the typed text, so the listener returns
                        // false.
                        String sanitizedValue = sanitizeIdentifier(value.toString());
                        ((EditTextPreference) preference).setSummary(sanitizedValue);
                        ((EditTextPreference) preference).setText(sanitizedValue);
                    } catch (Exception e) {
                    }
                }

                if (preference.getKey().equals("pref_general_organisation")) {
                    try {
                        String sanitizedValue = sanitizeIdentifier(value.toString());
                        ((EditTextPreference) preference).setSummary(sanitizedValue);
                        ((EditTextPreference) preference).setText(sanitizedValue);
                    } catch (Exception e) {
                    }
                }

                if (preference.getKey().equals("pref_user_YearBorndate")) {
                    try {
                        // A year below 1900, or text that is not an integer, is replaced by 1995.
                        // Years from 1900 upward are accepted unchanged, including future ones,
                        // which the max-HR formula then treats as age 40.
                        int yearInt = Integer.parseInt(value.toString());
                        if (yearInt < 1900) {
                            ((EditTextPreference) preference).setSummary("1995");
                            ((EditTextPreference) preference).setText("1995");
                        }
                    } catch (Exception e) {
                        ((EditTextPreference) preference).setSummary("1995");
                        ((EditTextPreference) preference).setText("1995");
                    }

                    // After the year is stored, the default maximum HR is recomputed from the new
                    // summary. This happens only when the custom max HR switch is off, so a
                    // user-entered maximum is left alone.
                    try {
                        if ((customMaxHrSwitch != null) && (maxHeartRatePref != null)) {
                            boolean selected = customMaxHrSwitch.isChecked();
                            if (!selected) {
                                Integer defaultMaxHrValue = getDefaultMaxHeartRate();
                                maxHeartRatePref.setSummary(defaultMaxHrValue.toString());
                                maxHeartRatePref.setText(defaultMaxHrValue.toString());
                            }
                        }
                    } catch (Exception e) {
                    }
                }


                if (preference.getKey().equals("pref_user_MaxHeartRate")) {
                    // Computed before the try so the catch can use it too. An empty entry, a value
                    // below 60, a value of 220 or more, or non-numeric text is replaced by the
                    // age-based default; "250" becomes 186 for a male aged 30, while 60 and 219
                    // are kept.
                    Integer defaultMaxHrValue = getDefaultMaxHeartRate();
                    try {
                        if (value.toString().equals("")) {
                            ((EditTextPreference) preference).setSummary(defaultMaxHrValue.toString());
                            ((EditTextPreference) preference).setText(defaultMaxHrValue.toString());
                        } else {
                            int max = Integer.parseInt(value.toString());
                            if (max < 60) {
                                ((EditTextPreference) preference).setSummary(defaultMaxHrValue.toString());
                                ((EditTextPreference) preference).setText(defaultMaxHrValue.toString());
                            }
                            if (max >= 220) {
                                ((EditTextPreference) preference).setSummary(defaultMaxHrValue.toString());
                                ((EditTextPreference) preference).setText(defaultMaxHrValue.toString());
                            }
                        }
                    } catch (Exception e) {
                        ((EditTextPreference) preference).setSummary(defaultMaxHrValue.toString());
                        ((EditTextPreference) preference).setText(defaultMaxHrValue.toString());
                    }
                }

                if (preference.getKey().equals("pref_user_RestingHeartRate")) {
                    try {
                        // The accepted range is 20 to 220 inclusive. Anything outside it, or
                        // non-numeric text, is reset to 60, so "15" and "abc" both store "60".
                        int restingRate = Integer.parseInt(value.toString());
                        if (restingRate < 20) {
                            ((EditTextPreference) preference).setSummary("60");
                            ((EditTextPreference) preference).setText("60");
                        }
                        if (restingRate > 220) {
                            ((EditTextPreference) preference).setSummary("60");
                            ((EditTextPreference) preference).setText("60");
                        }
                    } catch (Exception e) {
                        ((EditTextPreference) preference).setSummary("60");
                        ((EditTextPreference) preference).setText("60");
                    }
                }
                if (preference.getKey().equals("pref_ecg_skipfirstseconds")) {
                    try {
                        // The accepted range is 0 to 6. "9" is clamped to "6", while "-3" or
                        // non-numeric text falls back to "2" rather than to the lower bound.
                        if (Integer.parseInt(value.toString()) > 6) {
                            ((EditTextPreference) preference).setSummary("6");
                            ((EditTextPreference) preference).setText("6");
                        }
                        if (Integer.parseInt(value.toString()) < 0) {
                            ((EditTextPreference) preference).setSummary("2");
                            ((EditTextPreference) preference).setText("2");
                        }
                    } catch (Exception e) {
                        ((EditTextPreference) preference).setSummary("2");
                        ((EditTextPreference) preference).setText("2");
                    }
                }

                // Runs after every text entry, including the password entry whose summary was just
                // set, so the flag changes at once. Fragments that are already built apply the new
                // state only when they are created again, since enabling happens in their
                // onCreate.
                refreshExpertUnlocked();
                // A corrected entry is already stored by setText; true would store the typed text over it.
                return stringValue.equals(String.valueOf(preference.getSummary()));
            } else {
                // Any other preference type just shows the string form of the new value as its
                // summary.
                preference.setSummary(stringValue);
            }
            // Non-text types always accept the change, so the framework stores the value exactly
            // as given.
            return true;
        }
    };

    /**
     * Requires AppSettingsPreferenceFragment to have assigned these fields, and touches the
     * wavelet, correlation and leads-off controls only outside the basic version. It leaves
     * activityTypePref unchanged; that fragment already disables it on creation.
     */
    public static void disableExpertConfiguration() {
        Log.v(logTag, "AppDisableExpertConfiguration");
        clearExpertState();
        saveHistoricFilesPref.setEnabled(false);
        secondsToPlotPref.setEnabled(false);
        snapShotSecondsToAnalyzePref.setEnabled(false);
        cloudServerPref.setEnabled(false);
        // In this method only the alternate server entry is null-checked, because its lookup may
        // find nothing.
        if (alternateCloudServerPref != null) {
            alternateCloudServerPref.setEnabled(false);
        }
        whereComputeSignalPref.setEnabled(false);
        if (!isBasicVersion) {
            whenLeadsOffToMaxValueSwitch.setEnabled(false);
            showCorrelationSwitch.setEnabled(false);
            waveletScaleCorr1Pref.setEnabled(false);
            waveletScaleCorr2Pref.setEnabled(false);
        }
    }

    /**
     * Mirrors disableExpertConfiguration but also turns on the activity type entry, which
     * otherwise stays disabled from fragment creation.
     */
    public static void enableExpertConfiguration() {
        Log.v(logTag, "AppEnableExpertConfiguration");
        activityTypePref.setEnabled(true);
        saveHistoricFilesPref.setEnabled(true);
        secondsToPlotPref.setEnabled(true);
        snapShotSecondsToAnalyzePref.setEnabled(true);
        cloudServerPref.setEnabled(true);
        if (alternateCloudServerPref != null) {
            alternateCloudServerPref.setEnabled(true);
        }
        whereComputeSignalPref.setEnabled(true);
        if (!isBasicVersion) {
            whenLeadsOffToMaxValueSwitch.setEnabled(true);
            showCorrelationSwitch.setEnabled(true);
            waveletScaleCorr1Pref.setEnabled(true);
            waveletScaleCorr2Pref.setEnabled(true);
        }
    }

    /**
     * Recomputes expertUnlocked by an exact, case-sensitive comparison of the password entry's
     * current summary and returns it; any other text, including empty, clears the flag. While the
     * entry has not been created, the previous flag value is returned unchanged.
     */
    public static boolean refreshExpertUnlocked() {

        if (advancedPasswordPref != null) {
            String password = advancedPasswordPref.getSummary().toString();
            if (password != null) {
                if (password.equals("Aa1234567*")) {
                    expertUnlocked = true;
                } else {
                    expertUnlocked = false;
                }
            }
        }
        return expertUnlocked;
    }

    /**
     * Requires DeviceSettingsPreferenceFragment to have set these fields. MTU and DMA are touched
     * only outside the basic version, where they exist.
     */
    public static void disableDeviceConfiguration() {
        Log.v(logTag, "DeviceDisableExpertConfiguration");
        deviceNamePref.setEnabled(false);
        deviceVersionPref.setEnabled(false);
        macAddressPref.setEnabled(false);
        macAddressPref.setShouldDisableView(true);
        analogGainPref.setEnabled(false);
        sampleRatePref.setEnabled(false);
        dcFilterCoefPref.setEnabled(false);
        if (!isBasicVersion) {
            deviceMtuPref.setEnabled(false);
            deviceDmaPref.setEnabled(false);
        }
    }

    /**
     * Device name, version and MAC stay read-only even in expert mode. Only gain, sample rate, DC
     * filter and, outside the basic version, MTU and DMA become editable.
     */
    public static void enableDeviceConfiguration() {
        Log.v(logTag, "DeviceEnableExpertConfiguration");
        deviceNamePref.setEnabled(false);
        deviceVersionPref.setEnabled(false);
        macAddressPref.setEnabled(false);
        macAddressPref.setShouldDisableView(true);
        analogGainPref.setEnabled(true);
        sampleRatePref.setEnabled(true);
        dcFilterCoefPref.setEnabled(true);
        if (!isBasicVersion) {
            deviceMtuPref.setEnabled(true);
            deviceDmaPref.setEnabled(true);
        }
    }

    /**
     * Called from the change listener and from the user fragment, so the category fields must
     * already be set by UserSettingsPreferenceFragment.
     */
    public static void disableUserCategories() {
        hrCategory.setEnabled(false);
        pNN50Category.setEnabled(false);
        pNN200Category.setEnabled(false);
        qrsCategory.setEnabled(false);
        qtcCategory.setEnabled(false);
        tPositiveCategory.setEnabled(false);
        jPointCategory.setEnabled(false);
        vtvfCategory.setEnabled(false);
        systoleCategory.setEnabled(false);
        pNN200Category.setEnabled(false);
    }

    public static void enableUserCategories() {
        hrCategory.setEnabled(true);
        pNN50Category.setEnabled(true);
        pNN200Category.setEnabled(true);
        qrsCategory.setEnabled(true);
        qtcCategory.setEnabled(true);
        tPositiveCategory.setEnabled(true);
        jPointCategory.setEnabled(true);
        vtvfCategory.setEnabled(true);
        systoleCategory.setEnabled(true);
        pNN200Category.setEnabled(true);
    }

    /**
     * Blocks the caller for up to 15 seconds; see savePreferencesWithTimeout.
     */
    private void savePreferences() {
        Log.v(logTag, "SavePreferences");
        savePreferencesWithTimeout();
    }

    private void savePreferencesWithTimeout() {
        // Creates a fresh single-thread executor for each call, so every save gets its own worker
        // thread that runs exactly one commit.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    commitPreferences();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        executor.shutdown();  //tells to shutdown this executor after the end of the current queued events
        try {
            // If the wait times out or is interrupted, shutdownNow in finally interrupts the
            // worker. Exceptions from commitPreferences are printed inside the task and never
            // reach this thread.
            executor.awaitTermination(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * commit() writes synchronously and returns only after the write attempt. It must stay off the
     * main thread, which is why it is run through savePreferencesWithTimeout.
     */
    private void commitPreferences() {

        SharedPreferences.Editor prefSave = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefSave.apply();
        prefSave.commit();

    }

    /**
     * Null or empty input becomes "unknown". Otherwise spaces, '@' and '.' are removed, the regex
     * drops backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe, and only the first 80 characters are kept. Input made only of removed characters, such
     * as " @.", yields an empty string rather than "unknown", because the empty check runs before
     * stripping.
     */
    private static String sanitizeText(String input) {
        String normalized;
        if ((input == null) || input.equals("")) {
            normalized = "unknown";
        } else {
            normalized = input.
                    replace(" ", "").
                    replace("@", "").
                    replace(".", "").
                    replaceAll("[\\\\/:*?\"<>|]", "");

            if (normalized.length() > 80) {
                normalized = normalized.substring(0, 80);
            }
        }
        return normalized;
    }

    /**
     * Attaches the shared listener and calls it once with the stored string, or an empty string
     * when the key is unset. This makes the summary match the saved value and corrects
     * out-of-range stored text on load, with corrections kept through setText. A null preference
     * throws, and the callers' catch blocks handle that.
     */
    private static void applyInitialValue(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Only the extra-large size class passes the masked comparison; large, the value just below
     * it, does not. As a result, onIsMultiPane shows headers and details side by side only on
     * those screens.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private static void clearExpertState() {
        return;
    }

    /**
     * Shows the up arrow only when the theme supplies an action bar; without one nothing is
     * changed.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Names are compared exactly, so any new fragment class must be added to this list before
        // a header can open it.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ActivitySettings.MainSettingsPreferenceFragment.class.getName().equals(fragmentName)
                || ActivitySettings.UserSettingsPreferenceFragment.class.getName().equals(fragmentName)
                || AppSettingsPreferenceFragment.class.getName().equals(fragmentName)
                || DeviceSettingsPreferenceFragment.class.getName().equals(fragmentName)
                || AdvancedPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationsPreferenceFragment.class.getName().equals(fragmentName)
                || EULAPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {

        // Reads the stored password directly because advancedPasswordPref is null until the
        // Advanced fragment has been created. The getString default is an empty string, so a
        // missing key clears the flag.
        String password = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_adv_password_advanced", "");
        if (password != null) {
            if (password.equals("Aa1234567*")) {
                expertUnlocked = true;
            } else {
                expertUnlocked = false;
            }
        }

        // Headers are loaded after the flag is set, so the flag decides the starting expert state
        // of any fragment opened from this list.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Puts an actionbar
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

    }

    @Override
    public void onDestroy() {
        Log.v(logTag, "onDestroy");

        // Runs before the event is posted and before super.onDestroy. Subscribers therefore get
        // the event only after the commit has finished or the 15-second wait has ended.
        savePreferences();
        Log.v(logTag, "ACTIVITY_PREFERENCES_SAVED");
        // The event carries this class's tag and an action string, and is delivered to subscribers
        // of MessageEventToMonitorService on the default EventBus.
        MessageEventToMonitorService event = new MessageEventToMonitorService(logTag, "com.brinodex.polarh10ecganalysis.ACTIVITY_PREFERENCES_SAVED");
        EventBus.getDefault().post(event);

        super.onDestroy();
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation is handled like the back key, returning to the header list or leaving the
        // activity.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the header XML as a preference screen and applies the device expert state. The
     * device enable and disable methods use fields set by DeviceSettingsPreferenceFragment, so if
     * that fragment has not run yet the resulting exception is caught and printed below.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MainSettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                addPreferencesFromResource(R.xml.pref_headers);
                setHasOptionsMenu(true);

                if (ActivitySettings.expertUnlocked) {
                    enableDeviceConfiguration();
                } else {
                    disableDeviceConfiguration();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads device settings, caches each entry in its static field and sets a read-only baseline.
     * Name, version, MAC, analog gain, sample rate and DC filter start disabled, while digital
     * gain is always editable. The expert check then re-enables the device controls when unlocked,
     * and in the basic version without unlock the advanced category is stripped.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DeviceSettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                addPreferencesFromResource(R.xml.pref_device);
                setHasOptionsMenu(true);

                initPreferenceValue(findPreference("pref_ecg_device_name"));
                deviceNamePref = (EditTextPreference) findPreference("pref_ecg_device_name");
                deviceNamePref.setEnabled(false); //read only


                initPreferenceValue(findPreference("pref_ecg_digitalgain"));
                digitalGainPref = (ListPreference) findPreference("pref_ecg_digitalgain");
                digitalGainPref.setEnabled(true);

                initPreferenceValue(findPreference("pref_ecg_analoggain"));
                analogGainPref = (ListPreference) findPreference("pref_ecg_analoggain");
                analogGainPref.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_samplerate"));
                sampleRatePref = (ListPreference) findPreference("pref_ecg_samplerate");
                sampleRatePref.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_DCFilterCoef"));
                dcFilterCoefPref = (ListPreference) findPreference("pref_ecg_DCFilterCoef");
                dcFilterCoefPref.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_device_version"));
                deviceVersionPref = (ListPreference) findPreference("pref_ecg_device_version");
                deviceVersionPref.setEnabled(false);

                // The MAC entry has its own try so a missing key does not stop the rest of the
                // setup. setShouldDisableView makes the entry look greyed out while it is
                // disabled.
                try {
                    initPreferenceValue(findPreference("pref_ecg_MAC"));
                    macAddressPref = (EditTextPreference) findPreference("pref_ecg_MAC");
                    macAddressPref.setEnabled(false);
                    macAddressPref.setShouldDisableView(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In the basic version these fields stay null, and the device enable and disable
                // methods skip them under the same condition.
                if (!isBasicVersion) {

                    initPreferenceValue(findPreference("pref_ecg_device_dma"));
                    deviceDmaPref = (ListPreference) findPreference("pref_ecg_device_dma");
                    deviceDmaPref.setEnabled(false);

                    initPreferenceValue(findPreference("pref_ecg_device_mtu"));
                    deviceMtuPref = (ListPreference) findPreference("pref_ecg_device_mtu");
                    deviceMtuPref.setEnabled(false);

                    initPreferenceValue(findPreference("pref_ecg_device_mtu"));
                }

                // Applied after the read-only baseline above, so unlocking re-enables only what
                // enableDeviceConfiguration lists.
                if (ActivitySettings.expertUnlocked) {
                    enableDeviceConfiguration();
                } else {
                    disableDeviceConfiguration();
                }
                hideAdvancedDeviceConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Hides rather than disables: the three entries are removed from the category and its
         * title is reduced to ".". A missing category is ignored by the empty catch. The removal
         * lasts only for this fragment instance, because the next onCreate inflates the XML again.
         */
        public void hideAdvancedDeviceConfig() {

            if (isBasicVersion && !expertUnlocked) {
                try {
                    PreferenceCategory deviceCategory = (PreferenceCategory) findPreference("advanced_device_config_category");
                    deviceCategory.setTitle(".");
                    deviceCategory.removePreference(ActivitySettings.analogGainPref);
                    deviceCategory.removePreference(ActivitySettings.sampleRatePref);
                    deviceCategory.removePreference(ActivitySettings.dcFilterCoefPref);
                } catch (Exception e) {

                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads app settings and caches them in the static fields that the expert methods use. Most
     * advanced entries start disabled. The expert check then enables them or, in the basic version
     * without unlock, hideAdvancedAppConfig removes them from the advanced category. The version
     * entry is overwritten with a fixed text each time the fragment is created.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppSettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                addPreferencesFromResource(R.xml.pref_app);
                setHasOptionsMenu(true);

                // The run-mode entry only gets the listener and its summary; no field keeps a
                // reference to it.
                initPreferenceValue(findPreference("pref_ecg_run_mode"));

                initPreferenceValue(findPreference("pref_ecg_email_send_results"));
                emailSendResultsPref = (EditTextPreference) findPreference("pref_ecg_email_send_results");

                initPreferenceValue(findPreference("pref_ecg_activitytype"));
                activityTypePref = (ListPreference) findPreference("pref_ecg_activitytype");
                // Activity type starts disabled, and only enableExpertConfiguration turns it back
                // on.
                activityTypePref.setEnabled(false);

                try {
                    initPreferenceValue(findPreference("pref_ecg_NumSecondsToAnalizeHolter"));
                    holterSecondsToAnalyzePref = (ListPreference) findPreference("pref_ecg_NumSecondsToAnalizeHolter");
                    holterSecondsToAnalyzePref.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                initPreferenceValue(findPreference("pref_ecg_app_version"));
                appVersionPref = (EditTextPreference) findPreference("pref_ecg_app_version");
                appVersionPref.setEnabled(false);
                appVersionPref.setText("2.71");
                appVersionPref.setSummary("2.71");

                initPreferenceValue(findPreference("pref_app_cloudserver"));
                cloudServerPref = (EditTextPreference) findPreference("pref_app_cloudserver");
                cloudServerPref.setEnabled(false);

                try {
                    initPreferenceValue(findPreference("pref_app_alternate_cloudserver"));
                    alternateCloudServerPref = (EditTextPreference) findPreference("pref_app_alternate_cloudserver");
                    if (alternateCloudServerPref != null) {
                        alternateCloudServerPref.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // These switches are only cached, not passed through initPreferenceValue, so
                    // they get no change listener or summary here.
                    keepScreenOnSwitch = (SwitchPreference) findPreference("pref_ecg_app_keepscreenon");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    dialogEventNoteSwitch = (SwitchPreference) findPreference("pref_ecg_app_dialog_event_note");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initPreferenceValue(findPreference("pref_ecg_where_compute_signal"));
                whereComputeSignalPref = (ListPreference) findPreference("pref_ecg_where_compute_signal");
                whereComputeSignalPref.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_secondstoplot"));
                secondsToPlotPref = (ListPreference) findPreference("pref_ecg_secondstoplot");
                secondsToPlotPref.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_NumSecondsToAnalizeSnapShoot"));
                snapShotSecondsToAnalyzePref = (ListPreference) findPreference("pref_ecg_NumSecondsToAnalizeSnapShoot");
                snapShotSecondsToAnalyzePref.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_MiliVoltsToPlot"));
                miliVoltsToPlotPref = (ListPreference) findPreference("pref_ecg_MiliVoltsToPlot");
                miliVoltsToPlotPref.setEnabled(true);

                try {
                    initPreferenceValue(findPreference("pref_ecg_skipfirstseconds"));
                    skipFirstSecondsPref = (EditTextPreference) findPreference("pref_ecg_skipfirstseconds");
                    skipFirstSecondsPref.setEnabled(true);
                    skipFirstSecondsPref.setOnPreferenceChangeListener(preferenceChangeListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    initPreferenceValue(findPreference("pref_ecg_app_historicshowmode_version2"));
                    historicShowModePref = (ListPreference) findPreference("pref_ecg_app_historicshowmode_version2");
                    historicShowModePref.setEnabled(true);
                    historicShowModePref.setOnPreferenceChangeListener(preferenceChangeListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    initPreferenceValue(findPreference("pref_ecg_savehistoricfiles_new"));
                    saveHistoricFilesPref = (ListPreference) findPreference("pref_ecg_savehistoricfiles_new");
                    saveHistoricFilesPref.setEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                whenLeadsOffToMaxValueSwitch = (SwitchPreference) findPreference("pref_ecg_whenleadsoff_to_maxvalue");
                whenLeadsOffToMaxValueSwitch.setEnabled(false);

                showCorrelationSwitch = (SwitchPreference) findPreference("pref_ecg_show_correlation");
                showCorrelationSwitch.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_WaveletScaleCorr1"));
                waveletScaleCorr1Pref = (ListPreference) findPreference("pref_ecg_WaveletScaleCorr1");
                waveletScaleCorr1Pref.setEnabled(false);

                initPreferenceValue(findPreference("pref_ecg_WaveletScaleCorr2"));
                waveletScaleCorr2Pref = (ListPreference) findPreference("pref_ecg_WaveletScaleCorr2");
                waveletScaleCorr2Pref.setEnabled(false);

                // Must come after every field above is assigned, since both expert methods
                // dereference them without null checks.
                if (ActivitySettings.expertUnlocked) {
                    enableExpertConfiguration();
                } else {
                    disableExpertConfiguration();
                }
                hideAdvancedAppConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts a new ActivitySettings instance instead of just leaving this fragment.
                startActivity(new Intent(getActivity(), ActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Like hideAdvancedDeviceConfig, this removes the advanced entries from their category for
         * this fragment instance only and shortens the category title to ".". It runs only in the
         * basic version without unlock.
         */
        public void hideAdvancedAppConfig() {

            if (isBasicVersion && !expertUnlocked) {
                try {
                    PreferenceCategory appCategory = (PreferenceCategory) findPreference("advanced_app_config_category");
                    appCategory.setTitle(".");


                    appCategory.removePreference(activityTypePref);

                    appCategory.removePreference(cloudServerPref);

                    if (alternateCloudServerPref != null) {
                        appCategory.removePreference(alternateCloudServerPref);
                    }

                    appCategory.removePreference(whereComputeSignalPref);

                    appCategory.removePreference(saveHistoricFilesPref);

                    appCategory.removePreference(secondsToPlotPref);

                    appCategory.removePreference(snapShotSecondsToAnalyzePref);

                    appCategory.removePreference(whenLeadsOffToMaxValueSwitch);

                    appCategory.removePreference(showCorrelationSwitch);

                    appCategory.removePreference(waveletScaleCorr1Pref);

                    appCategory.removePreference(waveletScaleCorr2Pref);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads personal data and threshold entries. The birth year and sex entries are set up before
     * max HR, because the age-based default read below depends on those fields. Threshold
     * categories follow the custom-values switch, and in the basic version without unlock the
     * switch and all categories are removed from the screen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UserSettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                addPreferencesFromResource(R.xml.pref_user);
                setHasOptionsMenu(true);

                try {
                    initPreferenceValue(findPreference("pref_general_UserID"));
                    userIdPref = (EditTextPreference) findPreference("pref_general_UserID");
                    userIdPref.setSelectable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    initPreferenceValue(findPreference("pref_general_organisation"));
                    organisationPref = (EditTextPreference) findPreference("pref_general_organisation");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    initPreferenceValue(findPreference("pref_user_YearBorndate"));
                    yearOfBirthPref = (EditTextPreference) findPreference("pref_user_YearBorndate");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    initPreferenceValue(findPreference("pref_user_BiologicalSex"));
                    biologicalSexPref = (ListPreference) findPreference("pref_user_BiologicalSex");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    initPreferenceValue(findPreference("pref_user_MaxHeartRate"));
                    maxHeartRatePref = (EditTextPreference) findPreference("pref_user_MaxHeartRate");
                    maxHeartRatePref.setOnPreferenceChangeListener(preferenceChangeListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {

                    customMaxHrSwitch = (SwitchPreference) findPreference("pref_ecg_usr_custommaxhr");
                    try {
                        if (maxHeartRatePref != null) {
                            // Here isChecked is the saved state, not a pre-toggle one, so on means
                            // the user sets max HR manually and the field is editable. Off locks
                            // the field and fills in the age-based default.
                            boolean usercustom = customMaxHrSwitch.isChecked();
                            if (usercustom) {
                                maxHeartRatePref.setEnabled(true);
                            } else {
                                maxHeartRatePref.setEnabled(false);
                                Integer defaultMaxHrValue = getDefaultMaxHeartRate();
                                maxHeartRatePref.setSummary(defaultMaxHrValue.toString());
                                maxHeartRatePref.setText(defaultMaxHrValue.toString());
                            }
                        }
                        customMaxHrSwitch.setOnPreferenceChangeListener(preferenceChangeListener);
                    } catch (Exception e) {

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    initPreferenceValue(findPreference("pref_user_RestingHeartRate"));
                    restingHeartRatePref = (EditTextPreference) findPreference("pref_user_RestingHeartRate");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                initPreferenceValue(findPreference("pref_user_MinHR"));
                minHrPref = (EditTextPreference) findPreference("pref_user_MinHR");

                initPreferenceValue(findPreference("pref_user_MaxHR"));
                maxHrPref = (EditTextPreference) findPreference("pref_user_MaxHR");

                initPreferenceValue(findPreference("pref_user_MinTPositive"));
                minTPositivePref = (EditTextPreference) findPreference("pref_user_MinTPositive");

                initPreferenceValue(findPreference("pref_user_MaxTPositive"));
                maxTPositivePref = (EditTextPreference) findPreference("pref_user_MaxTPositive");

                initPreferenceValue(findPreference("pref_user_MinQTc"));
                minQtcPref = (EditTextPreference) findPreference("pref_user_MinQTc");

                initPreferenceValue(findPreference("pref_user_MaxQTc"));
                maxQtcPref = (EditTextPreference) findPreference("pref_user_MaxQTc");

                initPreferenceValue(findPreference("pref_user_MinJPoint"));
                minJPointPref = (EditTextPreference) findPreference("pref_user_MinJPoint");

                initPreferenceValue(findPreference("pref_user_MaxJPoint"));
                maxJPointPref = (EditTextPreference) findPreference("pref_user_MaxJPoint");

                initPreferenceValue(findPreference("pref_user_MinpNN50"));
                minPNN50Pref = (EditTextPreference) findPreference("pref_user_MinpNN50");

                initPreferenceValue(findPreference("pref_user_MaxpNN50"));
                maxPNN50Pref = (EditTextPreference) findPreference("pref_user_MaxpNN50");

                initPreferenceValue(findPreference("pref_user_MinpNN200"));
                minPNN200Pref = (EditTextPreference) findPreference("pref_user_MinpNN200");

                initPreferenceValue(findPreference("pref_user_MaxpNN200"));
                maxPNN200Pref = (EditTextPreference) findPreference("pref_user_MaxpNN200");

                initPreferenceValue(findPreference("pref_user_MinQRS"));
                minQrsPref = (EditTextPreference) findPreference("pref_user_MinQRS");

                initPreferenceValue(findPreference("pref_user_MaxQRS"));
                maxQrsPref = (EditTextPreference) findPreference("pref_user_MaxQRS");

                initPreferenceValue(findPreference("pref_user_MinVTVF"));
                minVtvfPref = (EditTextPreference) findPreference("pref_user_MinVTVF");

                initPreferenceValue(findPreference("pref_user_MaxVTVF"));
                maxVtvfPref = (EditTextPreference) findPreference("pref_user_MaxVTVF");

                initPreferenceValue(findPreference("pref_user_MinSystole_Power"));
                minSystolePowerPref = (EditTextPreference) findPreference("pref_user_MinSystole_Power");

                customValuesSwitch = (SwitchPreference) findPreference("pref_user_custom_values");

                try {
                    hrCategory = (PreferenceCategory) findPreference("pref_user_HR_category");
                    pNN50Category = (PreferenceCategory) findPreference("pref_user_pNN50_category");
                    qrsCategory = (PreferenceCategory) findPreference("pref_user_QRS_category");
                    qtcCategory = (PreferenceCategory) findPreference("pref_user_QTC_category");
                    tPositiveCategory = (PreferenceCategory) findPreference("pref_user_TPositive_category");
                    jPointCategory = (PreferenceCategory) findPreference("pref_user_Jpoint_category");
                    vtvfCategory = (PreferenceCategory) findPreference("pref_user_VTVF_category");
                    systoleCategory = (PreferenceCategory) findPreference("pref_user_Systole_category");
                    pNN200Category = (PreferenceCategory) findPreference("pref_user_pNN200_category");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Checked means custom thresholds are in use, so the categories are editable. The
                // listener gives the same result after a toggle.
                if (customValuesSwitch.isChecked()) {
                    enableUserCategories();
                } else {
                    disableUserCategories();
                }
                customValuesSwitch.setOnPreferenceChangeListener(preferenceChangeListener);
                hideAdvancedUserConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            return super.onOptionsItemSelected(item);
        }

        public void hideAdvancedUserConfig() {

            // Removes the switch and the category entries by looking each one up again. The static
            // category fields still refer to the removed objects, so later enable and disable
            // calls act on detached categories.
            if (isBasicVersion && !expertUnlocked) {
                try {
                    PreferenceScreen screen = (PreferenceScreen) findPreference("pref_user_preference_screen");

                    screen.removePreference(customValuesSwitch);
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_HR_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_pNN50_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_pNN200_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_QRS_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_QTC_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_TPositive_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_Jpoint_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_VTVF_category"));
                    screen.removePreference((PreferenceCategory) findPreference("pref_user_Systole_category"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Shows the licence through SimpleEula as soon as the fragment is created, without inflating
     * any preference XML. The helper reference is dropped in onDestroy.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class EULAPreferenceFragment extends PreferenceFragment {
        SimpleEula eula = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            eula = new SimpleEula(this.getActivity());
            eula.showEula(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            eula = null;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Holds the password entry that refreshExpertUnlocked reads and a user identifier entry. The
     * password entry uses the shared listener, so saving it updates expertUnlocked at once. The
     * identifier entry is marked non-persistent after its initial load, so later edits change what
     * is shown but are not written to shared preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancedPreferenceFragment extends PreferenceFragment {
        final String hashedPassword = "c788bafc2b730426ef06db4140b27d61";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                addPreferencesFromResource(R.xml.pref_advanced);
                setHasOptionsMenu(true);

                initPreferenceValue(findPreference("pref_adv_password_advanced"));
                advancedPasswordPref = (EditTextPreference) findPreference("pref_adv_password_advanced");
                advancedPasswordPref.setEnabled(true);
                advancedPasswordPref.setOnPreferenceChangeListener(preferenceChangeListener);

                try {
                    initPreferenceValue(findPreference("pref_user_UUI"));
                    userUuiPref = (EditTextPreference) findPreference("pref_user_UUI");
                    userUuiPref.setEnabled(true);
                    userUuiPref.setSelectable(true);
                    userUuiPref.setPersistent(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), ActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only inflates the notification XML. Its entries get no shared listener here, so their
     * summaries are not updated by the validation code above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                addPreferencesFromResource(R.xml.pref_notification);
                setHasOptionsMenu(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), ActivitySettings.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Commits on the caller's own thread, without the executor or the 15-second bound that
     * onDestroy uses.
     */
    static void runSavePreferences(ActivitySettings activitySettings) {
        activitySettings.commitPreferences();
    }

    /**
     * Returns the same listener instance, so entries attached elsewhere in the package share the
     * summary and validation rules above.
     */
    static Preference.OnPreferenceChangeListener getPreferenceChangeListener() {
        return preferenceChangeListener;
    }

    /**
     * The result depends on whether the user fragment has already filled the birth year and sex
     * fields; otherwise the 1995 and "M" fallbacks apply.
     */
    static int getDefaultMaxHeartRate() {
        return computeMaxHeartRateByAge();
    }

    /**
     * Package-level access to the identifier normalisation used for the user ID and organisation
     * entries.
     */
    static String sanitizeIdentifier(String input) {
        return sanitizeText(input);
    }

    /**
     * Package-level access to the listener attachment and initial replay that the fragments run
     * for each entry.
     */
    static void initPreferenceValue(Preference preference) {
        applyInitialValue(preference);
    }
}
