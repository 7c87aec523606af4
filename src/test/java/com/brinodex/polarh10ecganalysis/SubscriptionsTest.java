/*
 * Drives the subscriptions screen under Robolectric and checks its plan list, the stored
 * subscription level and token, and the status page its WebView receives. open presets the
 * preferences, launches the main activity and follows its nav_about item into
 * ActivitySubscriptions. The billing library here lists plans but lets none be paid, so a held
 * purchase is injected with BillingClient.addPurchaseForTest before opening. Cloud requests go
 * either to a server started for the test or to a port where nothing listens. The @After step
 * stops that server and empties the static purchase list.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Subscriptions on the billing stand-in (unpaid) and the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    private Host.Cloud server;
    private Host host;
    private ActivityController<ActivitySubscriptions> screen;

    @After
    public void stopServerAndDropPurchases() throws Exception {
        if (server != null) server.process.destroy();
        // BillingClient keeps held purchases in a private static list that outlives each test, so
        // it is emptied by reflection; otherwise the purchase added in one test would be returned
        // in every later one.
        Field held = BillingClient.class.getDeclaredField("heldPurchases");
        held.setAccessible(true);
        ((List<?>) held.get(null)).clear();
    }

    @Test
    public void plansAreListedUnpaidATappedPlanStaysUnpaidAndTheServerStatusIsShown() throws Exception {
        ActivitySubscriptions subscriptions = open(startServer());
        ShadowWebView page = shadowOf((WebView) subscriptions.findViewById(R.id.webView));
        // The status page appears after the request to the server returns, so the test waits for
        // it rather than checking at once.
        assertTrue(host.waitFor(() -> page.getLastLoadDataWithBaseURL() != null));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<h1>Subscription status</h1>"));
        // This row is the server echoing the subscriptionlevel the app posted, so the app sent
        // level 0 while nothing is held.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<th align=\"left\">subscriptionlevel</th><td>0</td>"));

        RecyclerView plans = subscriptions.findViewById(R.id.rv_subscription);
        // The billing client returns one product per subscription id asked for, each with a single
        // P1M phase, which the first row shows as /Month.
        assertEquals(3, plans.getAdapter().getItemCount());
        assertEquals("Basic monthly", ((TextView) plans.getChildAt(0).findViewById(R.id.titleText)).getText().toString());
        assertEquals("/Month", ((TextView) plans.getChildAt(0).findViewById(R.id.periodText)).getText().toString());
        String none = subscriptions.getString(R.string.label_current_subscription) + "--";
        assertEquals(none, ((TextView) subscriptions.findViewById(R.id.textView_current_subscription)).getText().toString());
        // Defaults of -1 and null make these checks fail unless the app wrote the keys, so level 0
        // and an empty token were stored, not merely absent.
        assertEquals(0, preferences().getInt("subscriptionlevel", -1));
        assertEquals("", preferences().getString("ptkn", null));

        // launchBillingFlow here always ends as USER_CANCELED, so once its posted callback has run
        // the label and level must be unchanged.
        plans.getChildAt(0).performClick();
        host.idle();
        assertEquals(none, ((TextView) subscriptions.findViewById(R.id.textView_current_subscription)).getText().toString());
        assertEquals(0, preferences().getInt("subscriptionlevel", -1));

        subscriptions.findViewById(R.id.textView_manage_subscriptions).performClick();
        // getNextStartedActivity hands back started intents in order: first the Play Store
        // subscriptions link, then the return to ActivityMain.
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(subscriptions).getNextStartedActivity().getDataString());
        assertEquals(ActivityMain.class.getName(), shadowOf(subscriptions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(subscriptions.isFinishing());
    }

    @Test
    public void aPurchaseTheUserHoldsIsAcknowledgedSavedAndPosted() throws Exception {
        // Added before the screen opens so that its purchase query returns this subscription.
        BillingClient.addPurchaseForTest("plus_monthly", "token-1");
        ActivitySubscriptions subscriptions = open(startServer());
        // plus_monthly must come out as level 20 and label Plus; the level is polled because the
        // purchase query answers through a posted callback.
        assertTrue(host.waitFor(() -> preferences().getInt("subscriptionlevel", 0) == 20));
        assertEquals("token-1", preferences().getString("ptkn", null));
        assertEquals(subscriptions.getString(R.string.label_current_subscription) + "Plus",
                ((TextView) subscriptions.findViewById(R.id.textView_current_subscription)).getText().toString());
        assertEquals(20, host.monitor.get().sessionParameters.subscriptionlevel);
        ShadowWebView page = shadowOf((WebView) subscriptions.findViewById(R.id.webView));
        assertTrue(host.waitFor(() -> page.getLastLoadDataWithBaseURL() != null));
        // The server echoes the ptkn field it received, so this shows the token was posted.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<td>token-1</td>"));
    }

    @Test
    public void withoutAServerReplyTheLocalPricingPageStays() throws Exception {
        // A port that was free a moment ago has no listener, so the status request gets no reply.
        ActivitySubscriptions subscriptions = open("http://127.0.0.1:" + freePort());
        assertTrue(host.waitFor(() -> subscriptions.subscriptionExecutor != null && subscriptions.subscriptionExecutor.isTerminated()));
        host.idle();
        ShadowWebView page = shadowOf((WebView) subscriptions.findViewById(R.id.webView));
        // The server's page would arrive through loadDataWithBaseURL; with none, the WebView keeps
        // the local page it loaded through loadData.
        assertNull(page.getLastLoadDataWithBaseURL());
        assertTrue(page.getLastLoadData().data.contains(subscriptions.getString(R.string.str_more_info_on_subscriptions)));
    }

    private ActivitySubscriptions open(String cloudServer) {
        SharedPreferences.Editor preset = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // commit writes synchronously, so the values are in place before launch; the alternate
        // cloud server key points the app's requests at the given URL.
        preset.putInt("eula_version", 20230515).putBoolean("pref_first_execution", false)
                .putString("pref_app_alternate_cloudserver", cloudServer).commit();
        host = new Host();
        ActivityMain main = host.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        host.idle();
        // The intent the main screen started is handed to buildActivity, so ActivitySubscriptions
        // receives whatever extras it carries; setup runs create, start and resume.
        Intent started = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(ActivitySubscriptions.class, started).setup();
        host.idle();
        return screen.get();
    }

    private String startServer() throws Exception {
        server = new Host.Cloud();
        return server.url;
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port, and the socket is closed on return so the port
        // is left unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }
}
