// Stand-in for Google Play Billing (not served here): a completed purchase (only made when a test turns purchases on).
package com.android.billingclient.api;

public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String purchaseToken;

    Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED here; Play Billing can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
