// Local stand-in, not the real Play billing library: the product list the stand-in BillingClient
// sells, the six SKUs the app names, with placeholder prices.
package com.android.billingclient.api;

final class StandInProducts {

    private static final String[][] PRODUCTS = {
            // sku, type, price
            {"dialogo_intelligent_emo_40", BillingClient.SkuType.SUBS, "$2.99"},
            {"dialogo_intelligent_emo_20", BillingClient.SkuType.SUBS, "$3.99"},
            {"dialogo_intelligent_emo", BillingClient.SkuType.SUBS, "$4.99"},
            {"dialogo_intelligent_emo_50", BillingClient.SkuType.INAPP, "$24.99"},
            {"dialogo_intelligent_emo_25", BillingClient.SkuType.INAPP, "$37.49"},
            {"dialogo_intelligent_emo_permanent", BillingClient.SkuType.INAPP, "$49.99"},
    };

    private StandInProducts() {
    }

    /** The product with this SKU and type, or null if the list has none. */
    static SkuDetails find(String sku, String type) {
        for (String[] product : PRODUCTS) {
            if (product[0].equals(sku) && product[1].equals(type)) {
                return new SkuDetails(product[0], product[2]);
            }
        }
        return null;
    }
}
