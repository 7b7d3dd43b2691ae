/*
 * Drives the settings screen, the drawer's entries, the ad banner and its paid removal, the
 * invitation share and the launch-counting review prompt through Robolectric. Each test reaches a
 * screen from the main activity through pick and collects the activities it starts through
 * Launcher.next. Static state in AppSettings, AppLanguages and PaidStore.bought carries over from
 * one test to the next, so the @Before method resets it first. Two shadows replace the billing
 * helper and its inventory, and only the paid-ads test switches them on through @Config. They
 * share the bought flag, so a purchase made by one is found by the other, and purchase builds
 * their Purchase objects by reflection.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.SettingsActivity;
import control.smart.expensemanager.Activities.SetupLockActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.util.IabHelper;
import control.smart.expensemanager.util.IabResult;
import control.smart.expensemanager.util.Inventory;
import control.smart.expensemanager.util.Purchase;

/** Settings, the drawer's links, ads and removing them, invite, rate. */
public class SettingsAdsTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000. Because DAY is a long, 40 * DAY (3,456,000,000) is
     * computed as a long and stays past int's limit without overflowing.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Runs before every test. It rereads the stored settings, replaces the language table with an
     * empty map and clears the shadow store's purchase flag, so a purchase from the paid test
     * can't reach the others.
     */
    @Before
    public void resetLanguageAndStore() {
        // A language chosen by an earlier test lives on in these statics.
        AppSettings.ReadSettings();
        AppLanguages.Languages = new HashMap<>();
        PaidStore.bought = false;
    }

    /**
     * The popup changes only the label, while the stored language waits for the accept button.
     * Accepting then relabels the main screen, shows the toast and swaps the launcher alias.
     */
    @Test
    public void theLanguagePopupChangesTheLanguageAndRelabelsTheScreens() throws Exception {
        MainActivity main = register();
        pick(main, R.id.nav_settings);
        SettingsActivity settings = (SettingsActivity) Launcher.next(3000);
        TextView language = settings.findViewById(R.id.txt_setting_language);
        assertEquals("English", language.getText().toString());

        language.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.lng_de));
        assertEquals("Deutsch", language.getText().toString());
        // Still "en" at this point: picking Deutsch in the popup did not store anything yet.
        assertEquals("en", AppSettings.Language);
        settings.findViewById(R.id.fab_settings_accept).performClick();
        // Gives the work queued by the accept click time to run before the checks below.
        idle(10);

        assertTrue(settings.isFinishing());
        assertEquals("de", AppSettings.Language);
        assertEquals("de", AppSettings.GetStringSetting("Language", null));
        assertEquals("Start", AppLanguages.Read("title_home"));
        BottomNavigationView bottom = main.findViewById(R.id.bottomnavview);
        assertEquals("Start", bottom.getMenu().findItem(R.id.navigation_home).getTitle().toString());
        assertEquals("Beenden", nav(main).getMenu().findItem(R.id.nav_exit).getTitle().toString());
        assertEquals("Sprache geändert", ShadowToast.getTextOfLatestToast());
        PackageManager pm = main.getPackageManager();
        // Changing the language also changes which launcher alias component is enabled: the de
        // alias turns on and the default alias turns off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new ComponentName(main, main.getPackageName() + ".AliasActivityde")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(main, main.getPackageName() + ".AliasActivitydefault")));
    }

    @Test
    public void theSwitchesAreStoredAndReadBackAndThePasswordSwitchSetsUpTheLock() throws Exception {
        MainActivity main = register();
        pick(main, R.id.nav_settings);
        SettingsActivity settings = (SettingsActivity) Launcher.next(3000);
        SwitchCompat backup = settings.findViewById(R.id.swch_settings_autobackup);
        SwitchCompat fullScreen = settings.findViewById(R.id.swch_settings_fullscreenmode);
        SwitchCompat drive = settings.findViewById(R.id.swch_settings_syncwithgdrive);
        // Defaults on a fresh registration: auto backup and full screen are on, Drive sync is off.
        assertTrue(backup.isChecked());
        assertTrue(fullScreen.isChecked());
        assertFalse(drive.isChecked());

        backup.performClick();
        fullScreen.performClick();
        drive.performClick();
        // Each click is written at once, before the screen closes. Passing true as the default
        // means a false result can only come from a stored value.
        assertFalse(AppSettings.GetBooleanSetting("AutoBackup", true));
        assertFalse(AppSettings.GetBooleanSetting("FullScreenMode", true));
        assertTrue(AppSettings.IsGoogleDriveSynced());
        // Simulates a tap on the toolbar's home item, which must close settings.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        pick(main, R.id.nav_settings);
        settings = (SettingsActivity) Launcher.next(3000);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.swch_settings_autobackup)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.swch_settings_fullscreenmode)).isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.swch_settings_syncwithgdrive)).isChecked());
        // With full screen stored as off, the reopened window must lack the fullscreen bit and
        // carry the force-not-fullscreen bit.
        int flags = settings.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);

        SwitchCompat password = settings.findViewById(R.id.swch_password);
        assertFalse(password.isChecked());
        // Turning the password switch on doesn't simply store a flag; it must open the pattern
        // setup screen.
        password.performClick();
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof SetupLockActivity);
    }

    @Test
    public void theDrawerLinksFireTheirViewIntentsOrShowTheMessageAndExitFinishes() throws Exception {
        MainActivity main = register();
        // The application shadow records started intents, and getNextStartedActivity hands them
        // back one at a time in order.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        pick(main, R.id.nav_privacypolicy);
        Intent privacy = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://apps-policy.example/expensemanager.html", privacy.getDataString());

        pick(main, R.id.nav_faq);
        // Under the default language with no social app installed, the FAQ entry opens the group
        // as a plain view intent.
        assertEquals("https://www.facebook.com/groups/190999944830189", app.getNextStartedActivity().getDataString());

        // The group follows the language; with the Facebook app installed it opens there.
        AppSettings.SetLanguage("az");
        // Installing a package with the social app's name makes the FAQ entry use that app's own
        // scheme and address the intent to its package.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(main.getPackageManager()).installPackage(facebook);
        pick(main, R.id.nav_faq);
        Intent faq = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("fb://group/818198155029700", faq.getDataString());
        assertEquals("com.facebook.katana", faq.getPackage());

        // Nothing on the device can open it: the message instead.
        app.checkActivities(true);
        // Drains the intents recorded so far, so the null check below sees only what the next pick
        // starts.
        while (app.getNextStartedActivity() != null) {
            // what was started before
        }
        pick(main, R.id.nav_faq);
        assertNull(app.getNextStartedActivity());
        assertEquals(AppLanguages.Read("msg_facebook_group_faq"), ShadowToast.getTextOfLatestToast());

        pick(main, R.id.nav_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theBannerShowsAndPayingWhileUnpaidShowsTheErrorAndKeepsTheAds() throws Exception {
        MainActivity main = register();
        RelativeLayout ads = main.findViewById(R.id.rl_ads);
        // The banner isn't there at first. It is added after a delay, which idle(5100) waits past.
        assertEquals(0, ads.getChildCount());
        idle(5100);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, ads.getVisibility());

        // The remove-ads dialog shows the remove_ads text and a pay button.
        pick(main, R.id.nav_removeads);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppLanguages.Read("remove_ads"), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertEquals(AppLanguages.Read("pay"), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        // The real billing helper runs here, and it answers the pay click with a framework
        // AlertDialog whose message starts with the purchase error. The ad, the drawer entry and
        // the absent AdsIsDisabled flag must all be unchanged.
        android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString(), shadowOf(error).getMessage().toString().startsWith("Error: Error purchasing"));
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(nav(main).getMenu().findItem(R.id.nav_removeads).isVisible());
        assertFalse(AppSettings.GetBooleanSetting("AdsIsDisabled"));
    }

    @Test
    @Config(shadows = {PaidStore.class, PaidInventory.class})
    public void oncePaidTheAdsAndTheRemoveAdsEntryAreGone() throws Exception {
        MainActivity main = register();
        // The banner must first appear as usual, so that hiding it afterwards is what gets tested.
        idle(5100);
        RelativeLayout ads = main.findViewById(R.id.rl_ads);
        assertTrue(ads.getChildAt(0) instanceof AdView);

        pick(main, R.id.nav_removeads);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        assertFalse(nav(main).getMenu().findItem(R.id.nav_removeads).isVisible());

        // The drawer builds its menu again after the account list was shown: still no entry.
        View arrow = nav(main).getHeaderView(0).findViewById(R.id.arrow);
        // Two clicks on the header arrow open and close the account list, and the drawer builds
        // its menu again. The remove-ads entry must stay hidden after that rebuild.
        arrow.performClick();
        arrow.performClick();
        assertFalse(nav(main).getMenu().findItem(R.id.nav_removeads).isVisible());

        // The next start asks for no banner; the store's inventory holds the purchase.
        Launcher.launch();
        MainActivity again = (MainActivity) Launcher.next(3000);
        idle(5100);
        assertEquals(0, ((RelativeLayout) again.findViewById(R.id.rl_ads)).getChildCount());
        assertFalse(nav(again).getMenu().findItem(R.id.nav_removeads).isVisible());
    }

    @Test
    public void theInviteButtonSharesTheInvitationLink() throws Exception {
        MainActivity main = register();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String[] inviters = new String[2];
        for (int i = 0; i < 2; i++) {
            pick(main, R.id.nav_removeads);
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            // The negative button's label is the invitation_friends text with its {0} placeholder
            // filled in as 5.
            assertEquals(AppLanguages.Read("invitation_friends").replace("{0}", "5"),
                    offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(10);

            // The invite button starts a chooser wrapping a plain-text send intent. The text is a
            // store link carrying this package as id and an inviter parameter.
            Intent chooser = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("play.google.com", link.getHost());
            assertEquals(main.getPackageName(), link.getQueryParameter("id"));
            inviters[i] = link.getQueryParameter("inviter");
            assertFalse(inviters[i] == null || inviters[i].isEmpty());
        }
        // Two invitations in a row must carry the same inviter value.
        assertEquals(inviters[0], inviters[1]);
    }

    @Test
    public void appRaterHandsOnToTheReviewAfterSevenLaunchesOverThreeDays() throws Exception {
        register();
        // Registering counts as the first launch and stamps the first-launch date.
        assertEquals(1, AppSettings.GetIntSetting("LaunchCount", 0));
        assertNotNull(AppSettings.GetDateSetting("FirstLaunched", null));

        // A user with five launches, the first four days ago, last asked for a review 40 days
        // ago: the sixth launch is too early.
        AppSettings.SetIntSetting("LaunchCount", 5);
        // The last review is set 40 days back so that the 30-day limit doesn't block a review.
        // That leaves launch count and age as the only bars.
        AppSettings.SetDateSetting("LastReview", new Date(System.currentTimeMillis() - 40 * DAY));
        // Read back from the store, so the equality checks below compare the value in its stored
        // form.
        Date lastAsked = AppSettings.GetDateSetting("LastReview", null);
        AppSettings.SetDateSetting("FirstLaunched", new Date(System.currentTimeMillis() - 4 * DAY));
        relaunch();
        // Count 6 with the first launch four days back: too few launches, so LastReview is
        // unchanged.
        assertEquals(6, AppSettings.GetIntSetting("LaunchCount", 0));
        assertEquals(lastAsked, AppSettings.GetDateSetting("LastReview", null));

        // The seventh launch, two days after the first: too soon.
        AppSettings.SetDateSetting("FirstLaunched", new Date(System.currentTimeMillis() - 2 * DAY));
        // Count 7 but the first launch only two days back, under three days: still no review.
        relaunch();
        assertEquals(lastAsked, AppSettings.GetDateSetting("LastReview", null));

        AppSettings.SetDateSetting("FirstLaunched", new Date(System.currentTimeMillis() - 4 * DAY));
        // Count 8 with the first launch four days back passes both bars, so the review is asked
        // for and LastReview is stamped now.
        relaunch();
        Date asked = AppSettings.GetDateSetting("LastReview", null);
        // The new stamp is about now, so it lies more than 39 days after the old one, which was 40
        // days back.
        assertTrue(asked.getTime() > lastAsked.getTime() + 39 * DAY);

        // The review itself asks at most once in 30 days.
        relaunch();
        // Launch 9 comes within 30 days of that stamp, so the review doesn't ask again.
        assertEquals(asked, AppSettings.GetDateSetting("LastReview", null));
    }

    /**
     * Starts the app again and requires that the main screen, and not a lock or the register
     * screen, is what comes up.
     */
    private static void relaunch() throws InterruptedException {
        Launcher.launch();
        Activity main = Launcher.next(3000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
    }

    private static NavigationView nav(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    /**
     * Fires a drawer entry as if it were tapped, and fails if the menu doesn't handle the id. It
     * then idles briefly so the work the entry posts has run.
     */
    private static void pick(MainActivity main, int id) {
        assertTrue(nav(main).getMenu().performIdentifierAction(id, 0));
        idle(10);
    }

    /** The Play Store of a user who pays: the purchase goes through and is kept. Tests only. */
    @Implements(IabHelper.class)
    public static class PaidStore {
        static boolean bought;

        /**
         * Replaces the billing flow with no screen at all. It reports OK at once with a purchase
         * of the requested SKU that carries extraData as its payload.
         */
        @Implementation
        protected void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                          IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
            bought = true;
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"),
                    purchase(sku, extraData));
        }
    }

    /** The inventory of that store: it holds what was bought. Tests only. */
    @Implements(Inventory.class)
    public static class PaidInventory {
        /**
         * Returns a purchase for any SKU once something was bought, and null before that.
         */
        @Implementation
        protected Purchase getPurchase(String sku) {
            return PaidStore.bought ? purchase(sku, "") : null;
        }
    }

    /**
     * Makes Purchase's three-string constructor accessible and calls it with the SKU, a fixed
     * order id and the payload. A reflection failure is rethrown as an AssertionError, so the test
     * fails instead of going on with no purchase.
     */
    static Purchase purchase(String sku, String payload) {
        try {
            Constructor<Purchase> make = Purchase.class.getDeclaredConstructor(String.class, String.class, String.class);
            make.setAccessible(true);
            return make.newInstance(sku, "order-1", payload);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
