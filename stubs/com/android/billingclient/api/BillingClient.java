// Stand-in for Google Play Billing (not served here): setup always succeeds, SKU queries answer with
// details for the asked SKUs, and no purchase is ever made (the flow reports USER_CANCELED)
// unless a test has called setTestPurchasesSucceed(true). Callbacks come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static volatile boolean testPurchasesSucceed;

    /** For tests only: when true, launchBillingFlow completes a purchase of the SKU. */
    public static void setTestPurchasesSucceed(boolean succeed) {
        testPurchasesSucceed = succeed;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the real library, which uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Reports OK without connecting anywhere and never calls onBillingServiceDisconnected, where
     * the real client can report a failed setup or a lost connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testPurchasesSucceed) {
            Purchase purchase = new Purchase("token-" + params.skuDetails.sku + "-" + UUID.randomUUID());
            main.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Reports OK for any token, even one never bought, where the real library checks that the
     * purchase exists.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }
}
