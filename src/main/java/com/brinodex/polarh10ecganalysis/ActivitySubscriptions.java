/*
 * Shows the Play Billing subscription plans in a list, lets the user buy or switch plans, and
 * shows a status page from a cloud server in a WebView. onCreate builds the views and the billing
 * client, and every onResume opens a connection. A successful connection queries details for the
 * three product ids, and each product-details response then runs a purchase query. Purchases in
 * PURCHASED state are either acknowledged on a worker thread or saved at once. saveSubscription
 * writes the plan to prefs, posts an EventBus event and POSTs session parameters to the server,
 * whose HTML reply replaces the default pricing page.
 */
package com.brinodex.polarh10ecganalysis;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalletia.SessionParameters;
import com.zalletia.XMLUtils;
import com.brinodex.polarh10ecganalysis.Subscriptions.Prefs;
import com.brinodex.polarh10ecganalysis.Subscriptions.RecycleViewInterface;
import com.brinodex.polarh10ecganalysis.Subscriptions.SubscriptionAdapter;
import com.brinodex.utils.AndroidTampering;
import com.brinodex.utils.CustomTranslator;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements RecycleViewInterface so that a tap on an adapter row reaches onItemClick with that
 * row's position.
 */
public class ActivitySubscriptions extends AppCompatActivity implements RecycleViewInterface {
	public static final String LOG_TAG = ActivitySubscriptions.class.getName();
	private BillingClient billingClient;
	Handler handler;
	Activity activity;
	SubscriptionAdapter adapter;
	RecyclerView recyclerView;
	List<ProductDetails> detailsList = new ArrayList<>();
	/**
	 * Backing list handed to the adapter. It is cleared and refilled in place, so row positions
	 * always match its indices.
	 */
	List<ProductDetails> productDetails;
	/**
	 * Product ids sent in the details query. They are filled in initViews.
	 */
	List<String> productIds;
	Prefs prefs;
	ProgressBar progressBar;
	TextView manageButton;
	TextView currentSubscriptionView;
	/**
	 * A new single-thread executor is created for each call and shut down right after its one task
	 * is submitted. The task still runs, and the thread ends afterwards.
	 */
	ExecutorService acknowledgeExecutor = null;
	ExecutorService subscriptionExecutor = null;
	UploadDonwloadToCloudsService cloudService = null;
	XMLUtils xmlUtils = null;
	SharedPreferences preferences = null;
	/**
	 * Written by the status worker thread and read later in the runnable that is posted back
	 * through handler.
	 */
	String subscriptionStatusHtml = "";
	WebView webView;
	/**
	 * Fallback page shown when the server returns no status HTML. initViews replaces it with
	 * localized text before the WebView first loads it.
	 */
	public String pageHtml =
        "<!DOCTYPE html>\n"
        + "<html>\n"
        + "<head>\n"
        + "	<meta charset=\"utf-8\"/>\n"
        + "	<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n"
        + "	<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
        + "	\n"
        + "	<style>\n"
        + ".responsive {\n"
        + "  width: 90%;\n"
        + "  height: auto;\n"
        + "}\n"
        + "	</style>\n"
        + "</head>\n"
        + "<body class=.\"responsive\">\n"
        + "\n"
        + "	<div class=\"container\">\n"
        + "		<h6>Our subscriptions offers more features in the App for the period of the subscription you chose. Subscriptions are recurring. You will be automatically be billed through your Google Play Store Account, you will be charged with real money. Your subscription will auto-renew unless you cancel. You can manage your subscription in the settings in the Google Play Store</h6>\n"
        + "		<h6>More info about subscriptions plans at <a href=\"https://vendor.example/pricing/\">https://vendor.example/pricing/</a></h6>\n"
        + "	</div>\n"
        + "</body></html>";


    /**
     * Enables JavaScript, turns zoom off and fits the page to the screen width. The client sends
     * every link navigation out to an external app instead of loading it inside the WebView.
     */
    private void setupWebView()
    {
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A scale of 0 lets the WebView choose its default scale, which works with the overview
        // mode set above.
        webView.setInitialScale(0);
        webView.scrollTo(0, 0);
        webView.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never follows the link itself. If no installed
            // app handles the link, the tap is ignored.
            private boolean openExternally(Uri url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app can open the link
                }
                return true;
            }

            // After any HTTP error the built-in pricing page is reloaded, so the view never stays
            // on an error page.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (errorResponse!=null){
                    errorResponse.getStatusCode();
                    errorResponse.getReasonPhrase();
                }
                super.onReceivedHttpError(view, request, errorResponse);
                loadPricingHtml();
            }

            // Older platforms call this string overload and newer ones call the request overload
            // below. Both send the link out the same way.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternally(Uri.parse(url));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openExternally(request.getUrl());
            }
        });
        loadPricingHtml();
    }

	/**
	 * The null check matters because the HTTP-error and status callbacks can run before
	 * setupWebView has assigned the view.
	 */
	private void loadPricingHtml() {
		if (webView!=null){
			webView.loadData(pageHtml, "text/html", "UTF-8");
		}
	}

	/**
	 * Handles purchases that come back from launchBillingFlow. Only PURCHASED, unacknowledged
	 * purchases are acknowledged, so PENDING ones wait for a later query. Any failure other than
	 * user cancel or service unavailable hides the spinner and the list.
	 */
	private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
					purchases != null) {
				for (Purchase purchase : purchases) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
							!purchase.isAcknowledged() ) {
						acknowledgePurchase(purchase, "onPurchasesUpdated");
						// The screen is rebuilt right after the acknowledge task is queued, and
						// the new instance queries purchases again when it resumes.
						restartActivity();
					}
				}
			} else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED
					&& billingResult.getResponseCode() != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
				progressBar.setVisibility(View.INVISIBLE);
				recyclerView.setVisibility(View.INVISIBLE);
			}
		}

	};

	/**
	 * Only the first product id of the purchase is checked. Example: "plus_monthly" gives 20, and
	 * any id outside the three plans gives 0.
	 */
	private int getSubscriptionLevel(Purchase purchase) {
		int value = 0;
		if (purchase.getProducts().get(0).equals("basic_monthly")) value = 10;
		else if (purchase.getProducts().get(0).equals("plus_monthly")) value = 20;
		else if (purchase.getProducts().get(0).equals("premium_monthly")) value = 30;
		return value;
	}

	/**
	 * Uses the same id mapping as getSubscriptionLevel. An unknown id gives an empty name.
	 */
	private String getSubscriptionName(Purchase purchase) {
		String subscriptionName = "";
		if (purchase.getProducts().get(0).equals("basic_monthly")) subscriptionName = "Basic";
		else if (purchase.getProducts().get(0).equals("plus_monthly")) subscriptionName = "Plus";
		else if (purchase.getProducts().get(0).equals("premium_monthly")) subscriptionName = "Premium";
		return  subscriptionName;
	}

    /**
     * Only builds the client; onResume starts the connection. With pending purchases enabled, a
     * purchase can arrive as PENDING, and every handler here skips it because each one tests for
     * PURCHASED.
     */
    private void connectBillingClient() {
        billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(purchasesUpdatedListener)
				.build();
    }

    /**
     * For each subscription purchase: PURCHASED and not acknowledged is acknowledged, and saved
     * only when the acknowledge succeeds. PURCHASED and acknowledged is saved at once, and other
     * states are skipped. If several are saved, the last one wins. An empty list saves null, which
     * clears the stored plan.
     */
    private void queryPurchases(){

		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

					if (list.size() >0) {

						for (Purchase purchase : list) {
							if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
									!purchase.isAcknowledged()) {
								acknowledgePurchase(purchase,"QueryCurrentSubscriptionsAsync");
							} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
								saveSubscription(purchase);
							}
						}

					} else {
						//User has not any subscription
						saveSubscription(null);
					}

				} else if (billingResult.getResponseCode() == 1) {
					// Response code 1 shows "-" as the label. The other non-OK codes below either
					// clear the label or leave it as it is.
					showCurrentSubscription ("-","");
				}
				else if (billingResult.getResponseCode() == -1) {
					showCurrentSubscription (	"","");
				}
				else {
					int x = billingResult.getResponseCode();

				}
			}
		});
    }

	/**
	 * Example: a plus_monthly purchase stores ppi "plus_monthly", its token under ptkn, subName
	 * "Plus" and level 20. Null stores "--", an empty ptkn, "--" and level 0. Callers run on
	 * billing or worker threads, which is why the label update goes through runOnUiThread.
	 */
	private void saveSubscription(Purchase purchase) {
		//If purchase not null, a subscription was purchased now or re autodetected now
		//If purchase is null there is no subscription.
		String subscriptionName;
		String subscriptionType;
		String pptk = "";
		int subscriptionLevel = 0;
		if (purchase!=null) {
			subscriptionName = getSubscriptionName(purchase);
			subscriptionType = purchase.getProducts().get(0);
			pptk = purchase.getPurchaseToken();
			subscriptionLevel = getSubscriptionLevel(purchase);

		} else {
			subscriptionName = "--";
			subscriptionType = "--";

		}
		prefs.saveString("ppi", subscriptionType);
		prefs.saveString("ptkn", pptk);
		prefs.saveString("subName", subscriptionName);
		prefs.saveInt("subscriptionlevel", subscriptionLevel);
		showCurrentSubscription(getString(R.string.label_current_subscription), subscriptionName);
		// Tells listeners on the default EventBus that the stored subscription has changed.
		MessageEventToMonitorService messageEvent = new MessageEventToMonitorService(LOG_TAG,"com.brinodex.polarh10ecganalysis.ACTIVITY_SUBSCRIPTIONS_SAVED");
		EventBus.getDefault().post(messageEvent);
		MyToast myToast = new MyToast(this.getApplicationContext(), new Handler(this.getMainLooper()),getString(R.string.str_new_subscription) + subscriptionName);
		// The server status request runs only after prefs are written, because the worker reads
		// the ptkn, ppi and subscriptionlevel keys that this method sets.
		fetchSubscriptionStatus();
	}

	/**
	 * On a worker thread, gathers user, device and subscription values from the default shared
	 * preferences into SessionParameters, serializes them to XML and POSTs them to the status
	 * endpoint. The HTML reply is posted back to the main thread through handler.
	 */
	private void fetchSubscriptionStatus(){
		subscriptionExecutor = Executors.newSingleThreadExecutor();
		subscriptionExecutor.execute(new Runnable() {
			@Override
			public void run() {
				SessionParameters sessionParameters = new SessionParameters();
				CustomTranslator customTranslator = new CustomTranslator();
				//Read from preferences

				sessionParameters.DeviceLanguage = customTranslator.language;

				// Each read has its own try block, so a missing or mistyped value only leaves that
				// one field at its default.
				try {
					sessionParameters.UserID = preferences.getString("pref_general_UserID", "unknown");
				} catch (Exception e) { ; }
				try {
					sessionParameters.pref_user_UUI = preferences.getString("pref_user_UUI", "unknown");
				} catch (Exception e) { ; }
				try {
					sessionParameters.pref_ecg_device_id = preferences.getString("pref_ecg_device_name","");
				} catch (Exception e) { ; }
				try {
					sessionParameters.pref_general_organisation = preferences.getString("pref_general_organisation", "unknown");
				} catch (Exception e) { ; }
				try {
					sessionParameters.pref_general_cloudserver = preferences.getString("pref_app_cloudserver","cloud.vendor.example");
				} catch (Exception e) { ; }
				String pref_app_alternate_cloudserver = "";
				try {
					pref_app_alternate_cloudserver =  preferences.getString("pref_app_alternate_cloudserver","").replaceAll("\\s", "");
				} catch (Exception e) {
					e.printStackTrace();
					;
				}

				sessionParameters.ptkn = "";
				try {
					sessionParameters.ptkn = preferences.getString("ptkn","");
				} catch (Exception e) { ; }

				sessionParameters.ppi = "";
				try {
					sessionParameters.ppi = preferences.getString("ppi","");
				} catch (Exception e) { ; }

				sessionParameters.subscriptionlevel = 0;
				try {
					sessionParameters.subscriptionlevel = preferences.getInt("subscriptionlevel",0);
				} catch (Exception e) { ; }

				//Get the internal app version
				sessionParameters.appversion = "2.71";

				//Check if the App was tampered
				AndroidTampering androidTampering = new AndroidTampering();
				// The signature hash and the two install-source checks go into the request with
				// the subscription values.
				sessionParameters.appcf = androidTampering.getSignatureHash(getApplicationContext());
				sessionParameters.issv = androidTampering.hasInstaller(getApplicationContext());
				sessionParameters.vins = androidTampering.isInstalledFromPlayStore(getApplicationContext());

				sessionParameters.resultformat = 0;


				String serverurl = "";
				if (!pref_app_alternate_cloudserver.equals("") && pref_app_alternate_cloudserver.toLowerCase().startsWith("http")) {
					serverurl = pref_app_alternate_cloudserver;

				} else {
					serverurl = "https://" + sessionParameters.pref_general_cloudserver;
				}

				serverurl = serverurl +"/jarteaws/rest/subscriptionsstatus";

				// Reset before the request so that any failure leaves an empty string, and
				// displayHtml then falls back to the pricing page.
				subscriptionStatusHtml = "";
				try {
					XMLUtils<SessionParameters> xmlUtils = new XMLUtils<SessionParameters>();
					String xmlData = xmlUtils.writePlainObject(sessionParameters);
					subscriptionStatusHtml = cloudService.postSessionParameters(xmlData, serverurl);
				} catch (Exception e){
					subscriptionStatusHtml = "";
				}
				// onDestroy sets handler to null, so a reply that arrives after the screen is gone
				// is dropped.
				if (handler != null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							displayHtml(subscriptionStatusHtml);
						}
					});
				}
			}
		});
		if (subscriptionExecutor!=null) subscriptionExecutor.shutdown();
}

private void openMainActivity()
{
	Intent intent = new Intent(this, ActivityMain.class);
	startActivity(intent);

}

/**
 * super finishes this screen, and then MainActivity is started explicitly, so Back always leads to
 * the main screen.
 */
@Override
public void onBackPressed() {
	super.onBackPressed();
	openMainActivity();
	finish();
}

/**
 * A null or empty reply shows the built-in pricing page. Any other reply is loaded as given, with
 * an empty base URL.
 */
private void displayHtml(String subscriptionStatusHtml) {
		try {
			if (subscriptionStatusHtml == null) {
				loadPricingHtml();
			} else if (subscriptionStatusHtml.equals("")) {
				loadPricingHtml();
			} else {
				if (webView!=null){
					webView.loadDataWithBaseURL("", subscriptionStatusHtml, "text/html", "utf-8",	"");
				}
			}

		} catch (Exception e) {
			Log.v(LOG_TAG,"Exception:" + e.toString());
		}

	}

/**
 * Must run before setupWebView, because that method loads pageHtml straight away and would
 * otherwise show the English default.
 */
private void initViews() {

	pageHtml =
			"<!DOCTYPE html>\n"
					+ "<html>\n"
					+ "<head>\n"
					+ "	<meta charset=\"utf-8\"/>\n"
					+ "	<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n"
					+ "	<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
					+ "	\n"
					+ "	<style>\n"
					+ ".responsive {\n"
					+ "  width: 90%;\n"
					+ "  height: auto;\n"
					+ "}\n"
					+ "	</style>\n"
					+ "</head>\n"
					+ "<body class=.\"responsive\">\n"
					+ "\n"
					+ "	<div class=\"container\">\n"
					+ "		<h6>" + getString(R.string.str_more_info_on_subscriptions) + "</h6>\n"

					+ "		<h6>" + getString(R.string.str_additional_info_on_subscriptions) +"<a href=\"https://vendor.example/pricing/\">https://vendor.example/pricing/</a></h6>\n"
					+ "	</div>\n"
					+ "</body></html>";


	manageButton = findViewById(R.id.textView_manage_subscriptions);
	currentSubscriptionView = findViewById(R.id.textView_current_subscription);
	productIds = new ArrayList<>();
	productDetails = new ArrayList<>();
	recyclerView = findViewById(R.id.rv_subscription);
	progressBar = findViewById(R.id.progressBar);

	//add subscription plans
	productIds.add(0,"basic_monthly");
	productIds.add(1,"plus_monthly");
	productIds.add(2,"premium_monthly");

	setupWebView();
}

/**
 * onBackPressed finishes this screen and opens the main one first. The Play Store subscriptions
 * page is then launched on top of it.
 */
private void openPlayStoreSubscriptions(View v) {
	onBackPressed();

	Intent i = new Intent(Intent.ACTION_VIEW);
	i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
	startActivity(i);

}


private static QueryProductDetailsParams.Product buildProductParams(String productId)
{
	QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build();
	return product;
}

/**
 * Finishes and relaunches the same intent with animations off, so the screen appears to refresh,
 * and onResume runs the whole billing query chain again.
 */
private void restartActivity() {
	finish();
	overridePendingTransition(0, 0);
	startActivity(getIntent());
	overridePendingTransition(0, 0);
}

/**
 * Turns on the up arrow, which onOptionsItemSelected handles like Back.
 */
private void setupActionBar() {
	ActionBar actionBar = getSupportActionBar();
	if (actionBar != null) {
		actionBar.setTitle(getString(R.string.activity_name_subscriptions));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.show();
	}
}


@Override
public void onStart() {
	super.onStart();
}

/**
 * A connection is started on every resume, so coming back from the billing flow or the Play Store
 * refreshes both the products and the purchases.
 */
@Override
protected void onResume() {
	super.onResume();
	startBillingConnection();
}

// BILLING METHODS

void startBillingConnection(){
	// OK moves on to the product query. Code 1 only sets the label to "-". Code 2 hides the list
	// and shows a toast. Any other code just hides the list. No purchase query runs on the non-OK
	// paths.
	billingClient.startConnection(new BillingClientStateListener() {
		@Override
		public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
			// Code that needs to be executed when the connection is established.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				queryProductDetails();
			} else if (billingResult.getResponseCode() == 1) {
				showCurrentSubscription ("-","");
			} else if (billingResult.getResponseCode() ==  2) {
				progressBar.setVisibility(View.INVISIBLE);
				recyclerView.setVisibility(View.INVISIBLE);
				MyToast myToast = new MyToast(ActivitySubscriptions.this.getApplicationContext(),
						new Handler(ActivitySubscriptions.this.getMainLooper()),
						"Service unavaliable");
			}
			else
			{
				progressBar.setVisibility(View.INVISIBLE);
				recyclerView.setVisibility(View.INVISIBLE);
			}
		}

		// Reconnects by running the same flow again. On success this repeats the product and
		// purchase queries.
		@Override
		public void onBillingServiceDisconnected() {
			startBillingConnection();
		}
	});
}

/**
 * The position indexes productDetails, which is the same list the adapter was given.
 */
@Override
public void onItemClick(int position) {
	launchPurchaseFlow(productDetails.get(position));
}


/**
 * The two parts are joined with no separator, so callers put any spacing in the message. The
 * update is posted to the UI thread because callers run on billing or worker threads.
 */
void showCurrentSubscription( String message, String subName ){
	try {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentSubscriptionView.setText(message + subName);
			}
		});
	} catch (Exception e) {
		Log.v(LOG_TAG ,"setCurrentSubscription " + e.getMessage());
	}
}

@Override
public void onPause() {
	super.onPause();
}



@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {

		// Same as onBackPressed: finish, then open the main screen explicitly.
		case android.R.id.home: {
			super.onBackPressed();
			openMainActivity();
			finish();
			return true;
		}
	}
	return super.onOptionsItemSelected(item);
}

@Override
public void onRestart() {
	super.onRestart();
}


@Override
public void onStop() {
	super.onStop();
}

/**
 * Requests SUBS details for each id in productIds. On OK with a non-empty list, the adapter list
 * is cleared here and refilled on the UI thread, together with a new adapter. The purchase query
 * at the end runs after every response, so the current-plan label updates even when loading the
 * products fails.
 */
@SuppressLint("SetTextI18n")
void queryProductDetails() {
	List<QueryProductDetailsParams.Product> productList = productIds.stream().map(productId -> buildProductParams(productId))
								.collect(Collectors.toList());

	QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
	billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
		@Override
		public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
					productDetails != null) {
				if (list.size() > 0) {
					productDetails.clear();

					// Show the Products in the recycler view.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								progressBar.setVisibility(View.INVISIBLE);
								recyclerView.setVisibility(View.VISIBLE);
								productDetails.addAll(list);
								adapter = new SubscriptionAdapter(getApplicationContext(), productDetails, ActivitySubscriptions.this);
								recyclerView.setHasFixedSize(true);
								recyclerView.setLayoutManager(new LinearLayoutManager(ActivitySubscriptions.this, LinearLayoutManager.VERTICAL, false));
								recyclerView.setAdapter(adapter);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
				progressBar.setVisibility(View.INVISIBLE);
				recyclerView.setVisibility(View.INVISIBLE);
				MyToast myToast = new MyToast(ActivitySubscriptions.this.getApplicationContext(),
						new Handler(ActivitySubscriptions.this.getMainLooper()),
						"Service unavaliable");
				showCurrentSubscription("", "");
			} else {
				progressBar.setVisibility(View.INVISIBLE);
				recyclerView.setVisibility(View.INVISIBLE);
			}
			queryPurchases();

		}
	});
}

/**
 * Always uses the product's first subscription offer. If a token is stored and the tapped product
 * differs from the stored ppi, the flow replaces the old subscription. Example: stored
 * basic_monthly with a token, then a tap on premium_monthly, gives a replacement flow, while a tap
 * on basic_monthly gives a plain purchase flow.
 */
void launchPurchaseFlow(ProductDetails productDetails){
	ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
	ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);

	BillingFlowParams billingFlowParams;

	productDetailsParamsList = ImmutableList.of(
			BillingFlowParams.ProductDetailsParams.newBuilder()
					.setProductDetails(productDetails)
					.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
					.build());

	String pptk = prefs.getString("ptkn","");
	String ppi = prefs.getString("ppi","");

	if (pptk!=null && !pptk.equals("") //User has already purchased a subscription
			&& !productDetails.getProductId().equals(ppi) //The purchase is a change of subscription to a different plan
	) {
		// Replace the current subscription using the old purchase token, replacement mode 5 (charge full price)
		billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
				.setSubscriptionUpdateParams( BillingFlowParams.SubscriptionUpdateParams.newBuilder()
						.setOldPurchaseToken(pptk)
						.setSubscriptionReplacementMode(5)
						.build())
				.build();
	}
	else
	{
		billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList)
				.build();
	}
	// Uses the activity field that onCreate sets. The result comes back through
	// purchasesUpdatedListener.
	billingClient.launchBillingFlow(activity, billingFlowParams);

}


/**
 * Order matters here: initViews must find manageButton before its listener is attached, and prefs,
 * preferences and cloudService must exist before any billing callback. connectBillingClient has to
 * run here, because onResume calls startConnection on the client.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_simple_subscriptions);
	setupActionBar();
	initViews();
	handler = new Handler();
	activity = this;
	prefs = new Prefs(this);
	manageButton.setOnClickListener((v) -> {
		openPlayStoreSubscriptions(v);
	});

	preferences = PreferenceManager.getDefaultSharedPreferences(this);
	cloudService = new UploadDonwloadToCloudsService();

	connectBillingClient();
}

@Override
public void onDestroy() {
	super.onDestroy();
	// Clearing and nulling the handler stops a pending status reply from reaching a destroyed
	// screen; the worker checks for null before posting.
	if (handler != null){
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	try {
		if (subscriptionExecutor!=null) {
			subscriptionExecutor.shutdown();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}

}

/**
 * Checks the state again on the worker thread before acknowledging. OK saves the purchase, which
 * also starts the status fetch. Code USER_CANCELED shows "-". Other codes leave prefs unchanged.
 */
void acknowledgePurchase(Purchase purchase, String source ) {
	acknowledgeExecutor = Executors.newSingleThreadExecutor();
	acknowledgeExecutor.execute(new Runnable() {
		@Override
		public void run() {
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
					!purchase.isAcknowledged()) {

				AcknowledgePurchaseParams params =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();


				billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
							showCurrentSubscription("-","");


						} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							saveSubscription(purchase);
						} else {
							int a = billingResult.getResponseCode();
						}
					}
				});
			}
		}
	});

	if (acknowledgeExecutor!=null) acknowledgeExecutor.shutdown();
}
}
