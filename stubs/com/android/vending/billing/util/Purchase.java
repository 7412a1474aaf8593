/*
 * Stand-in for Google Play's in-app billing helper: a product the user owns. See README.
 */
package com.android.vending.billing.util;

public class Purchase {
    String orderId;
    String sku;
    String originalJson;
    String signature;

    Purchase(String orderId, String sku, String originalJson, String signature) {
        this.orderId = orderId;
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
