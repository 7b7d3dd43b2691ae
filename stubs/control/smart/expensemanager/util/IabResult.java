/*
 * Stand-in for the app's in-app billing helper classes (util.IabHelper / IabResult / Inventory /
 * Purchase, the "IAB v3" helper the app was written against; not in the first commit). Billing
 * needs the Google Play Store app, which these machines lack. IabResult: the outcome of a billing
 * operation, a response code (0 is success) and a message.
 */
package control.smart.expensemanager.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
