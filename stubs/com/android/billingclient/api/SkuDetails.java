// Stand-in for Google Play Billing (not served here): the details of one SKU, made from the query itself.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
