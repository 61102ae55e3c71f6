/* Stand-in for Google Play Billing (com.android.billingclient:billing 7.x), a billing service that can't be had here: called members only, real names and signatures; see BillingStandIn. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One connection to the stand-in Play service (BillingStandIn): it lists the catalogue's products,
 * keeps the account's purchases, and ends each purchase flow as BillingStandIn.outcome says,
 * reporting it to the PurchasesUpdatedListener on the main thread as Play does.
 */
public class BillingClient {
    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String IN_APP_MESSAGING = "inAppMessaging";
        String PRODUCT_DETAILS = "productDetails";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The params are ignored here; the real builder records them, and its build() throws when
         * pending purchases were never enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No check here, while the real build() throws IllegalArgumentException when no listener
         * was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and reports OK before returning, where Play binds to its service and
        // answers later; onBillingServiceDisconnected is never called.
        connectionState = ConnectionState.CONNECTED;
        stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    private BillingResult notReady() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    public BillingResult isFeatureSupported(String feature) {
        // Any feature counts as supported once connected, where Play answers by what the device's
        // store supports.
        return isReady() ? BillingResult.of(BillingResponseCode.OK, "") : notReady();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!isReady()) {
            responseListener.onProductDetailsResponse(notReady(), new ArrayList<>());
            return;
        }
        // The answer arrives before this method returns, on the caller's thread, unlike the real
        // asynchronous call.
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = BillingStandIn.catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) found.add(details);
        }
        responseListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!isReady()) {
            responseListener.onQueryPurchasesResponse(notReady(), new ArrayList<>());
            return;
        }
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : BillingStandIn.owned) {
            ProductDetails details = BillingStandIn.catalogue.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(params.productType)) found.add(purchase);
        }
        responseListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""), found);
    }

    /** The owned, paid purchase with [token], or null. */
    private Purchase paid(String token) {
        for (Purchase purchase : BillingStandIn.owned) {
            if (purchase.getPurchaseToken().equals(token) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return purchase;
        }
        return null;
    }

    /** Whether [token] can be acknowledged or consumed: the service is connected and it is an owned, paid purchase. */
    private BillingResult ownedCheck(String token) {
        if (!isReady()) return notReady();
        if (paid(token) == null) return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Only checks the token; nothing is marked as acknowledged.
        responseListener.onAcknowledgePurchaseResponse(ownedCheck(params.purchaseToken));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = ownedCheck(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) BillingStandIn.owned.remove(paid(params.purchaseToken));
        responseListener.onConsumeResponse(result, params.purchaseToken);
    }

    /**
     * Shows the payment sheet for the first product of [params]. The launch answers at once; the
     * purchase's end comes afterwards through the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return notReady();
        // Only the first product is used, and its offer token and the activity are ignored; no
        // payment sheet appears, and the end follows BillingStandIn.outcome.
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        if (BillingStandIn.catalogue.get(details.getProductId()) == null) {
            return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE, "The requested product is not available for purchase.");
        }
        for (Purchase purchase : BillingStandIn.owned) {
            if (purchase.getProducts().contains(details.getProductId())) {
                return BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            }
        }
        BillingStandIn.Outcome outcome = BillingStandIn.outcome;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (outcome == BillingStandIn.Outcome.UNPAID) {
                listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "The buyer left without paying."), null);
                return;
            }
            Purchase purchase = newPurchase(details.getProductId(), outcome, params.obfuscatedAccountId);
            if (outcome == BillingStandIn.Outcome.PAID && params.subscriptionUpdateParams != null) {
                Purchase old = paid(params.subscriptionUpdateParams.oldPurchaseToken);
                if (old != null) BillingStandIn.owned.remove(old);
            }
            BillingStandIn.owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""), purchases);
        });
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    private Purchase newPurchase(String productId, BillingStandIn.Outcome outcome, String obfuscatedAccountId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.stand-in." + BillingStandIn.owned.size())
                    .put("packageName", context.getPackageName())
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", outcome == BillingStandIn.Outcome.PAID ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING)
                    .put("purchaseToken", UUID.randomUUID().toString());
            if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId);
            // The signature is empty, where Play signs each purchase record.
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Nothing waits to be shown to the buyer here, so every shown category answers NO_ACTION_NEEDED. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        if (!isReady()) return notReady();
        // The requested categories are ignored.
        new Handler(Looper.getMainLooper()).post(() ->
                responseListener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return BillingResult.of(BillingResponseCode.OK, "");
    }
}
