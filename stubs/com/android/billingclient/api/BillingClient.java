// Local stand-in, not the real Play billing library: Play billing cannot be had here.
// It connects, sells the six SKUs listed in StandInProducts, holds no purchases unless a test
// gives one (addPurchaseForTest), and answers every purchase flow unpaid (USER_CANCELED).
// Callbacks are posted to the main looper, never called inside the call that asked for them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing in this stub, and build never checks for it. The Play library's build
         * throws unless enablePendingPurchases was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }

    // Purchases given by tests, by SKU type. Nothing in the app adds to it.
    private static final Map<String, List<Purchase>> heldPurchases = new HashMap<>();

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored in this stub, while the Play library's build throws when no context
     * was given.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test only: makes queryPurchases(skuType) return this purchase too. */
    public static void addPurchaseForTest(String skuType, Purchase purchase) {
        if (!SkuType.SUBS.equals(skuType) && !SkuType.INAPP.equals(skuType)) {
            throw new IllegalArgumentException("Unknown SKU type: " + skuType);
        }
        if (purchase == null) {
            throw new IllegalArgumentException("purchase is null");
        }
        synchronized (heldPurchases) {
            List<Purchase> list = heldPurchases.get(skuType);
            if (list == null) {
                list = new ArrayList<>();
                heldPurchases.put(skuType, list);
            }
            list.add(purchase);
        }
    }

    /** Test only: forgets every purchase given by addPurchaseForTest. */
    public static void clearPurchasesForTest() {
        synchronized (heldPurchases) {
            heldPurchases.clear();
        }
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, whereas a Play connection
     * can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ended = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ended) {
                    return;
                }
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ended = true;
        ready = false;
    }

    /**
     * Answers whether or not the client is connected, while the Play library reports
     * SERVICE_DISCONNECTED when the client is not ready.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED,
                "Feature not supported by the local billing stand-in: " + feature);
    }

    /**
     * SKUs missing from StandInProducts are dropped without any error. The answer is OK even
     * before startConnection has finished, where the Play library would report the client as
     * disconnected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = StandInProducts.find(sku, params.getSkuType());
            if (details != null) {
                found.add(details);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (heldPurchases) {
            List<Purchase> held = heldPurchases.get(skuType);
            if (held != null) {
                list.addAll(held);
            }
        }
        return new Purchase.PurchasesResult(list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                        "Play billing is not available here; nothing was paid"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = holdsToken(params.getPurchaseToken())
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static boolean holdsToken(String token) {
        if (token == null) {
            return false;
        }
        synchronized (heldPurchases) {
            for (List<Purchase> list : heldPurchases.values()) {
                for (Purchase purchase : list) {
                    if (token.equals(purchase.getPurchaseToken())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
