/*
 * Exercises the settings activity that the drawer opens: every header's screen, the corrections
 * applied to entered values, the expert password, and how saved values reach the service and the
 * ECG fragment. Before each test, main is launched with the licence already accepted, settings is
 * opened from the drawer, main is moved to stopped as a covering activity would leave it, and
 * ActivitySettings is built from the intent main started. The helpers chain: screen() shows a
 * header's fragment, tap() clicks one preference in it, and enter() types into that preference's
 * dialog and returns the stored value, so each assertion sees the value after the app's checks.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings: the screens open from their headers, the checks correct or keep what is entered,
 * the expert password unlocks the expert items, and leaving hands the values to the service and
 * the ECG screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host host;
    private ActivityMain main;
    /**
     * Controller that drives the settings activity's lifecycle; screen() reaches the live activity
     * through it.
     */
    private ActivityController<ActivitySettings> settings;

    @Before
    public void openSettingsFromTheDrawer() {
        SharedPreferences.Editor preset = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Skips the licence and first-run paths so the main activity comes up on its normal
        // screen.
        preset.putInt("eula_version", 20230515).putBoolean("pref_first_execution", false).commit();
        host = new Host();
        main = host.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        host.idle();
        // Main goes to stopped before settings starts, so it can later be restarted and resumed.
        host.main.pause().stop();
        // setup() runs create, start and resume with the intent main issued.
        settings = Robolectric.buildActivity(ActivitySettings.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void eachScreenOpensFromItsHeaderAndLeavingHandsACorrectedValueToTheServiceAndTheEcgScreen() {
        // Header order, and the prefix each screen fragment's class name starts with.
        String[] screens = {"User", "App", "Device", "Advanced", "Notifications", "EULA"};
        for (int i = 0; i < screens.length; i++) {
            assertTrue(screen(i).getClass().getSimpleName().startsWith(screens[i]));
        }
        // After the loop the last screen opened is the EULA one, and a dialog is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PreferenceFragment app = screen(1);
        // 9 is corrected to 6, both in storage and in the item's summary.
        assertEquals("6", enter(app, "pref_ecg_skipfirstseconds", "9"));
        assertEquals("6", app.findPreference("pref_ecg_skipfirstseconds").getSummary());
        // The first back returns to the header list, the second finishes the activity.
        settings.get().onBackPressed();
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        // Once settings is destroyed, the service's session parameters must hold the corrected 6.
        assertEquals(6, host.monitor.get().sessionParameters.FirstNumSecondsToSkip);

        // Bringing main back to the front makes its ECG fragment take up the new value too.
        host.main.restart().resume();
        host.idle();
        FragmentECG ecg = (FragmentECG) main.getSupportFragmentManager().findFragmentById(R.id.flContent);
        assertEquals(6, ecg.sessionParameters.FirstNumSecondsToSkip);
    }

    @Test
    public void theChecksCorrectWhatIsOutOfRangeAndKeepTheRest() {
        PreferenceFragment user = screen(0);
        // Spaces, dots, @ and / are removed from the user ID; a plain ID is kept.
        assertEquals("abcde", enter(user, "pref_general_UserID", "a b.c@d/e"));
        assertEquals("john", enter(user, "pref_general_UserID", "john"));
        // An empty organisation is stored as unknown.
        assertEquals("unknown", enter(user, "pref_general_organisation", ""));
        // 1850 is replaced by 1995, while 1980 is kept.
        assertEquals("1995", enter(user, "pref_user_YearBorndate", "1850"));
        assertEquals("1980", enter(user, "pref_user_YearBorndate", "1980"));
        // Max heart rate follows 216 minus age, e.g. an age of 40 gives 176, and it cannot be
        // edited while the custom box is off.
        String byAge = "" + (216 - (Calendar.getInstance().get(Calendar.YEAR) - 1980));
        assertEquals(byAge, preferences().getString("pref_user_MaxHeartRate", null));
        assertFalse(user.findPreference("pref_user_MaxHeartRate").isEnabled());

        tap(user, "pref_ecg_usr_custommaxhr");
        assertTrue(user.findPreference("pref_user_MaxHeartRate").isEnabled());
        // 250 is refused and the age-based value stays; 190 is accepted.
        assertEquals(byAge, enter(user, "pref_user_MaxHeartRate", "250"));
        assertEquals("190", enter(user, "pref_user_MaxHeartRate", "190"));
        // A resting heart rate of 10 becomes 60; 55 is kept.
        assertEquals("60", enter(user, "pref_user_RestingHeartRate", "10"));
        assertEquals("55", enter(user, "pref_user_RestingHeartRate", "55"));

        PreferenceFragment app = screen(1);
        // -1 becomes 2 here, while in the first test 9 becomes 6.
        assertEquals("2", enter(app, "pref_ecg_skipfirstseconds", "-1"));
        assertEquals("3", enter(app, "pref_ecg_skipfirstseconds", "3"));
    }

    @Test
    public void theExpertPasswordUnlocksTheExpertItems() {
        // Before the password, the expert items are absent from their screens, not merely
        // disabled.
        assertNull(screen(1).findPreference("pref_app_cloudserver"));
        assertNull(screen(2).findPreference("pref_ecg_analoggain"));
        assertNull(screen(0).findPreference("pref_user_custom_values"));

        PreferenceFragment advanced = screen(3);
        enter(advanced, "pref_adv_password_advanced", "wrong");
        assertNull(screen(1).findPreference("pref_app_cloudserver"));
        // screen(3) is fetched again because screen(1) above replaced the fragment held in
        // advanced.
        enter(screen(3), "pref_adv_password_advanced", "Aa1234567*");

        // The right password adds the expert items to the App and Device screens, enabled.
        assertTrue(screen(1).findPreference("pref_app_cloudserver").isEnabled());
        assertTrue(screen(2).findPreference("pref_ecg_analoggain").isEnabled());
        PreferenceFragment user = screen(0);
        // Custom user values stay disabled until their box is ticked.
        assertFalse(user.findPreference("pref_user_MinHR").isEnabled());
        tap(user, "pref_user_custom_values");
        assertTrue(user.findPreference("pref_user_MinHR").isEnabled());
    }

    /** Back to the header list if a screen is shown, then the header at this position. */
    private PreferenceFragment screen(int header) {
        // hasHeaders() is false while a single screen is shown, so back returns to the header list
        // first.
        if (!settings.get().hasHeaders()) settings.get().onBackPressed();
        settings.get().getListView().performItemClick(null, header, header);
        host.idle();
        // The screen just opened is taken as the first fragment of the activity's fragment
        // manager.
        return (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
    }

    private void tap(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches the list item by identity with the preference object, then clicks it, which
            // opens its dialog or toggles its box.
            if (list.getItemAtPosition(i) == screen.findPreference(key)) list.performItemClick(null, i, i);
        }
        host.idle();
    }

    /** Types the text into the item's dialog, presses OK and returns what is stored. */
    private String enter(PreferenceFragment screen, String key, String text) {
        tap(screen, key);
        EditTextPreference field = (EditTextPreference) screen.findPreference(key);
        // The text goes straight into the dialog's field; pressing OK hands it to the app's
        // checks.
        field.getEditText().setText(text);
        ((AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Returns the stored value rather than the typed text, so corrections show up.
        return preferences().getString(key, null);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }
}
