// Stand-in for Play Billing 7.1.1 ProductDetails: a subscription product with its offers.
package com.android.billingclient.api;

import java.util.List;

/**
 * Covers only subscriptions: the library's class also has getProductType, getTitle and
 * getOneTimePurchaseOfferDetails, and its offers and phases add plan ids, micros prices and
 * recurrence, which this stub lacks.
 */
public class ProductDetails {
    private final String productId;
    private final String name;
    private final String description;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String name, String description, List<SubscriptionOfferDetails> offers) {
        this.productId = productId;
        this.name = name;
        this.description = description;
        this.offers = offers;
    }

    public String getProductId() { return productId; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() { return offerToken; }
        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() { return phases; }
    }

    public static class PricingPhase {
        private final String billingPeriod;
        private final String formattedPrice;

        PricingPhase(String billingPeriod, String formattedPrice) {
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
        }

        public String getBillingPeriod() { return billingPeriod; }
        public String getFormattedPrice() { return formattedPrice; }
    }
}
