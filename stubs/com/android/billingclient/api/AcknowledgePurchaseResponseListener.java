// Stand-in for Play Billing 7.1.1 AcknowledgePurchaseResponseListener: told the outcome of an acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
