package com.solneria;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

/**
 * App-wide state: the premium flag, the main screen, and the base of the API URLs.
 */
public class SolneRia {

    public static boolean isPremium = false;
    public static MainActivity mainActivity;

    // The system property "solneria.api" points the app at another API server.
    public static String apiBase = System.getProperty("solneria.api", "https://api.vpnservice.example");

    /**
     * Premium while one of the two subscriptions is purchased.
     */
    public static void checkProducts(BillingClient billingClient) {
        boolean premium = false;
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && (purchase.getSku().equals("solneria_year") || purchase.getSku().equals("solneria_month"))) {
                    premium = true;
                }
            }
        }
        isPremium = premium;
    }
}
