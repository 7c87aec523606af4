// Stand-in for Play Billing 7.1.1 Purchase: a subscription held by the user.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken;
    volatile boolean acknowledged;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED in this stub; Play Billing can also report PENDING.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public boolean isAcknowledged() { return acknowledged; }
    public List<String> getProducts() { return Collections.singletonList(productId); }
    public String getPurchaseToken() { return purchaseToken; }
}
