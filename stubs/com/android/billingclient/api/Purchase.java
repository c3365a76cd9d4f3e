// Local stand-in, not the real Play billing library: a purchase read from a JSON text.
// Nothing in the app makes one; only a test does, and hands it to BillingClient.addPurchaseForTest.
// The JSON keys read are "orderId", "purchaseToken" (strings), "purchaseState" (an int, one of
// Purchase.PurchaseState below) and "acknowledged" (boolean); missing keys read as "", UNSPECIFIED_STATE, false.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.orderId = json.optString("orderId", "");
        this.purchaseToken = json.optString("purchaseToken", "");
        // The number is kept just as written, so a test must give a PurchaseState constant. The
        // Play library instead reads the store's own codes, mapping 4 to PENDING and any other
        // code to PURCHASED.
        this.purchaseState = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
