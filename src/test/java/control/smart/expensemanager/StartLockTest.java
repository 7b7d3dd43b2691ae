/*
 * Covers the register screen's language and currency pickers and what accepting them seeds, later
 * starts through the launcher and the widget, and the pattern lock from setup to unlocking. Tests
 * get each new screen from Launcher.next, which yields null when nothing starts in time, as one
 * test relies on. The helpers chain the steps. choose picks a popup item by its title, accept
 * presses register and waits for the main screen, and setLock opens settings and draws the same
 * pattern twice. draw turns dot indices into touch points on the PatternLockView, so that view
 * must be laid out. Database checks read a single cell through one.
 */
package control.smart.expensemanager;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import control.smart.expensemanager.Activities.LockActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.RegisterActivity;
import control.smart.expensemanager.Activities.SettingsActivity;
import control.smart.expensemanager.Activities.SetupLockActivity;
import control.smart.expensemanager.Activities.SplashActivity;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.others.WidgetBalance;

/** First start choices, later start and the app lock. */
public class StartLockTest extends AppTestBase {

    // ---- first start ----

    @Test
    public void firstStartSeedsTheAccountInTheChosenCurrencyAndLanguage() throws Exception {
        RegisterActivity register = openRegister();
        TextView language = register.findViewById(R.id.txt_language);
        TextView currency = register.findViewById(R.id.txt_currency);
        choose(language, "Deutsch");
        // The field shows the language code, not the title that was picked.
        assertEquals("de", language.getText().toString());
        choose(currency, "RUB");
        assertEquals("RUB", currency.getText().toString());
        // RUB brings its own language, so picking it switches German to ru. The seeded names below
        // therefore come out in Russian.
        assertEquals("ru", language.getText().toString());

        MainActivity main = accept(register);

        // Accepting seeds exactly one account, with its name and description in the chosen
        // language, the personal icon and the chosen currency.
        String[][] account = DataBaseFunctions.gettable("select id, name, description, icon_path, currency from accounts");
        assertEquals(1, account.length);
        assertEquals("Личный", account[0][1]);
        assertEquals("Личные расходы", account[0][2]);
        assertEquals("personal.png", account[0][3]);
        assertEquals("RUB", account[0][4]);
        String id = account[0][0];
        // The account gets 17 category tree rows, and category 1's name is in Russian.
        assertEquals("17", one("select count(1) from category_tree where account_id=" + id));
        assertEquals("Еда", one("select name from category_info where id=1"));
        // The plain files (no _rub variants): 4 templates, the salary one an income, and 3 budgets.
        assertEquals("4", one("select count(1) from templates where currency='RUB' and account_id=" + id));
        assertEquals("P", one("select type from templates where category_id=15"));
        assertEquals("N", one("select type from templates where category_id=2"));
        // Budgets are seeded in the chosen currency with type M.
        assertEquals("3", one("select count(1) from budgets where currency='RUB' and type='M' and account_id=" + id));
        PackageManager pm = main.getPackageManager();
        // The launcher alias follows the seeded language: the ru alias is enabled and the default
        // one disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias(main, "AliasActivityru")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias(main, "AliasActivitydefault")));
    }

    @Test
    public void popupsPairCurrencyAndLanguageAndRelabelAccept() throws Exception {
        RegisterActivity register = openRegister();
        TextView language = register.findViewById(R.id.txt_language);
        TextView currency = register.findViewById(R.id.txt_currency);
        Button accept = register.findViewById(R.id.btn_register);
        // Each row holds the popup title, the code the field then shows and the accept button's
        // label in that language.
        String[][] languages = {{"Azərbaycanca", "az", "Təsdiqlə"}, {"English", "en", "Accept"}, {"Русский", "ru", "Принять"},
                {"Türkçe", "tr", "Kabul et"}, {"中文", "zh", "接受"}, {"Deutsch", "de", "Akzeptieren"}};
        for (String[] l : languages) {
            choose(language, l[0]);
            assertEquals(l[1], language.getText().toString());
            assertEquals(l[2], accept.getText().toString());
        }
        // Currencies with no language of their own keep the chosen one (de here).
        for (String c : new String[]{"EUR", "USD", "GBP"}) {
            choose(currency, c);
            assertEquals(c, currency.getText().toString());
            assertEquals("de", language.getText().toString());
        }
        // Each of these currencies carries a language, which replaces the current one and relabels
        // the accept button.
        String[][] currencies = {{"AZN", "az", "Təsdiqlə"}, {"TRY", "tr", "Kabul et"}, {"RUB", "ru", "Принять"}, {"CNY", "zh", "接受"}};
        for (String[] c : currencies) {
            choose(currency, c[0]);
            assertEquals(c[1], language.getText().toString());
            assertEquals(c[2], accept.getText().toString());
        }
    }

    /**
     * The de qualifier gives the device a German locale, so the register screen opens with de, EUR
     * and a German accept button.
     */
    @Test
    @Config(qualifiers = "de")
    public void deviceLanguageSetsTheStartingCurrency() throws Exception {
        RegisterActivity register = openRegister();
        assertEquals("de", ((TextView) register.findViewById(R.id.txt_language)).getText().toString());
        assertEquals("EUR", ((TextView) register.findViewById(R.id.txt_currency)).getText().toString());
        assertEquals("Akzeptieren", ((Button) register.findViewById(R.id.btn_register)).getText().toString());
    }

    /**
     * Network country CN outranks the German device locale: the language becomes zh, while the
     * currency shown is USD.
     */
    @Test
    @Config(qualifiers = "de")
    public void networkCountryOutranksTheDeviceLanguage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("CN");
        RegisterActivity register = openRegister();
        assertEquals("zh", ((TextView) register.findViewById(R.id.txt_language)).getText().toString());
        assertEquals("USD", ((TextView) register.findViewById(R.id.txt_currency)).getText().toString());
    }

    /**
     * With a GB network, accepting leaves the default launcher alias enabled.
     */
    @Test
    public void aBritishNetworkKeepsTheDefaultLauncherIcon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("GB");
        MainActivity main = accept(openRegister());

        PackageManager pm = main.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias(main, "AliasActivitydefault")));
    }

    // ---- later start ----

    @Test
    public void laterStartOpensMainWithTheAccountsAndTheChosenLanguage() throws Exception {
        RegisterActivity register = openRegister();
        choose((TextView) register.findViewById(R.id.txt_language), "Deutsch");
        accept(register);
        // The yyyy-MM-dd form of today's date that AddExpense is given.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        Expense.AddExpense("15", "USD", "250", today, "", true, "", false);
        Expense.AddExpense("1", "USD", "40", today, "", false, "", false);
        ExpenseAccount work = new ExpenseAccount();
        work.Name = "Work";
        work.Description = "";
        work.Currency = "USD";
        work.IconPath = "home.png";
        ExpenseAccount.CreateAccount(work);

        Launcher.launch();
        MainActivity main = (MainActivity) Launcher.next(3000);

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Persönlich", ((TextView) header.findViewById(R.id.lbl_username)).getText().toString());
        assertNotNull(((ImageView) header.findViewById(R.id.img_profile)).getDrawable());
        // 250 - 40 = 210: the category 15 entry adds to the balance and the category 1 entry takes
        // away from it.
        assertEquals("Gesamtsaldo: 210 USD", ((TextView) header.findViewById(R.id.txt_acc_nav_balance)).getText().toString());
        // Two accounts fill the second avatar slot and leave the third hidden.
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_image2).getVisibility());
        assertNotNull(((ImageView) header.findViewById(R.id.img_profile2)).getDrawable());
        assertEquals(View.GONE, header.findViewById(R.id.profile_image3).getVisibility());

        BottomNavigationView bottom = main.findViewById(R.id.bottomnavview);
        int[] pages = {R.id.navigation_categories, R.id.navigation_templates, R.id.navigation_budgets,
                R.id.navigation_history, R.id.navigation_home};
        // Selecting a bottom item must move the pager to the page whose index is that item's
        // position in the menu.
        for (int id : pages) {
            bottom.setSelectedItemId(id);
            assertEquals(bottom.getMenu().findItem(id), bottom.getMenu().getItem(main.viewPager.getCurrentItem()));
        }
        assertEquals("Kategorien", bottom.getMenu().findItem(R.id.navigation_categories).getTitle().toString());
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Start", drawer.findItem(R.id.navigation_home).getTitle().toString());
        assertEquals("Einstellungen", drawer.findItem(R.id.nav_settings).getTitle().toString());
    }

    @Test
    public void widgetActionsOpenTheirPagesThroughSplash() throws Exception {
        register();
        String[] actions = {"call_category", "call_template", "call_budget", "call_report"};
        // The action at index page - 1 must open pager page page; for example call_budget opens
        // page 3.
        for (int page = 1; page <= 4; page++) {
            MainActivity main = fromWidget(actions[page - 1]);
            assertEquals(actions[page - 1], page, main.viewPager.getCurrentItem());
            idle(300);
            if (page == 1) {
                // The page the action opens is filled, not left empty.
                ViewGroup categories = main.findViewById(R.id.list_category_items);
                // Polls up to 60 times, each a 50 ms real sleep plus a short idle, about 3 s in
                // all. The real sleep lets work off the main looper finish before the list is
                // counted.
                for (int wait = 0; wait < 60 && categories.getChildCount() == 0; wait++) {
                    Thread.sleep(50);
                    idle(10);
                }
                assertTrue(categories.getChildCount() > 0);
            }
        }
    }

    // ---- app lock ----

    @Test
    public void patternSetInSettingsLocksTheNextStart() throws Exception {
        MainActivity main = register();
        setLock(main, 0, 1, 2, 5);
        // The stored password is the dot indices joined together: 0, 1, 2, 5 becomes "0125".
        assertEquals("0125", AppSettings.GetPassword());
        assertEquals("Pattern saved", ShadowToast.getTextOfLatestToast());

        Launcher.launch();
        Activity lock = Launcher.next(3000);
        assertTrue(String.valueOf(lock), lock instanceof LockActivity);
        // Drawing the same pattern on the lock screen hands the start on to the main screen.
        draw(lock, 0, 1, 2, 5);
        assertTrue(Launcher.next(3000) instanceof MainActivity);
    }

    @Test
    public void setupSaysSoWhenTheSecondPatternDiffersAndSwitchOffClears() throws Exception {
        MainActivity main = register();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.swch_password).performClick();
        Activity setup = Launcher.next(3000);
        assertTrue(String.valueOf(setup), setup instanceof SetupLockActivity);
        TextView prompt = setup.findViewById(R.id.txt_setup_lock);
        // The first drawing only asks for confirmation. The second differs in its last dot, so it
        // is refused.
        draw(setup, 0, 1, 2, 5);
        assertEquals("Draw the pattern again to confirm", prompt.getText().toString());
        draw(setup, 0, 1, 2, 4);
        assertEquals("Patterns do not match, try again", ShadowToast.getTextOfLatestToast());
        // After a mismatch the prompt returns to the first step, nothing is locked and setup stays
        // open.
        assertEquals("Draw your unlock pattern", prompt.getText().toString());
        assertFalse(AppSettings.IsAppLocked());
        assertFalse(setup.isFinishing());
        // The next drawing starts over as a new first pattern.
        draw(setup, 0, 3, 6);
        draw(setup, 0, 3, 6);
        // A matching pair is stored as "036" and closes setup.
        assertEquals("036", AppSettings.GetPassword());
        assertTrue(setup.isFinishing());

        // Back in settings the switch reads checked. Turning it off clears the lock, so the next
        // start goes straight to the main screen.
        SwitchCompat lockSwitch = settings.findViewById(R.id.swch_password);
        assertTrue(lockSwitch.isChecked());
        lockSwitch.performClick();
        assertFalse(AppSettings.IsAppLocked());
        Launcher.launch();
        assertTrue(Launcher.next(3000) instanceof MainActivity);
    }

    @Test
    public void backingOutOfTheSetupTurnsTheSwitchBackOff() throws Exception {
        MainActivity main = register();
        SettingsActivity settings = openSettings(main);
        SwitchCompat lockSwitch = settings.findViewById(R.id.swch_password);
        lockSwitch.performClick();
        Activity setup = Launcher.next(3000);
        assertTrue(String.valueOf(setup), setup instanceof SetupLockActivity);
        // Settings is paused behind the setup screen and resumes when it closes.
        getInstrumentation().callActivityOnPause(settings);
        // Only the first of the two drawings is made before backing out, so nothing is saved.
        draw(setup, 0, 1, 2, 5);
        ((SetupLockActivity) setup).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(setup.isFinishing());
        // After settings resumes, the switch must have returned to off to match the unsaved lock.
        getInstrumentation().callActivityOnResume(settings);
        assertFalse(AppSettings.IsAppLocked());
        assertFalse(lockSwitch.isChecked());
    }

    @Test
    public void lockScreenKeepsTheDrawnPatternOutOfTheLog() throws Exception {
        MainActivity main = register();
        setLock(main, 0, 4, 8, 5);
        Launcher.launch();
        Activity lock = Launcher.next(3000);
        assertTrue(String.valueOf(lock), lock instanceof LockActivity);
        draw(lock, 0, 4, 8, 5);
        // Checks only entries whose tag starts with LockActivity's class name. None of them may
        // contain the drawn sequence.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.startsWith(LockActivity.class.getName()))
                assertFalse(item.msg, item.msg.contains("0485"));
    }

    @Test
    public void lockPassesTheLaunchOnOnlyAfterTheRightPattern() throws Exception {
        MainActivity main = register();
        setLock(main, 2, 4, 6, 7, 8);

        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, WidgetBalance.class).setAction("call_budget"));
        assertTrue(Launcher.next(3000) instanceof SplashActivity);
        Activity lock = Launcher.next(3000);
        assertTrue(String.valueOf(lock), lock instanceof LockActivity);
        // Drawing the pattern without its last dot is wrong. Nothing starts within 300 ms and the
        // lock screen stays open.
        draw(lock, 2, 4, 6, 7);
        assertNull(Launcher.next(300));
        assertFalse(lock.isFinishing());
        draw(lock, 2, 4, 6, 7, 8);
        MainActivity unlocked = (MainActivity) Launcher.next(3000);
        // The widget's budget action is carried through the lock, so the main screen opens on page
        // 3.
        assertEquals(3, unlocked.viewPager.getCurrentItem());

        // A schedule's notification opens the splash with the template to run.
        String templateId = one("select id from templates where category_id=2");
        Launcher.open(new Intent(app, SplashActivity.class)
                .putExtra("SelectedTemplateIDFromSchedule", Integer.parseInt(templateId)));
        lock = Launcher.next(3000);
        assertTrue(String.valueOf(lock), lock instanceof LockActivity);
        draw(lock, 2, 4, 6, 7, 8);
        assertTrue(Launcher.next(3000) instanceof MainActivity);
        // peekNextStartedActivity reads the queued payment intent without removing it. The
        // template for category 2 has become the current expense.
        Intent payment = shadowOf((Application) app).peekNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(2, PaymentActivity.currentExpense.CategoryId);
    }

    // ---- helpers ----

    /** Opens the popup of a register field and picks the item with this title. */
    private static void choose(TextView field, String title) {
        field.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        // Fails outright when no item has this title, instead of leaving the field as it was.
        fail("no item " + title);
    }

    private static MainActivity accept(RegisterActivity register) throws InterruptedException {
        register.findViewById(R.id.btn_register).performClick();
        // Waits 15 s here, five times the other waits, for the main screen after registering.
        Activity main = Launcher.next(15000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    private static MainActivity fromWidget(String action) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The broadcast to the widget receiver must lead first to the splash screen and then to
        // the main screen.
        app.sendBroadcast(new Intent(app, WidgetBalance.class).setAction(action));
        assertTrue(Launcher.next(3000) instanceof SplashActivity);
        Activity main = Launcher.next(3000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    private static SettingsActivity openSettings(MainActivity main) throws InterruptedException {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Unlike pick in the other test class, this call's result isn't checked and there is no
        // idle. The wait for SettingsActivity covers both.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity settings = Launcher.next(3000);
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
        return (SettingsActivity) settings;
    }

    /** Settings, the password switch, and the same pattern drawn twice. */
    private static void setLock(MainActivity main, int... dots) throws InterruptedException {
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.swch_password).performClick();
        Activity setup = Launcher.next(3000);
        assertTrue(String.valueOf(setup), setup instanceof SetupLockActivity);
        // The first drawing sets the pattern and the second confirms and saves it.
        draw(setup, dots);
        draw(setup, dots);
    }

    /** Draws a pattern with a finger over the dots (ids row * 3 + column) of the activity's lock view. */
    private static void draw(Activity activity, int... dots) {
        PatternLockView view = activity.findViewById(R.id.pattern_lock_view);
        // Touch points are computed from the view's size, so an unmeasured view would put every
        // touch at the origin.
        assertTrue("lock view not laid out", view.getWidth() > 0);
        // The grid is a square of side min(w, h) centred in the view. For 900×1200 the cell is
        // 300, left is 0 and top is 150. Dot 5 is then column 2, row 1, which gives x 750 and y
        // 600.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2f;
        float top = (view.getHeight() - cell * 3) / 2f;
        // One down time for the whole gesture, so all the events form a single stroke.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // The first dot gets DOWN, the later dots get MOVE, and an UP on the last dot ends the
            // stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = left + cell * (dots[i] % 3 + 0.5f);
            float y = top + cell * (dots[i] / 3 + 0.5f);
            touch(view, down, action, x, y);
            if (i == dots.length - 1) {
                touch(view, down, MotionEvent.ACTION_UP, x, y);
            }
        }
        idle(10);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // Each event is obtained from the pool and recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static ComponentName alias(Context context, String name) {
        // Builds the alias component name from the package name, a dot and the alias name, for
        // example the package followed by .AliasActivityru.
        return new ComponentName(context.getPackageName(), context.getPackageName() + "." + name);
    }

    private static String one(String sql) {
        // Returns the first column of the first row of the query's result.
        return DataBaseFunctions.gettable(sql)[0][0];
    }
}
