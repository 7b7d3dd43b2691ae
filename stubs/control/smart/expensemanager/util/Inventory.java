/*
 * Stand-in for the app's in-app billing helper classes (util.IabHelper / IabResult / Inventory /
 * Purchase, the "IAB v3" helper the app was written against; not in the first commit). Billing
 * needs the Google Play Store app, which these machines lack. Inventory: what the user owns. The
 * stand-in's inventory is always empty: getPurchase gives null for every SKU.
 */
package control.smart.expensemanager.util;

import java.util.Collections;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = Collections.emptyMap();

    Inventory() {
    }

    /** The purchase of sku, or null when it was not bought (always, here). */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
