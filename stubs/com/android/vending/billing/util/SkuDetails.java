/*
 * Stand-in for Google Play's in-app billing helper: a product as the store lists it. See README.
 */
package com.android.vending.billing.util;

public class SkuDetails {
    String sku;
    String title;
    String price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
