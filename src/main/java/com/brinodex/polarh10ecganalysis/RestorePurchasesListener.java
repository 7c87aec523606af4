/*
 * Once the billing setup succeeds, queries the subscription purchases and copies the first
 * purchase's token and product id into the activity's prefs, with premium set to 1. When none are
 * found, the stored values are cleared and premium is set to 0. Both activity and billingClient
 * are used without null checks, so they must be assigned before the connection is started.
 */
package com.brinodex.polarh10ecganalysis;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

class RestorePurchasesListener implements BillingClientStateListener{
	ActivitySubscriptions activity;
	BillingClient billingClient;

	/**
	 * Only an OK setup runs the query. Any other result changes nothing.
	 */
	@Override
	public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult1, list) -> restorePurchases(billingResult1, list));

		}
	}

	/**
	 * A disconnect is not retried, so a restore needs a new connection.
	 */
	@Override
	public void onBillingServiceDisconnected() {

	}

	/**
	 * A non-OK result leaves prefs unchanged. When there are several purchases, only the first
	 * entry in the list is used, and its first product id becomes ppi.
	 */
	private void restorePurchases(BillingResult billingResult1, List list) {
		if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (list.size() > 0) {
				Log.d(ActivitySubscriptions.LOG_TAG, "restorePurchases " + ((Purchase) list.get(0)).getPurchaseToken());
				activity.prefs.saveString("ptkn",((Purchase) list.get(0)).getPurchaseToken());
				activity.prefs.saveString("ppi",((Purchase)list.get(0)).getProducts().get(0));
				activity.prefs.setPremium(1);

				MyToast myToast = new MyToast(activity.getApplicationContext(), new Handler(activity.getMainLooper()),
						"Successfully restored");
			} else {
				activity.prefs.saveString("subType","No Subscription");
				activity.prefs.saveString("ptkn","");
				activity.prefs.saveString("ppi","");
				MyToast myToast = new MyToast(activity.getApplicationContext(), new Handler(activity.getMainLooper()),
						"Oops, No purchase found");
				activity.prefs.setPremium(0);
			}
		}
	}

}
