// Stand-in for Play Billing 7.1.1 BillingClient: a billing service where the user holds no subscription and no purchase can be paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    private static final List<Purchase> heldPurchases = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /** Test-only: the user now holds a purchased, unacknowledged subscription; nothing in src/main may call this. */
    public static void addPurchaseForTest(String productId, String purchaseToken) {
        synchronized (heldPurchases) {
            heldPurchases.add(new Purchase(productId, purchaseToken));
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds at once on the main looper here; the real client binds to the Play
        // service and can report failure.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** Each subscription asked for, named after its id, with one offer of one monthly phase. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        // Products are made up from the ids asked for rather than fetched from Play;
        // non-subscription types are dropped, and the n-th kept product costs 2n − 0.01 in the
        // default currency, e.g. 1.99, then 3.99.
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            if (!ProductType.SUBS.equals(p.productType)) continue;
            String id = p.productId;
            String name = Character.toUpperCase(id.charAt(0)) + id.substring(1).replace('_', ' ');
            String price = NumberFormat.getCurrencyInstance().format(2 * (details.size() + 1) - 0.01);
            ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(
                    Collections.singletonList(new ProductDetails.PricingPhase("P1M", price)));
            details.add(new ProductDetails(id, name, name + " subscription",
                    Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(id + ":offer", phases))));
        }
        handler.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> held = new ArrayList<>();
        synchronized (heldPurchases) {
            if (ProductType.SUBS.equals(params.productType)) held.addAll(heldPurchases);
        }
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    /** No payment can be made here: the flow ends as cancelled by the user and nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        if (listener != null) handler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (heldPurchases) {
            for (Purchase p : heldPurchases) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }
}
