/*
 * Shows the user's expense accounts in a list that reads from the shared cache
 * `MainActivity.expenseAccounts`. The cache is reloaded through `ExpenseAccount.LoadAccounts` only
 * when it is null or when the static `AccountsNeedsRefresh` flag is set. A reload is forced by the
 * toolbar refresh item, by the swipe-to-refresh gesture, and by local broadcasts whose action is
 * `AccountAdded`, `AccountRemoved` or `AccountEdited`, the same action names `AccountManagement`
 * passes to `HelperFunctions.sendNotification`. The floating button opens `AccountManagement`.
 */
package control.smart.expensemanager.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.ExpenseAccountAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.util.ArrayList;

public class AccountList extends CustomAppConcatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Registered in `onCreate` for local "custom-event-name" broadcasts and unregistered in
     * `onDestroy`. Each of the three account actions forces a reload from storage, and any other
     * action is only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if(action.equals("AccountAdded")){
                menu_account_refresh();
            }
            if(action.equals("AccountRemoved")){
                menu_account_refresh();
            }
            if(action.equals("AccountEdited")){
                menu_account_refresh();
            }
            Log.d("receiver", "AccountList Activity: action=" + action );
        }
    };


    /**
     * Static, so it is shared by every instance of this screen. Setting it true makes the next
     * `LoadDBData` call reload even when the cache already exists, and `LoadDBData` clears it
     * again.
     */
    public static boolean AccountsNeedsRefresh;

    FloatingActionButton fab;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(drawable);
        }catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));
        // `FindViews` must run first because it assigns `fab`, which `SetOnClicks` dereferences.
        FindViews();
        SetOnClicks();
        SetLanguages();
        RefreshAccounts();
    }
    private void SetLanguages() {
        getSupportActionBar().setTitle(AppLanguages.Read("lbl_myaccounts"));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menu_accountrefresh) {
            menu_account_refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the flag before `RefreshAccounts` so that `LoadDBData` rereads storage instead of
     * reusing the cache. Exceptions go to Crashlytics instead of propagating, so a refresh fired
     * by a broadcast or a swipe does not crash the screen.
     */
    private void menu_account_refresh() {
        try {
            AccountsNeedsRefresh = true;
            RefreshAccounts();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void RefreshAccounts() {
        LoadDBData();
        FilterAccounts();
    }

    /**
     * For example, on the first opening `expenseAccounts` is null, so it loads. A later opening
     * with the flag false reuses the cached list and does no storage read at all.
     */
    private void LoadDBData() {
        if(MainActivity.expenseAccounts == null || AccountsNeedsRefresh) {
            // The flag is cleared before loading, so if `LoadAccounts` throws, the flag stays
            // false and the cache keeps its previous value.
            AccountsNeedsRefresh = false;
            MainActivity.expenseAccounts = ExpenseAccount.LoadAccounts();
        }
    }
    /**
     * Copies the cached entries into a new `ArrayList`, so the adapter never holds the shared
     * `MainActivity` list itself. A fresh adapter is set on every call instead of notifying the
     * old one. The method returns quietly when the layout has no such list view.
     */
    public void FilterAccounts() {
        try {
            final ListView lv = findViewById(R.id.listview_accounts);
            if(lv == null ) return;


            final ArrayList<ExpenseAccount> list = new ArrayList<ExpenseAccount>();
            list.addAll(MainActivity.expenseAccounts);

            ExpenseAccountAdapter adapter = new ExpenseAccountAdapter(AccountList.this, list, 0);
            lv.setAdapter(adapter);
        }catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accoounts, menu);

        // Tints every menu icon white. `mutate()` first gives the drawable its own state, so the
        // tint does not spread to other users of the same resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorFlatWhite), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void SetOnClicks() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // `AccountManagement` decides between new and edit from its static
                // `currentAccount`, and this click leaves that value as it is.
                Intent myIntent = new Intent(AccountList.this, AccountManagement.class);
                startActivity(myIntent);
            }
        });
    }


    private void FindViews() {
        fab = findViewById(R.id.fab_main_add_account);

        SwipeRefreshLayout mySwipeRefreshLayout = this.findViewById(R.id.swiperefresh_accounts);
        mySwipeRefreshLayout.setOnRefreshListener(this);

        mySwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorFlatBlue),
                getResources().getColor(R.color.colorFlatGreen),
                getResources().getColor(R.color.colorFlatYellow),
                getResources().getColor(R.color.colorFlatRed));
    }

    @Override
    public void onRefresh() {
        // The reload runs synchronously on the UI thread, so by the time the spinner is stopped
        // below the list has already been rebuilt.
        menu_account_refresh();
        SwipeRefreshLayout mySwipeRefreshLayout = this.findViewById(R.id.swiperefresh_accounts);
        if (null != mySwipeRefreshLayout) {
            mySwipeRefreshLayout.setRefreshing(false);
        }
    }
}
