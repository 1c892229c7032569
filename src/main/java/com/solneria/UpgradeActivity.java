/*
 * Shows a subscription offer for a yearly and a monthly plan and returns the purchase outcome to
 * the caller through setResult. onCreate shows a blocking progress dialog, wires the two buy
 * buttons, builds the billing client with this activity as purchase listener, and then calls
 * getProducts, which connects, queries both subscriptions, fills the price labels and dismisses
 * the dialog. The buy buttons read the SkuDetails that the query stored in skuDetails, so they
 * depend on that query having answered. Purchase results arrive in onPurchasesUpdated, which
 * either finishes at once or first acknowledges the purchase, retrying every five seconds until
 * the store answers OK.
 */
package com.solneria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Built in onCreate before getProducts runs; acknowledge, getProducts and both buy handlers
     * all use this one client.
     */
    private BillingClient billingClient;
    /**
     * Assigned on every query response, including failed ones, so a failed response leaves null
     * here until a later response replaces it.
     */
    private List<SkuDetails> skuDetails;
    private ProgressDialog progress;
    /**
     * Remaining product-query retries, taken down by one per failed response: with 5 the query
     * runs at most six times before the activity gives up.
     */
    private int retryCounter = 5;

    /**
     * Acknowledges a purchase token and finishes with RESULT_OK once the store answers OK; any
     * other answer schedules the same token again after five seconds, with no limit on attempts.
     */
    public void acknowledge(String token)
    {
        System.out.println("=== ack() - token " + token);
        AcknowledgePurchaseParams ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build();

        billingClient.acknowledgePurchase(ackPurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    System.out.println("=== ACK - got ok");
                    returnWithResult(true);
                } else {
                    System.out.println("=== ACK - fail retrying");
                    // The wait runs on a new thread so this listener returns at once; an interrupt
                    // only cuts the five-second wait short before the retry.
                    Thread t = new Thread() {
                        public void run()
                        {
                            try {
                                // wait 5 seconds
                                Thread.sleep(5000);
                            } catch(InterruptedException e)
                            {

                            }
                            // keep retrying acknowledge
                            acknowledge(token);
                        }
                    };
                    t.start();
                }
            }
        });
    }

    /**
     * Opens a billing connection and, only when setup answers OK, queries both subscription IDs; a
     * failed setup or a disconnect does nothing, so the progress dialog stays up.
     */
    public void getProducts()
    {
        BillingClientStateListener listener = new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult)
            {
                if (setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("solneria_year");
                    skuList.add("solneria_month");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {

                                    // Process the result.
                                    skuDetails = skuDetailsList;

                                    if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) ||
                            (skuDetailsList == null)
                            ) {
                                // The sleep happens inside the response callback, then getProducts
                                // opens a fresh connection; the return skips the dialog dismissal
                                // below, so the dialog stays for the next attempt.
                                if (retryCounter > 0) {
                                    System.out.println("=== RETRYING...");
                                    retryCounter--;
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {

                                    }
                                    getProducts(); // RETRY recursion
                                    return;
                                } else {
                                    // Retries used up: the user sees an error toast, the activity
                                    // finishes, and control still falls through to the dismissal
                                    // block below.
                                    Toast.makeText(getApplicationContext(), getString(R.string.could_not_upgrade), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {

                            // A subscription missing from the list keeps its price at 0 and its
                            // label shows zero; the currency code comes from the last entry seen.
                            long priceYear = 0;
                            long priceMonth = 0;
                            String currencyCode = "";
                            for (SkuDetails skuDetails : skuDetailsList)
                            {
                                currencyCode = skuDetails.getPriceCurrencyCode();
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if (sku.equals("solneria_year")) priceYear = skuDetails.getPriceAmountMicros();
                                if (sku.equals("solneria_month")) priceMonth = skuDetails.getPriceAmountMicros();
                            }

                            try {
                                // If Utils finds no locale for the code it returns null,
                                // getCurrencyInstance then throws, and the catch below shows the
                                // error toast and finishes.
                                NumberFormat format = NumberFormat.getCurrencyInstance(Utils.localeFromCurrencyCode(currencyCode));

                                // Micro-units become currency units, for example 29990000 gives
                                // 29.99 a year, and 29.99 / 12 gives about 2.50 as the monthly
                                // equivalent shown on the yearly label.
                                double fYear = (float)priceYear / 1E06;
                                double fMonth = (float)priceMonth / 1E06;
                                double fMonthly = fYear / 12.0;

                                final String sBilledAnnually = format.format(fYear);
                                final String sMonthlyPrice = format.format(fMonthly);
                                final String sOnceMonthlyPrice = format.format(fMonth);

                                // Posting the label updates through runOnUiThread keeps them on
                                // the main thread, whichever thread delivers this callback.
                                runOnUiThread( () -> {
                                    ((TextView) findViewById(R.id.txt12monthLabel)).setText(sMonthlyPrice);
                                    ((TextView) findViewById(R.id.txt1monthLabel)).setText(sOnceMonthlyPrice);
                                    ((TextView) findViewById(R.id.billed_annually)).setText( getString(R.string.billed_annually, sBilledAnnually));
                                });
                            } catch (Exception e)
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.could_not_upgrade), Toast.LENGTH_LONG).show();
                                finish();
                            }
                            }

                            // Reached after a successful query and also after giving up; any
                            // exception from the dismissal or image load is ignored.
                            try {
                                progress.dismiss();
                                ImageView imgSpeedo = findViewById(R.id.imgSpeedo);
                                Glide.with(UpgradeActivity.this)
                                        .load(R.drawable.speedo)
                                        .into( new GifDrawableImageViewTarget(imgSpeedo, 1) );

                            } catch (Exception e)
                            {

                            }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        };
        billingClient.startConnection(listener);
    }

    /**
     * Linear search through the stored query results; returns the first entry whose ID matches, or
     * null when none does.
     */
    public SkuDetails getSkuDetailsBySku(String sku)
    {
        SkuDetails res;
        for (SkuDetails sku2 : skuDetails)
        {
            if (sku2.getSku().equals(sku))
            {
                res = sku2;
                return res;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // The dialog cannot be cancelled, so the screen stays blocked until getProducts reaches
        // its dismissal step.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.go_premium));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // products

        findViewById(R.id.btnBuyYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons stay disabled until onPurchasesUpdated re-enables them, which
                // happens on a user cancel or when no purchased item comes back.
                setButtonsEnabled(false);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(getSkuDetailsBySku("solneria_year"))
                        .build();
                // The returned result is not inspected; the outcome of the flow comes back through
                // onPurchasesUpdated instead.
                BillingResult result = billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
            }
        });

        findViewById(R.id.btnBuyMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(getSkuDetailsBySku("solneria_month"))
                        .build();
                BillingResult result = billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
            }
        });

        // payment

        BillingClient.Builder client = BillingClient.newBuilder(getApplicationContext());
        client.enablePendingPurchases();
        // setListener(this) routes every purchase update to onPurchasesUpdated.
        billingClient = client
                .setListener(this)
                .build();

        getProducts();

    }

    /**
     * The first item in PURCHASED state decides the outcome and returns: an already acknowledged
     * item finishes at once, any other goes through acknowledge first. Pending items are skipped.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
        && (purchases != null)
        )
        {
            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    if (purchase.isAcknowledged())
                    {
                        returnWithResult(true);
                    } else {
                        System.out.println("=== ACK: Doing ack");
                        acknowledge( purchase.getPurchaseToken() );
                    }
                    return;
                }
            }
            setButtonsEnabled(true);
        } else
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            setButtonsEnabled(true);
        }
    }

    public void returnWithResult(boolean result)
    {
        // Finishes with an empty Intent; the caller learns only the result code.
        setResult(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    public void setButtonsEnabled(boolean enabled)
    {
        findViewById(R.id.btnBuyYear).setEnabled( enabled );
        findViewById(R.id.btnBuyMonth).setEnabled( enabled );
        // Disabled buttons are dimmed to 20% opacity and restored to full opacity when enabled.
        findViewById(R.id.btnBuyYear).setAlpha( enabled ? 1.0f : 0.2f );
        findViewById(R.id.btnBuyMonth).setAlpha( enabled ? 1.0f : 0.2f );
    }
}
