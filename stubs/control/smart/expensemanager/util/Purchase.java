/*
 * Stand-in for the app's in-app billing helper classes (util.IabHelper / IabResult / Inventory /
 * Purchase, the "IAB v3" helper the app was written against; not in the first commit). Billing
 * needs the Google Play Store app, which these machines lack. Purchase: one bought item. The
 * stand-in sells nothing, so no Purchase is ever made (the constructor is private and unused).
 */
package control.smart.expensemanager.util;

public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;

    private Purchase(String sku, String orderId, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku + " " + mOrderId;
    }
}
