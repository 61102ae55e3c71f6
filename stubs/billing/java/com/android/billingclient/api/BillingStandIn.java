/*
 * Stand-in for the Google Play service behind the billing library (a billing service that can't be
 * had here). The game's or test's setup gives it the catalogue (addProduct); it keeps the account's
 * purchases in memory. It answers unpaid: a purchase flow ends with the buyer leaving without
 * paying, so nothing is owned. Only test code may set outcome to PAID or PENDING.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingStandIn {
    /** How the next purchase flows end. */
    public enum Outcome { UNPAID, PAID, PENDING }

    public static volatile Outcome outcome = Outcome.UNPAID;

    static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    private BillingStandIn() {
    }

    /** Puts a product on sale: [productType] is "inapp" or "subs", its price in micros of [currencyCode]. */
    public static void addProduct(String productId, String productType, String title, long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        String formattedPrice = format.format(priceAmountMicros / 1_000_000.0);
        catalogue.put(productId, new ProductDetails(productId, productType, title, title,
                new ProductDetails.PricingPhase(formattedPrice, priceAmountMicros, currencyCode)));
    }

    /** Empties the catalogue and the account and answers unpaid again. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        outcome = Outcome.UNPAID;
    }
}
