// Stand-in for Play Billing 7.1.1 ProductDetailsResponseListener: receives the details of the products asked for.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
