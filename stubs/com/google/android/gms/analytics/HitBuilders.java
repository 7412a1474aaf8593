/*
 * Stand-in for Google Analytics (a Google service, not rebuilt): a hit is a map of its fields. See README.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> hit = new HashMap<String, String>();

        protected T set(String key, Object value) {
            hit.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /**
     * In this stub a screen view builds an empty map, and other hits lack a hit type, unlike
     * Google Analytics, whose builders set a type field ("&t") and use "&"-prefixed parameter keys
     * rather than plain names like "category".
     */
    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder setCategory(String category) { return set("category", category); }
        public EventBuilder setAction(String action) { return set("action", action); }
        public EventBuilder setLabel(String label) { return set("label", label); }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder setTransactionId(String id) { return set("transactionId", id); }
        public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
        public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
        public TransactionBuilder setTax(double tax) { return set("tax", tax); }
        public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
        public TransactionBuilder setCurrencyCode(String code) { return set("currencyCode", code); }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder setName(String name) { return set("name", name); }
        public ItemBuilder setSku(String sku) { return set("sku", sku); }
        public ItemBuilder setCategory(String category) { return set("category", category); }
        public ItemBuilder setPrice(double price) { return set("price", price); }
        public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
        public ItemBuilder setCurrencyCode(String code) { return set("currencyCode", code); }
    }
}
