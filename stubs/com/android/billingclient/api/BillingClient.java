/* Stand-in for the store's billing client: a store that answers unpaid, with a fixed product list. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<SkuDetails> PRODUCTS = Arrays.asList(
            new SkuDetails("solneria_year", "€47.99", 47990000L, "EUR"),
            new SkuDetails("solneria_month", "€7.99", 7990000L, "EUR"));

    private static Purchase testPurchase;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /* For tests only: the store answers unpaid unless a test calls this (null clears). */
    public static void setTestPurchase(String sku) {
        testPurchase = sku == null ? null : new Purchase(sku);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports setup OK at once, on the caller's thread; the billing library answers later,
        // after binding to the store.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : PRODUCTS) {
            if (params.getSkusList() != null && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        // Answers synchronously from a fixed list; the library calls back later with the store's
        // details.
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails() == null ? null : params.getSkuDetails().getSku();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (testPurchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            if (sku != null && !sku.equals(testPurchase.getSku())) {
                testPurchase = new Purchase(sku);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(testPurchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        if (testPurchase != null && testPurchase.getPurchaseToken().equals(params.getPurchaseToken())) {
            testPurchase.setAcknowledged();
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
        } else {
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ERROR));
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (testPurchase != null) {
            purchases.add(testPurchase);
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without checks here; the library's build() throws without a listener or
         * enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
