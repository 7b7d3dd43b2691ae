/*
 * Sells and restores one in-app item that turns ads off for the hosting Activity, through an
 * in-app billing helper. onCreate builds the helper, starts its asynchronous setup and, once that
 * succeeds, queries the owned inventory. purchaseRemoveAds launches the buy flow, and the Activity
 * must forward its onActivityResult here for the outcome to reach the purchase listener. Both
 * paths end alike: the flag is written to the "MyPrefs" preferences and to AppSettings, the ad
 * container is emptied and hidden, and MainActivity's static remove-ads menu item is hidden.
 * onDestroy disposes the helper and nulls it, and the callbacks check for that before acting.
 */
package control.smart.expensemanager.others;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.R;
import control.smart.expensemanager.util.IabHelper;
import control.smart.expensemanager.util.IabResult;
import control.smart.expensemanager.util.Inventory;
import control.smart.expensemanager.util.Purchase;

public class MyBilling {
    /**
     * Request code given to launchPurchaseFlow; the result carrying it comes back through the
     * Activity's onActivityResult.
     */
    public static final int RC_REQUEST = 10111;
    static final String TAG = "GatePuzzle";

    Activity activity;
    // Play licensing public key of the app
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Product id used both when buying and when reading the inventory; a successful purchase of
     * any other id is logged but changes nothing.
     */
    public static final String SKU_REMOVE_ADS ="remove_ads_expense";

    /**
     * Null until onCreate and again after onDestroy; purchaseRemoveAds needs it set, while the
     * listeners return early when it is null.
     */
    public IabHelper mHelper;
    /**
     * Instance copy of the flag, set by removeAds; the inventory listener writes the static
     * AdsIsDisabled instead.
     */
    Boolean isAdsDisabled = false;

    public MyBilling(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Applies a fresh purchase to storage and to the screen. The Activity's layout must contain
     * rl_ads, because the lookup result is used without a null check; the menu item is hidden only
     * if MainActivity has already created it.
     */
    private void removeAds()
    {
        isAdsDisabled=true;
        SetAdsStatus(isAdsDisabled);
        // ShowAds and the drawer read the setting, as the inventory listener below stores it.
        AppSettings.SetBooleanSetting("AdsIsDisabled",isAdsDisabled);

        final RelativeLayout rl_ads=(RelativeLayout) activity.findViewById(R.id.rl_ads);
        rl_ads.removeAllViews();
        rl_ads.setVisibility(View.GONE);

        if(MainActivity.mnuremoveads!=null)
            MainActivity.mnuremoveads.setVisible(!isAdsDisabled);
    }

    /**
     * Checks run in order: a disposed helper ends silently; a failed result, and then a purchase
     * failing verifyDeveloperPayload, each show an alert and log a CantPurchase event. Only after
     * both pass is the SKU compared, and the order id is logged before ads are removed.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                Bundle params1 = new Bundle();
                params1.putString("Message", "Error purchasing: " + result);
                MainActivity.LogFirebaseEvent("CantPurchase", params1);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Bundle params1 = new Bundle();
                params1.putString("Message", "Error purchasing. Authenticity verification failed.");
                MainActivity.LogFirebaseEvent("CantPurchase", params1);
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals(SKU_REMOVE_ADS)) {

                Bundle params1 = new Bundle();
                params1.putString("OrderId", purchase.getOrderId());
                MainActivity.LogFirebaseEvent("BoughtThePremium", params1);

                removeAds();
            }
        }
    };

    /**
     * Must be called after onCreate has created mHelper. The payload field travels as developer
     * payload, and the outcome reaches mPurchaseFinishedListener only once the Activity forwards
     * its result to onActivityResult.
     */
    public void purchaseRemoveAds()
    {
        // Called on the UI thread, runOnUiThread runs the launch at once, so an exception from it
        // reaches this catch; from another thread the Runnable is posted and runs later.
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mHelper.launchPurchaseFlow(activity, SKU_REMOVE_ADS, RC_REQUEST,
                            mPurchaseFinishedListener, payload);
                }
            });

        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns false only when the helper exists and does not claim the result, leaving the caller
     * to handle it; with no helper it returns true, as if handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        if (mHelper == null){
            return true;
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
    }

    // The developer payload is read but not checked; every purchase is accepted.
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }


    /**
     * Reads the key SetAdsStatus writes in the same "MyPrefs" file (MODE_PRIVATE is 0); an absent
     * key counts as ads shown.
     */
    private boolean GetAdsStatus()
    {
        SharedPreferences sh
                = activity.getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);

        return sh.getBoolean("adsisdisabled",false);
    }
    public void SetAdsStatus(boolean adsis)
    {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("MyPrefs",0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("adsisdisabled", adsis);
        // apply saves in the background without blocking the caller, while later reads in this
        // process already see the new value.
        editor.apply();
    }

    /**
     * Nulling the field makes any setup, inventory or purchase callback that arrives afterwards
     * return without touching the Activity.
     */
    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The dialog is built inside runOnUiThread, so billing callbacks may call this from any
     * thread.
     */
    void alert(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });

    }


    /**
     * Within this class only the inventory listener sets it; being static, its value is shared by
     * every MyBilling instance.
     */
    public static boolean AdsIsDisabled;
    /**
     * Loads the stored flag, then creates the helper and starts setup. A failed setup returns
     * quietly and leaves the stored flag as it was; success chains straight into an inventory
     * query. Exceptions thrown while starting go to Crashlytics instead of the caller.
     */
    public void onCreate()
    {
       try{
           isAdsDisabled=GetAdsStatus();

           Log.d(TAG, "Creating IAB helper.");
           mHelper = new IabHelper(activity, base64EncodedPublicKey);
           mHelper.enableDebugLogging(false);

           Log.d(TAG, "Starting setup.");
           mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(IabResult result) {
                   Log.d(TAG, "Setup finished.");

                   if (!result.isSuccess()) {
                       // Oh noes, there was a problem.
                       return;
                   }
                   // Have we been disposed of in the meantime? If so, quit.
                   if (mHelper == null) return;

                   // IAB is fully set up. Now, let's get an inventory of stuff we own.
                   Log.d(TAG, "Setup successful. Querying inventory.");
                   mHelper.queryInventoryAsync(mGotInventoryListener);
               }
           });

       }
       catch (Exception e){

           FirebaseCrashlytics.getInstance().recordException(e);
       }

    }

    /**
     * Sent as developer payload with each purchase; as a field initialiser it is set at
     * construction, before any method can run.
     */
    String payload = "test1";

    /**
     * Restores ownership at startup. The flag is true only when the inventory holds the remove-ads
     * purchase and it passes verification, and it is stored either way, so a missing purchase sets
     * "ads shown" again. A failed query returns before storing anything, keeping the last saved
     * value; only the true case changes the screen.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");


            Purchase premiumPurchase = inventory.getPurchase(SKU_REMOVE_ADS);
            AdsIsDisabled = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            AppSettings.SetBooleanSetting("AdsIsDisabled",AdsIsDisabled);

            if (AdsIsDisabled){
                Bundle params1 = new Bundle();
                // AdsIsDisabled being true implies premiumPurchase is non-null, so getOrderId
                // cannot hit a null here.
                params1.putString("OrderId", premiumPurchase.getOrderId());
                MainActivity.LogFirebaseEvent("AdsIsDisabledTrue", params1);

            }
            SetAdsStatus(AdsIsDisabled);

            if(AdsIsDisabled) {
                final RelativeLayout rl_ads = (RelativeLayout) activity.findViewById(R.id.rl_ads);
                rl_ads.removeAllViews();
                rl_ads.setVisibility(View.GONE);
                if(MainActivity.mnuremoveads!=null)
                    MainActivity.mnuremoveads.setVisible(!AdsIsDisabled);
            }

            Log.d(TAG, "User has " + (AdsIsDisabled ? "REMOVED ADS" : "NOT REMOVED ADS"));

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
}
