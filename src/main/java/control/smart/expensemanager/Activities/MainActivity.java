/*
 * The app's main screen. It hosts a five-page ViewPager kept in step with a bottom navigation bar,
 * and a navigation drawer whose header shows the selected expense account, up to two other account
 * shortcuts and a lifetime balance. State shared across the app lives in static fields: the
 * selected account, the account list, the expense count and the analytics instance. That state is
 * refreshed when local broadcasts on "custom-event-name" arrive with an "action" extra. onCreate
 * wires everything in order: language strings, receiver, analytics, billing, accounts, pager,
 * drawer, header, bottom bar and intent routing. onResume runs a template handed over by a
 * schedule.
 */
package control.smart.expensemanager.Activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.ViewPagerAdapter;
import control.smart.expensemanager.AppHelpers.AppFriendInviter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppRater;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.CreditCalculatorActivity;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.Enums.BalanceType;
import control.smart.expensemanager.Fragments.BudgetFragment;
import control.smart.expensemanager.Fragments.CategoryFragment;
import control.smart.expensemanager.Fragments.ExpenseFragment;
import control.smart.expensemanager.Fragments.HomeFragment;
import control.smart.expensemanager.Fragments.TemplateFragment;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;
import control.smart.expensemanager.others.DBHelper;
import control.smart.expensemanager.others.ExpenseFilter;
import control.smart.expensemanager.others.FacebookGroupID;
import control.smart.expensemanager.others.MyBilling;
import control.smart.expensemanager.others.MyService;
import control.smart.expensemanager.others.UIFunctions;
import control.smart.expensemanager.others.WidgetBalance;

import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the drawer's item listener itself. The bottom bar and pager listeners are anonymous
 * classes attached in onCreate.
 */
public class MainActivity extends CustomAppConcatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    BottomNavigationView mBottomNav;

    NavigationView navigationView;

    Toolbar toolbar;

    /**
     * Set in onCreate from the first inflated drawer menu. PrepareLeftMenu later inflates a fresh
     * menu and sets visibility on the new item directly, so this reference keeps pointing at the
     * item found in onCreate.
     */
    public static MenuItem mnuremoveads;
    /**
     * Template ID read from the launch intent's "SelectedTemplateIDFromSchedule" extra. A value of
     * 0 means there is nothing to run.
     */
    private int SelectedTemplateIDFromSchedule=0;
    //region Variables

    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Count of the selected account's expenses that count toward the balance, as the string
     * returned by the query in RefreshLifetimeBalance. It is empty until that first runs.
     */
    public static String ExpenseCount="";
    /**
     * Keeps LogAppUsagePeriod to one call per activity instance, even though
     * RefreshLifetimeBalance runs on every expense broadcast.
     */
    boolean ExpenseCountReported = false;
    public static BalanceType balanceType = BalanceType.Monthly;
    public static String TAG = "myLog";
    /**
     * Ad unit handed to HelperFunctions.ShowAds at the end of onCreate.
     */
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    //endregion
    //region Accounts
    public static ExpenseAccount SelectedAccount;
    /**
     * Loaded from ExpenseAccount.LoadAccounts. List positions double as drawer menu IDs (2002 +
     * index), so the list must not change between building the account menu and handling a click
     * on it.
     */
    public static ArrayList<ExpenseAccount> expenseAccounts;
    /**
     * Resolved from the drawer header in ShowAvailableAccountProfiles. It stays null before that,
     * which is why RefreshLifetimeBalance checks it.
     */
    TextView txt_acc_nav_balance;
    //endregion

    public static void LogFirebaseEvent(String EventName, Bundle bundle) {
        // Events logged before onCreate assigns the analytics instance are silently dropped.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(EventName, bundle);
        }
    }

    /**
     * Shorthand for an event with no parameters, sent as an empty Bundle.
     */
    public static void LogFirebaseEventSimple(String EventName) {
        if (mFirebaseAnalytics != null) {
            LogFirebaseEvent(EventName, new Bundle());
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "MainActivity,onResume");
        // Runs on every resume. The helper resets the intent extra to 0 after use, so the same
        // template is not run again when the activity comes back to the foreground.
        ScheduleSelectedTemplateIfNeed();
        super.onResume();
    }

    /**
     * Reads the template ID from the current intent. If it is positive, the method loads the
     * template, switches to the template's account when it differs from the selected one, and then
     * runs the template. Any exception, including a missing template or a null SelectedAccount, is
     * only recorded.
     */
    private void ScheduleSelectedTemplateIfNeed() {
        try {
            if(getIntent()!=null)
                SelectedTemplateIDFromSchedule= getIntent().getIntExtra("SelectedTemplateIDFromSchedule",0);

            if (SelectedTemplateIDFromSchedule > 0) {

                // Overwrites the extra so the next getIntent() read in a later onResume yields 0.
                getIntent().putExtra("SelectedTemplateIDFromSchedule",0);

                Template template = Template.Get(SelectedTemplateIDFromSchedule);
                SelectedTemplateIDFromSchedule = 0;

                // The account is switched before running the template. Example: the selected
                // account has ID 1 and the template's AccountId is 3; account 3 is loaded,
                // ChangeProfile makes it current, and then RunTemplate executes. If LoadAccount
                // returns null, the template still runs with the current account.
                if (SelectedAccount.ID != template.AccountId) {

                    ExpenseAccount expenseAccount = ExpenseAccount.LoadAccount(template.AccountId);
                    if (expenseAccount != null)
                        ChangeProfile(expenseAccount);
                }
                UIFunctions.RunTemplate(this, template);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Dispatches on the "action" string. The checks are independent ifs, not else-ifs, so one
     * message can trigger several branches. Example: "ExpenseAdded" matches the
     * contains("Expense") check, which refreshes the balance and widget, and the equals check,
     * which shows a message.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("action");

            // contains rather than equals, so ExpenseAdded, ExpenseRemoved, ExpenseEdited and
            // ExpenseFiltered (sent by this class) all refresh the header balance and the
            // home-screen widget.
            if (message.contains("Expense")) {
                RefreshLifetimeBalance();
                try {
                    UpdateWidgetBalance(getApplicationContext());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            if (message.equals("ExpenseAdded")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_expense_added"));
            }

            if (message.equals("BudgetAdded")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_budget_added"));
            }
            if (message.equals("TemplateAdded")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_template_added"));
            }
            if (message.equals("ExpenseRemoved")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_expense_removed"));
            }

            if (message.equals("BudgetRemoved")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_budget_removed"));
            }
            if (message.equals("TemplateRemoved")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_template_removed"));
            }
            // Sent once ad removal has been bought. The ad container is emptied and collapsed
            // immediately.
            if (message.equals("AdsIsDisabled")) {
                HideAds();
            }

            if (message.equals("ExpenseEdited")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_expense_edited"));
            }

            if (message.equals("BudgetEdited")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_budget_edited"));
            }

            if (message.equals("TemplateEdited")) {
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_template_edited"));
            }


            // Any account change reloads the static list. If the last account was removed,
            // SelectedAccount is cleared and the registration screen replaces this activity. The
            // return skips the header refresh, which would otherwise read the empty list.
            if (message.equals("AccountAdded") || message.equals("AccountEdited") || message.equals("AccountRemoved")) {
                expenseAccounts = ExpenseAccount.LoadAccounts();

                if (message.equals("AccountRemoved")) {
                    if (expenseAccounts.size() == 0) {
                        MainActivity.SelectedAccount = null;
                        Intent i = new Intent(MainActivity.this, RegisterActivity.class);
                        MainActivity.this.startActivity(i);
                        MainActivity.this.finish();
                        return;
                    }
                }
                RefreshAccounts();
            }
            // A restored backup may hold a different set of accounts, so the list and drawer are
            // rebuilt. AccountChanged is then broadcast so other listeners on the channel reload
            // their data.
            if (message.equals("BackupRestored")) {
                expenseAccounts = ExpenseAccount.LoadAccounts();

                RefreshAccounts();
                HelperFunctions.sendNotification(MainActivity.this, "AccountChanged");
            }

            if (message.equals("LanguageChanged")) {
                PrepareLanguage();
                HelperFunctions.ShowMessage(MainActivity.this, AppLanguages.Read("msg_language_edited"));
            }
            // The "ID" extra carries a page index as a string, for example "3" for budgets. An
            // empty string leaves the page unchanged.
            if (message.equals("SetViewPagerCurrentItem")) {
                String ID=intent.getStringExtra("ID");
                if (viewPager!=null && !ID.equals("")) {
                    viewPager.setCurrentItem(Integer.valueOf(ID));
                }
            }
            Log.d("receiver", "Main Activity: " + message);

        }
    };

    /**
     * Removes the ad views and sets the container to GONE, so it no longer takes up layout space.
     */
    private void HideAds() {
        RelativeLayout adsLayout = findViewById(R.id.rl_ads);
        adsLayout.removeAllViews();
        adsLayout.setVisibility(View.GONE);
    }

    /**
     * The header is rebuilt before the drawer menu because the menu, in account-list mode, reads
     * SelectedAccount, which the header step may fill.
     */
    private void RefreshAccounts() {
        ShowAvailableAccountProfiles();
        PrepareLeftMenu();
    }


    /**
     * Drawer menu mode. True shows the static navigation menu; false shows the account list built
     * by DisplayAvailableAccounts.
     */
    boolean initial = true;

    /**
     * Flips the mode, swaps the header arrow between drop-down and drop-up icons, and rebuilds the
     * drawer menu to match. Failures are recorded, not thrown.
     */
    private void toggle(ImageButton arrow) {
        try {

            initial = !initial;
            arrow.setImageDrawable(VectorDrawableCompat.create(getResources(), initial ? R.drawable.ic_arrow_drop_down_black_24dp : R.drawable.ic_arrow_drop_up_black_24dp, null));
            PrepareLeftMenu();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * In navigation mode the menu is cleared and re-inflated. Inflated titles come from resources,
     * so SetLeftMenuNavLabels must run again to apply AppLanguages strings. The remove-ads item is
     * hidden once the "AdsIsDisabled" setting is true.
     */
    private void PrepareLeftMenu() {

        if (initial) {

            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.navigation);
            SetLeftMenuNavLabels();
            navigationView.getMenu().findItem(R.id.nav_removeads).setVisible(!AppSettings.GetBooleanSetting("AdsIsDisabled"));
        } else {
            DisplayAvailableAccounts();
        }
    }

    private void RefreshLifetimeBalance() {
        //region Display Lifetime Balance
        try {

            // Signed sum over the account's rows with ignoreinbalance='N': type 'P' adds its
            // amount and every other type subtracts it, and coalesce turns an empty result into 0.
            // Example: P 100, then 30 and 20 of another type, gives 50 with count 3.
            String sql = "select coalesce(sum(case when type='P' then amount else amount*-1 end),0) , count(1) from expenses where account_id='" + MainActivity.SelectedAccount.ID + "' and ignoreinbalance='N' ";
            String[][] data = DataBaseFunctions.gettable(sql);
            String balance = ": 0 " + MainActivity.SelectedAccount.Currency;
            if (data != null && data.length != 0) {
                // A literal "null" cell is shown as 0 rather than printed.
                if (data[0][0].equals("null")) {
                    data[0][0] = "0";
                }
                balance = ": " + data[0][0] + " " + MainActivity.SelectedAccount.Currency;
            }

            // Published statically so other screens can read the count.
            MainActivity.ExpenseCount = data[0][1];

            // Usage bucketing is reported only the first time the balance is computed for this
            // activity instance.
            if (!ExpenseCountReported) {
                LogAppUsagePeriod(MainActivity.ExpenseCount);
                ExpenseCountReported = true;
            }


            // The header view is absent until ShowAvailableAccountProfiles has run.
            if (txt_acc_nav_balance != null) {
                txt_acc_nav_balance.setText(AppLanguages.Read("lbl_lifetime_balance") + balance);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //endregion
    }

    /**
     * Recursively appends the character until the text reaches count characters. Text already that
     * long or longer is returned unchanged. Example: rightPadding("1", 3, '0') gives "100".
     */
    private String rightPadding(String text, int count, char character) {
        if (count > text.length()) {
            text += character;
            text = rightPadding(text, count, character);
        }
        return text;
    }

    /**
     * Turns the expense count into a power-of-ten bucket event. Example: "347" has 3 digits, so it
     * pads to "100"; 347 is not above 500, so the event is "ExpenseCount_100_more". Example: "612"
     * is above 500, so "100" becomes "500". Example: "7" pads to "1", and 7 is above 5, so it
     * becomes "5". Counts above 100 also log "TotalUsers_100_more". A non-numeric count throws and
     * is recorded.
     */
    private void LogAppUsagePeriod(String expenseCount) {
        try {

            // No event is logged for an account with no counted expenses.
            if (expenseCount.equals("0")) return;

            int ExpenseCount = Integer.valueOf(expenseCount);
            expenseCount = rightPadding("1", expenseCount.length(), '0');
            int ExpenseCountTemp = Integer.valueOf(expenseCount);

            // The padded string has a single leading "1", so replace changes only that digit and
            // keeps the zeros.
            if (ExpenseCount > ExpenseCountTemp * 5)
                expenseCount = expenseCount.replace("1", "5");

            String eventName = "ExpenseCount_" + expenseCount + "_more";
            Bundle bundle = new Bundle();
            bundle.putInt("CountExpense", Integer.valueOf(ExpenseCount));
            LogFirebaseEvent(eventName, bundle);

            if (Integer.valueOf(ExpenseCount) > 100) {
                eventName = "TotalUsers_100_more";
                LogFirebaseEventSimple(eventName);

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void DisplayAvailableAccounts() {

        // Runs only in account-list mode. Each account other than the selected one gets menu ID
        // 2002 plus its list index, not its shown position. Example: accounts [A, B, C] with B
        // selected yield items 2002 for A and 2004 for C, so ProcessDynamicMenuItem can map back
        // with id - 2002.
        if (initial == false) {
            navigationView.getMenu().clear();
            for (int i = 0; i < expenseAccounts.size(); i++) {
                final ExpenseAccount ea = expenseAccounts.get(i);
                if (ea.ID != SelectedAccount.ID) {
                    navigationView.getMenu().add(0, 2002 + i, 0, ea.Name).setIcon(ea.Icon);
                }
            }

            // Fixed IDs 2001 (add account) and 2000 (manage accounts) fall in the same 2000–2999
            // range that onNavigationItemSelected forwards to ProcessDynamicMenuItem.
            navigationView.getMenu().add(0, 2001, 0, AppLanguages.Read("title_add_account")).setIntent(new Intent(this, AccountManagement.class)).setIcon(R.drawable.ic_add);
            navigationView.getMenu().add(0, 2000, 0, AppLanguages.Read("title_manage_account")).setIcon(R.drawable.ic_settings);
        }
    }


    //region displaying profile images
    private void ShowAvailableAccountProfiles() {

        // Reloads accounts when the list is empty. If there are still none, the header is left
        // untouched, because everything below reads SelectedAccount.
        if (expenseAccounts.size() == 0) {
            LoadAccounts();
        }

        if (expenseAccounts.size() == 0) {

            return;
        }


        // The header shows the selected account in the main card plus up to two other accounts in
        // the second and third cards. Each of those two cards switches to its account on tap.
        View hView = navigationView.getHeaderView(0);
        TextView username = hView.findViewById(R.id.lbl_username);
        this.txt_acc_nav_balance = hView.findViewById(R.id.txt_acc_nav_balance);
        final CardView profile_image = hView.findViewById(R.id.profile_image);
        ImageView img_profile = hView.findViewById(R.id.img_profile);
        ImageView img_profile2 = hView.findViewById(R.id.img_profile2);
        ImageView img_profile3 = hView.findViewById(R.id.img_profile3);

        final CardView profile_image2 = hView.findViewById(R.id.profile_image2);
        final CardView profile_image3 = hView.findViewById(R.id.profile_image3);

        // Must come before the SelectedAccount reads below, because on first use it fills
        // SelectedAccount from settings.
        GetSelectedAccount();
        username.setText(SelectedAccount.Name);
        img_profile.setImageDrawable(SelectedAccount.Icon);

        RefreshLifetimeBalance();
        // itemCount tracks the next free slot: 1 means card two, 2 means card three, and 3 means
        // full. Accounts beyond the first two non-selected ones are reachable only through the
        // drawer's account list.
        int itemCount = 1;
        for (int i = 0; i < expenseAccounts.size(); i++) {
            final ExpenseAccount curr = expenseAccounts.get(i);

            if (curr.ID != SelectedAccount.ID) {
                if (itemCount == 1) {
                    img_profile2.setImageDrawable(curr.Icon);

                    profile_image2.setVisibility(View.VISIBLE);
                    profile_image2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The drawer is asked to close first, and the account switch is posted
                            // to the main thread 200 ms later.
                            final Handler handler = new Handler();
                            CloseLeftMenu();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ChangeProfile(curr);
                                }
                            }, 200);
                        }

                    });
                    itemCount++;
                } else if (itemCount == 2) {
                    profile_image3.setVisibility(View.VISIBLE);
                    img_profile3.setImageDrawable(curr.Icon);
                    profile_image3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final Handler handler = new Handler();
                            CloseLeftMenu();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ChangeProfile(curr);
                                }
                            }, 200);
                        }

                    });
                    itemCount++;
                }

            }
        }
        // With one account both extra cards are hidden; with two, only the third is. A card made
        // visible earlier is hidden again only by these size checks.
        if (expenseAccounts.size() < 2) {
            profile_image2.setVisibility(View.GONE);
        }
        if (expenseAccounts.size() < 3) {
            profile_image3.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the account whose ID is stored in settings, falling back to the first account (then
     * stored). The result is only written when SelectedAccount is still null, so an account chosen
     * at runtime is not replaced here.
     */
    private void GetSelectedAccount() {
        int selectedAccountID = AppSettings.GetSelectedAccountID();
        ExpenseAccount selectedAccount = null;

        // A linear search by ID. It finds nothing when the stored ID belongs to a deleted account
        // or was never set.
        for (int i = 0; i < expenseAccounts.size(); i++) {
            if (expenseAccounts.get(i).ID == selectedAccountID) {
                selectedAccount = expenseAccounts.get(i);
                break;
            }
        }

        if (selectedAccount == null && expenseAccounts.size() > 0) {
            selectedAccount = expenseAccounts.get(0);
            // Stored as ChangeProfile stores it: the widget reads the account from settings.
            AppSettings.SetSelectedAccountID(selectedAccount.ID);
        }

        if (MainActivity.SelectedAccount == null && selectedAccount != null)
            MainActivity.SelectedAccount = selectedAccount;


    }

    /**
     * Sets the static account and persists its ID so GetSelectedAccount finds it after the static
     * field is reset. It then rebuilds the header and, in account-list mode, the drawer list, and
     * broadcasts AccountChanged so fragments and the widget path reload.
     */
    private void ChangeProfile(ExpenseAccount curr) {

        MainActivity.SelectedAccount = curr;
        AppSettings.SetSelectedAccountID(curr.ID);
        ShowAvailableAccountProfiles();
        DisplayAvailableAccounts();
        HelperFunctions.sendNotification(MainActivity.this,"AccountChanged");
    }

    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if(requestCode==10111) {
            // Only request code 10111 is handled. Within it, only results the billing helper does
            // not consume reach super.
            if (billing.mHelper == null) return;
            if (!billing.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate: Performance start");
        // Language strings must be read before any AppLanguages.Read call, including the toolbar
        // and menu labels set later in this method.
        LoadLanguagesIfNotLoadedYet();
        // Registered before the rest of setup so broadcasts sent during setup are received.
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));

        //region Firebase Configuration
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        dbHelper = new DBHelper(getApplicationContext());
        //endregion
        //region Strict Mode
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with no detections set, installed as the VM policy, replaces any existing VM
        // policy with one that checks nothing.
        StrictMode.setVmPolicy(builder.build());
        //endregion

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); //ToolBar Title

        try {
            Drawable appbar = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(appbar);
        }catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        try {
            // Failures are recorded, and billing can then stay null for the rest of the activity's
            // life.
            billing = new MyBilling(this);
            billing.onCreate();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Asks for storage write permission on every creation. The answer arrives in
        // onRequestPermissionsResult with request code 1.
        RequestPermissions();
        // Accounts must be loaded before ShowAvailableAccountProfiles and the fragments use them.
        LoadAccounts();
        viewPager = findViewById(R.id.viewpager);
        // A limit of 5 covers all four neighbours of any page, so all five fragments stay created
        // while the user switches pages.
        viewPager.setOffscreenPageLimit(5);
        setupViewPager(viewPager);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);


        // Needs navigationView, assigned just above, and the account list loaded earlier.
        ShowAvailableAccountProfiles();
        final ImageButton arrow = headerView.findViewById(R.id.arrow);

        TextView username = headerView.findViewById(R.id.lbl_username);
        CardView profile_image = headerView.findViewById(R.id.profile_image);


        // One shared listener makes a tap on the arrow, name, main profile card or anywhere on the
        // header flip the drawer between navigation and account-list modes.
        View.OnClickListener onclick = (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(arrow);
            }
        });

        arrow.setOnClickListener(onclick);
        username.setOnClickListener(onclick);
        profile_image.setOnClickListener(onclick);
        headerView.setOnClickListener(onclick);


        navigationView.setNavigationItemSelectedListener(this);

        mnuremoveads=navigationView.getMenu().findItem(R.id.nav_removeads);
        mnuremoveads.setVisible(!AppSettings.GetBooleanSetting("AdsIsDisabled"));

        mBottomNav = findViewById(R.id.bottomnavview);
        // Maps bottom bar items to page indexes 0–4. This is the same mapping used by the drawer
        // items and by onPageSelected's item index.
        mBottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                int checkedid = menuItem.getItemId();
                Log.d(TAG, "onNavigationItemSelected: " + checkedid);
                switch (checkedid) {
                    case R.id.navigation_home: {
                        viewPager.setCurrentItem(0);
                        break;
                    }
                    case R.id.navigation_categories: {
                        viewPager.setCurrentItem(1);
                        Log.d(TAG, "onNavigationItemSelected: navigation_categories");
                        break;
                    }case R.id.navigation_templates: {
                        viewPager.setCurrentItem(2);
                        Log.d(TAG, "onNavigationItemSelected: navigation_templates");
                        break;
                    }case R.id.navigation_budgets: {
                        viewPager.setCurrentItem(3);
                        break;
                    }case R.id.navigation_history: {
                        viewPager.setCurrentItem(4);
                        break;
                    }
                }
                return true;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Unchecks the previously checked bottom item, or the first item before any page
                // change, then checks the item whose position equals the page index. This relies
                // on the bottom menu order matching the adapter order in setupViewPager.
                try {
                    if (prevMenuItem != null) {
                        prevMenuItem.setChecked(false);
                    } else {
                        mBottomNav.getMenu().getItem(0).setChecked(false);
                    }
                    Log.d("page", "onPageSelected: " + i);

                    mBottomNav.getMenu().getItem(i).setChecked(true);
                    prevMenuItem = mBottomNav.getMenu().getItem(i);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Always opens on the home page. An intent action below may then move to another page.
        ShowHomeFragment();

        // Ensures the hourly alarm exists; see StartService.
        StartService(getApplicationContext());

        //region Call with action
        Intent intent = getIntent();
        // Launcher shortcuts and other callers pick a page by action name, using the same indexes
        // as the bottom bar. "call_schedule" opens the schedules list on top instead.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            Log.d(TAG, "onCreate: " + action);

            switch (action) {
                case "call_category":
                    Log.d(TAG, "onSwitch: call_category");
                    viewPager.setCurrentItem(1);
                    break;
                case "call_budget":
                    viewPager.setCurrentItem(3);
                    break;
                case "call_template":
                    viewPager.setCurrentItem(2);
                    break;
                case "call_report":
                    viewPager.setCurrentItem(4);
                    break;
                case "call_schedule":
                    startActivity(new Intent(this, SchedulesListActivity.class));
                    break;
                default:
                    break;
            }
        } else
            Log.d(TAG, "Intent is null");

        //endregion
        PrepareLanguage();

        // The completion callback is empty, so ShowAds is called right away without waiting for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        HelperFunctions.ShowAds(AD_UNIT_ID,this);

        AppRater.app_launched(this);
        // Records the launch time in settings as "LastLaunched".
        AppSettings.SetDateSetting("LastLaunched",new Date());
        Log.d(TAG, "onCreate: Performance end");
    }

    //region LoadAccounts
    private void LoadAccounts() {
        expenseAccounts = ExpenseAccount.LoadAccounts();
    }
    //endregion

    //region LanguageHandling
    private void LoadLanguagesIfNotLoadedYet() {



        AppLanguages.ReadLanguages(this.getApplicationContext());


    }

    /**
     * Relabels both the bottom bar and the drawer from AppLanguages. It runs at the end of
     * onCreate and again on a LanguageChanged broadcast.
     */
    private void PrepareLanguage() {
        SetBottomNavLabels();
        SetLeftMenuNavLabels();
    }

    private void SetBottomNavLabels() {
        try {
            Menu navigation = mBottomNav.getMenu();
            // Titles are set only when the home item exists, so a bottom menu without it is left
            // untouched. Exceptions are recorded.
            if(navigation!=null) {
                MenuItem itmnavhome=navigation.findItem(R.id.navigation_home);
                if(itmnavhome!=null) {
                    itmnavhome.setTitle(AppLanguages.Read("title_home"));
                    navigation.findItem(R.id.navigation_categories).setTitle(AppLanguages.Read("title_categories"));
                    navigation.findItem(R.id.navigation_history).setTitle(AppLanguages.Read("title_history"));
                    navigation.findItem(R.id.navigation_budgets).setTitle(AppLanguages.Read("title_budgets"));
                    navigation.findItem(R.id.navigation_templates).setTitle(AppLanguages.Read("title_templates"));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private void SetLeftMenuNavLabels() {
        try {

            // Falls back to a fresh lookup when called before onCreate assigns navigationView. If
            // the view is still missing, the gap is recorded and labelling is skipped.
            if(navigationView==null){
                navigationView = findViewById(R.id.nav_view);

                if(navigationView==null) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("navigation view is null after double find"));
                    return;
                }
            }

            SetMenuLabel(R.id.navigation_home,"title_home");
            SetMenuLabel(R.id.navigation_categories,"title_categories");
            SetMenuLabel(R.id.navigation_history,"title_history");
            SetMenuLabel(R.id.nav_exit,"title_exit");
            SetMenuLabel(R.id.nav_faq,"title_faq");
            SetMenuLabel(R.id.nav_other,"title_other");
            SetMenuLabel(R.id.nav_uncategorized,"title_uncategorized");
            SetMenuLabel(R.id.navigation_budgets,"title_budgets");
            SetMenuLabel(R.id.navigation_schedules,"title_schedules");
            SetMenuLabel(R.id.navigation_templates,"title_templates");
            SetMenuLabel(R.id.nav_backup,"lbl_backup_restore");
            SetMenuLabel(R.id.nav_advanced,"lbl_advanced");
            SetMenuLabel(R.id.nav_settings,"action_settings");
            SetMenuLabel(R.id.nav_privacypolicy,"privacy_policy");
            SetMenuLabel(R.id.nav_removeads,"removeads");
            SetMenuLabel(R.id.nav_buylist,"lbl_buy_list");
            SetMenuLabel(R.id.nav_debtlist,"lbl_debt_list");
            SetMenuLabel(R.id.nav_creditcalculator,"lbl_credit_calculator");

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private void SetMenuLabel(int mnuID, String titleKey) {
        // Items absent from the current menu are skipped. In account-list mode none of these IDs
        // exist.
        MenuItem menuItem = navigationView.getMenu().findItem(mnuID);
        if (menuItem != null)
            menuItem.setTitle(AppLanguages.Read(titleKey));
    }
    //endregion

    //region REQUEST PERMISSION
    private void RequestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial only shows a toast; a grant needs no further action here.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                Toast.makeText(this, "Permission denied ", Toast.LENGTH_SHORT).show();
            }
        }
    }
    //endregion

    private void setupViewPager(ViewPager viewPager) {
        // Insertion order fixes the page indexes used everywhere in this class: 0 home, 1
        // categories, 2 templates, 3 budgets, 4 history.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new HomeFragment());
        adapter.addFragment(new CategoryFragment());
        adapter.addFragment(new TemplateFragment());
        adapter.addFragment(new BudgetFragment());
        adapter.addFragment(new ExpenseFragment());
        viewPager.setAdapter(adapter);
    }

    private void ShowHomeFragment() {
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, then returns from any other page to home. It leaves
        // the activity only from the home page.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            ShowHomeFragment();
        }
    }

    //region LeftMenu
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        final int id = item.getItemId();

        // IDs 2000–2999 come from DisplayAvailableAccounts. They are handled after a 200 ms delay
        // and match no case in the switch below, so they fall through to default. The drawer is
        // closed at the end in every case.
        if (id >= 2000 && id < 3000) {

            //Handler to ensure bottom sliding menu item is closed
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProcessDynamicMenuItem(id);
                }
            }, 200);

        }
        lastclicked = item;
        switch (id) {
            case R.id.navigation_home: {
                viewPager.setCurrentItem(0);
                break;
            }
            case R.id.navigation_categories: {
                viewPager.setCurrentItem(1);
                break;
            }
            case R.id.navigation_templates: {
                viewPager.setCurrentItem(2);
                break;
            }
            case R.id.navigation_budgets: {
                viewPager.setCurrentItem(3);
                break;
            }
            case R.id.navigation_history: {
                viewPager.setCurrentItem(4);
                break;
            }
            case R.id.nav_debtlist: {
                startActivity(new Intent(this, DebtListActivity.class));
                break;
            }
            case R.id.nav_buylist: {
                startActivity(new Intent(this, BuyListActivity.class));
                break;
            }
            case R.id.nav_backup: {
                startActivity(new Intent(this, BackupActivity.class));
                break;
            }
            case R.id.navigation_schedules:{
                startActivity(new Intent(this, SchedulesListActivity.class));
                break;
            }
            case R.id.nav_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.nav_exit: {
                finish();
                break;
            }
            case R.id.nav_privacypolicy: {
                try {
                    OpenPrivacyPolicy();
                    LogFirebaseEventSimple("PrivacyPolicy");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
            case R.id.nav_faq: {
                try {
                    // A missing app or missing handler shows a message pointing to the group
                    // instead of failing. Other errors are also recorded.
                    OpenFaceBookFaq();
                } catch (PackageManager.NameNotFoundException e) {
                    HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_facebook_group_faq"));
                } catch (ActivityNotFoundException e) {
                    HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_facebook_group_faq"));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_facebook_group_faq"));
                }
                LogFirebaseEventSimple("LeftMenuNavFAQ");
                break;
            }

            case R.id.nav_creditcalculator: {
                startActivity(new Intent(this, CreditCalculatorActivity.class));
                break;
            }

            case R.id.nav_uncategorized: {
                ShowUncategorizedTransactions();
                break;
            }
            case R.id.nav_removeads: {
                try {
                    RemoveAds();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
            default: {
                break;
            }
        }

        CloseLeftMenu();

        return true;
    }

    MenuItem lastclicked;

    private void RemoveAds() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Three choices: pay starts the remove-ads purchase, close dismisses, and invite shares a
        // link. The invite label fills {0} with 5 minus the registered friend count; for example,
        // 2 registered friends shows 3.
        builder.setMessage(AppLanguages.Read("remove_ads")).setCancelable(
                false).setPositiveButton(AppLanguages.Read("pay"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        billing.purchaseRemoveAds();
                        LogFirebaseEventSimple("RemoveAds");
                        dialog.cancel();
                    }
                })
                .setNeutralButton(AppLanguages.Read("close"),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(AppLanguages.Read("invitation_friends").replace("{0}", Integer.toString(5 - AppFriendInviter.GetRegisteredFriendCount())),

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppFriendInviter.ShareInvitationLink(MainActivity.this);
                                LogFirebaseEventSimple("InviteFriend");
                                dialog.cancel();
                            }
                        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    private void OpenPrivacyPolicy() {
        // Opened with ACTION_VIEW, so whichever app handles web URLs shows the page. A missing
        // handler is caught by the caller.
        String url = "https://apps-policy.example/expensemanager.html";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
    //endregion

    private void CloseLeftMenu() {
        // Closes the drawer from the start edge. This is used both after menu clicks and before
        // delayed account switches.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    private void ProcessDynamicMenuItem(int id) {
        // 2000 opens the account list and 2001 opens account management. Any other ID is turned
        // back into a list index. Example: 2004 selects expenseAccounts.get(2).
        if (id == 2000)
            startActivity(new Intent(this, AccountList.class));
        else if (id == 2001)
            startActivity(new Intent(this, AccountManagement.class));
        else {
            ExpenseAccount acc = expenseAccounts.get(id - 2002);
            ChangeProfile(acc);
        }
    }

    //region Other Functionality

    private void ShowUncategorizedTransactions() {
        // Sets CategoryId to "-1" and hands the filter to the history page through
        // ShowHistoryWithNewFilter.
        ExpenseFilter Filter = new ExpenseFilter();
        Filter.CategoryId = "-1";
        ShowHistoryWithNewFilter(Filter);
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        super.onDestroy();
    }

    //endregion

    //region Send Message

    public void sendExpenseFilterNotification() {
        Log.d("sender", "Broadcasting message");
        // Sent on the same channel this activity listens to. Because "ExpenseFiltered" contains
        // "Expense", this class's own receiver also refreshes the balance and widget.
        Intent intent = new Intent("custom-event-name");
        intent.putExtra("action", "ExpenseFiltered");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    //endregion

    public void ShowHistoryWithNewFilter(ExpenseFilter filter) {

        try {

            // The filter is stored in the static field before broadcasting, so any listener that
            // reacts to ExpenseFiltered reads the new filter.
            viewPager.setCurrentItem(4);
            Expense.CurrentExpenseFilter = filter;
            sendExpenseFilterNotification();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void OpenFaceBookFaq() throws PackageManager.NameNotFoundException {
        startActivity(getOpenFacebookIntent(getApplicationContext()));
    }

    public boolean isPackageExisted(String targetPackage) {
        PackageManager pm = this.getPackageManager();
        try {
            // Uses the exception to signal absence: NameNotFoundException means the package is not
            // installed.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private Intent getOpenFacebookIntent(Context context) throws PackageManager.NameNotFoundException {

        // The group ID is chosen by the current app language.
        String faceBookID = FacebookGroupID.GetID(AppSettings.Language);

        if (isPackageExisted("com.facebook.katana")) {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + faceBookID)); //Trys to make intent with FB's URI

            intent.setPackage("com.facebook.katana");
            return intent;


        } else {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/" + faceBookID)); //opens the group page in the browser
        }


    }

    public static void UpdateWidgetBalance(Context context) {
        try {

            // An explicit APPWIDGET_UPDATE broadcast to WidgetBalance carrying all its placed
            // instance IDs. An empty ID array is still sent. The method is static so any context
            // can trigger it.
            Intent intent = new Intent(context, WidgetBalance.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetBalance.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void StartService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MyService.class);
        alarmIntent.setAction("ACTION_ALARM_RECEIVER");
        // FLAG_NO_CREATE returns null unless a PendingIntent with the same request code 1001 and
        // an equal intent (same component and action) already exists. That makes it a probe for an
        // existing alarm.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 1001, alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null);

        Log.d("Alarm ", "alarm is " + (alarmUp ? "" : "not") + " working...");

        // Returning here keeps repeated launches from resetting the alarm's schedule.
        if (alarmUp)
            return;

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 1001, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Wakes the device and fires at once, then roughly every hour, broadcasting alarmIntent to
        // MyService.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    /**
     * Public so other classes holding this activity can change pages. It is assigned in onCreate.
     */
    public ViewPager viewPager;

    //region Database Handler
    public DBHelper dbHelper;
    //endregion

    MenuItem prevMenuItem;
    /**
     * Created in onCreate. It stays null if construction threw there.
     */
    MyBilling billing;


}
