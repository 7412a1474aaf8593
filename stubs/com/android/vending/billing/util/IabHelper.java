/*
 * Stand-in for Google Play's in-app billing helper (IabHelper sample code): the Play
 * Store is a service of the device that can't be had here. It lists every product with
 * its price and answers unpaid: a purchase flow ends in a failure and no product is
 * owned, unless a test's own call to setPaid makes a SKU paid. See README.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Set<String> paidSkus = new HashSet<String>();

    private boolean setupDone = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store answers that the SKU was paid for. */
    public static void setPaid(String sku, boolean paid) {
        if (paid)
            paidSkus.add(sku);
        else
            paidSkus.remove(sku);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        setupDone = false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        if (!setupDone) {
            listener.onQueryInventoryFinished(new IabResult(6, "IAB helper is not set up."), null);
            return;
        }
        Inventory inv = new Inventory();
        for (String sku : moreSkus) {
            if (querySkuDetails)
                inv.skuMap.put(sku, new SkuDetails(sku, sku, priceOf(sku)));
            if (paidSkus.contains(sku))
                inv.purchaseMap.put(sku, purchaseOf(sku));
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (paidSkus.contains(sku))
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchaseOf(sku));
        else
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
    }

    // The album costs less for every voice track already bought: "all.N" is the price with N tracks left
    private static String priceOf(String sku) {
        int dot = sku.lastIndexOf("all.");
        if (dot >= 0)
            return "$" + (3 * (Integer.parseInt(sku.substring(dot + 4)) - 12) - 1) + ".99";
        return sku.endsWith("all") ? "$29.99" : "$2.99";
    }

    private static Purchase purchaseOf(String sku) {
        String orderId = "order." + sku;
        return new Purchase(orderId, sku, "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\"}", "signature");
    }
}
