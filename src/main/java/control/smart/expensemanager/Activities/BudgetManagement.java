/*
 * Lets the user create, edit or delete one spending budget, keeping the budget being edited in
 * static fields so it outlives this activity. Callers set currentbudget (ID 0 means new) and
 * CategoryID before launching; onCreate then binds views, fills them from that budget and wires
 * the save button, menu and category field. Saving checks the amount, reads the period from the
 * radio group and either adds or edits through Budget. It then asks the main screen to show page
 * 3, flags BudgetFragment for refresh and broadcasts an in-process "custom-event-name" intent
 * whose "action" extra says what changed.
 */
package control.smart.expensemanager.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Budget;
import control.smart.expensemanager.Enums.CategoryCaller;
import control.smart.expensemanager.Fragments.BudgetFragment;
import control.smart.expensemanager.Fragments.CategoryFragment;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

/**
 * Also acts as the focus listener for the amount and category fields so the soft keyboard closes
 * when either loses focus.
 */
public class BudgetManagement extends CustomAppConcatActivity implements View.OnFocusChangeListener {
    private static final String TAG = "myLog";
    /**
     * Static, so it survives leaving for the category picker and coming back; an ID of 0 marks a
     * budget not yet stored.
     */
    public static Budget currentbudget =new Budget();
    /**
     * Chosen category id, shared across activity instances; -1 means no category chosen, which the
     * save path treats as a budget for all accounts.
     */
    public static int CategoryID =-1;

    EditText add_budget_category_name, add_budget_amount, add_budget_currency;
    RadioButton toggle_daily, toggle_monthly, toggle_yearly,toggle_lifetime;
    RadioGroup rd;
    private void sendBudgetAddedNotification() {
        //its new
        Log.d("sender", "Broadcasting message");
        // All three notifications share this action string and differ only in the "action" extra,
        // so one receiver can tell add, edit and remove apart.
        Intent intent = new Intent("custom-event-name");
        // Add data to the intent, the receiver will
        // extract the added Data for further use
        intent.putExtra("action", "BudgetAdded");
        // The local broadcast stays inside the app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendBudgetEditedNotification() {
        //its edit or just added
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // Add data to the intent, the receiver will
        // extract the added Data for further use
        intent.putExtra("action", "BudgetEdited");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendBudgetRemovedNotification() {
        //its removing
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // Add data to the intent, the receiver will
        // extract the added Data for further use
        intent.putExtra("action", "BudgetRemoved");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget_management);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A failure to set the toolbar background is only recorded, so the screen still opens.
        try {
            Drawable wallpaper = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(wallpaper);
        }catch (Exception ex)
        {FirebaseCrashlytics.getInstance().recordException(ex);}
        // The title reads currentbudget.ID, so it must be set before anything below replaces the
        // budget.
        SetActionBarTittle();
        // Views must be found first; SetLanguage, LoadViews and SetOnClicks all use these fields.
        FindViews();
        SetLanguage();
        LoadViews();
        SetOnClicks();
        InitParameters();

        //funzioni accessibili con il pulsante del salvataggio
        FloatingActionButton fab = findViewById(R.id.fab_budget_management_accept);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AcceptBudgetButton();

            }
        });
    }

    private void SetLanguage() {
        toggle_daily.setText(AppLanguages.Read("daily"));
        toggle_monthly.setText(AppLanguages.Read("monthly"));
        toggle_yearly.setText(AppLanguages.Read("yearly"));
        toggle_lifetime.setText(AppLanguages.Read("lifetime"));
        add_budget_category_name.setHint(AppLanguages.Read("hint_selectcategory"));
    }

    /**
     * Shows the selected account's currency; if no account is selected the error is recorded and
     * the field stays empty.
     */
    private void InitParameters() {
        //set as default currency of appSelectedAccount the one present in the MainActivity
        try {
            add_budget_currency.setText(MainActivity.SelectedAccount.Currency);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shared by the floating button and the accept menu item, so both save the same way.
     */
    private void AcceptBudgetButton() {
        //amount control
        String amount;
        try {
            amount = add_budget_amount.getText().toString();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        try {
            String type;
            boolean allaccount;
            //se vuota o non maggiore di zero l'importo sia messo a zero
            if (amount.equals("") || !(Double.valueOf(amount) > 0)) {
                amount = "0";
            }
            // Text that is not a number, such as "abc", never reaches here: Double.valueOf throws
            // and the outer catch records it and shows this same message.
            if (amount.equals("0")) {
                HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_add_budget_amount"));
                return;
            }
            try {
                type = GetBudgetType();
                allaccount = isBudgetForAllAccount();
                // An all-account budget is stored with category id 0 instead of -1.
                if (allaccount) CategoryID = 0;
                // The ID picks add versus edit; a budget loaded for editing carries its stored ID.
                if (currentbudget.ID == 0) {
                    AddNewBudget(amount, type, allaccount);
                } else {
                    EditCurrentBudget(amount, type, allaccount);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
                HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_add_budget_amount"));
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private boolean isBudgetForAllAccount() {
        return CategoryID == -1;
    }

    /**
     * Changes the loaded budget in place, keeping its ID and AccountId, then stores it.
     */
    private void EditCurrentBudget(String amount, String type, boolean allaccount) {
        currentbudget.Type = type;
        currentbudget.Limit = Double.valueOf(amount);
        currentbudget.CategoryId = CategoryID;
        // The currency always comes from the selected account, not from the currency field on
        // screen.
        currentbudget.Currency = MainActivity.SelectedAccount.Currency;
        currentbudget.BudgetForAllAcc = allaccount;
        Budget.EditBudget(currentbudget);
        // Asks the main screen to switch its view pager to page 3 before this activity closes.
        HelperFunctions.sendNotification(BudgetManagement.this, "SetViewPagerCurrentItem", new String[][]{{"ID", "3"}});
        finish();
        // Set after finish(), which only requests closing, so this and the broadcast still run.
        BudgetFragment.BudgetsNeedsRefresh = true;
        sendBudgetEditedNotification();
    }

    private void AddNewBudget(String amount, String type, boolean allaccount) {
        // A fresh object, so no field of the static budget from an earlier edit leaks into the new
        // one.
        currentbudget = new Budget();
        currentbudget.CategoryId = CategoryID;
        currentbudget.Type = type;
        currentbudget.Limit = Double.valueOf(amount);
        currentbudget.Currency = MainActivity.SelectedAccount.Currency;
        // Only new budgets take the selected account's ID; edits leave AccountId as stored.
        currentbudget.AccountId = MainActivity.SelectedAccount.ID;
        currentbudget.BudgetForAllAcc = allaccount;
        Budget.AddBudget(currentbudget);
        HelperFunctions.sendNotification(BudgetManagement.this, "SetViewPagerCurrentItem", new String[][]{{"ID", "3"}});
        finish();
        BudgetFragment.BudgetsNeedsRefresh = true;
        sendBudgetAddedNotification();
    }

    /**
     * Maps the checked radio button to a one-letter period code.
     */
    private String GetBudgetType() {
        String type;
        switch (rd.getCheckedRadioButtonId()) {
            case R.id.toggle_daily:
                type = "D";
                break;
            case R.id.toggle_yearly:
                type = "Y";
                break;
            case R.id.toggle_lifetime:
                type = "L";
                break;
            // With nothing checked, or the monthly button checked, the period is "M".
            default:
                type = "M";
                break;
        }
        return type;
    }

    /**
     * Refills the form from the static budget, which restores an amount typed before the user left
     * to pick a category.
     */
    private void LoadViews() {
        // A zero limit leaves the field empty so the hint shows; a limit of 150.0 would appear as
        // "150.0".
        if (currentbudget.Limit > 0) {
            add_budget_amount.setText((currentbudget.Limit).toString());
        }
        add_budget_category_name.setText(currentbudget.CategoryName);
        add_budget_category_name.setOnFocusChangeListener(this);
        add_budget_amount.setOnFocusChangeListener(this);
        // When editing, the stored category replaces CategoryID; for a new budget the value
        // already set, such as from the category picker, is kept.
        if(currentbudget.ID != 0)
            CategoryID = currentbudget.CategoryId;

        LoadBudgetTypeBasedOnSelected();
    }

    private void LoadBudgetTypeBasedOnSelected() {
        // A new budget checks no button here, so the layout's default selection shows.
        if (currentbudget.ID != 0) {
            switch (currentbudget.Type) {
                case "D":
                    toggle_daily.setChecked(true);
                    break;
                case "M":
                    toggle_monthly.setChecked(true);
                    break;
                case "L":
                    toggle_lifetime.setChecked(true);
                    break;
                case "Y":
                {
                    toggle_yearly.setChecked(true);
                    break;
                }
            }
        }
    }

    /**
     * Tapping the category field leaves this screen to pick a category rather than letting the
     * user type.
     */
    private void SetOnClicks() {
        add_budget_category_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page 1 of the main view pager is where the category list is shown.
                HelperFunctions.sendNotification(BudgetManagement.this, "SetViewPagerCurrentItem", new String[][]{{"ID", "1"}});
                // Keeps the typed amount in the static budget so it comes back when this screen
                // reopens.
                SaveCurrentData();
                finish();
                // Tells the category list the pick is for a budget.
                CategoryFragment.categoryCaller = CategoryCaller.Budget;

            }
        });
    }

    /**
     * An empty field leaves Limit as it was; text that is not a number throws, is recorded and
     * also leaves it unchanged.
     */
    private void SaveCurrentData() {
        try {
            String amount = add_budget_amount.getText().toString();
            if (!amount.equals(""))
                currentbudget.Limit = Double.valueOf(amount);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    ///Menu////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment, menu);
        // Delete only shows for a stored budget.
        menu.findItem(R.id.menu_payment_delete).setVisible(IsEditing());
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives this icon its own state, so the white tint does not change the
                // same drawable used elsewhere.
                drawable.mutate();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ResetData();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange: start");
        // Only on losing focus; a failure to hide the keyboard is just logged.
        if (!hasFocus) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                Log.d(TAG, "onFocusChange: KeyboardHidded");
            } catch (Exception e) {
                Log.d(TAG, "onFocusChange: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_payment_accept:
                AcceptBudgetButton();
                return true;
            case R.id.menu_payment_delete:
                // The delete item is hidden for new budgets, but this check still stops a delete
                // when nothing is stored.
                if (!IsEditing())
                    return true;
                try {
                    // Only the positive button deletes; the negative one just closes the dialog.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    RemoveBudget();
                                    //Yes button clicked
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(AppLanguages.Read("msg_sure_delete")).setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                            .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            // The toolbar's up arrow closes this screen without saving.
            case android.R.id.home:
                finish();
                ResetData();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True for a budget that has been stored, read from the static currentbudget.
     */
    private boolean IsEditing() {
        return currentbudget.ID != 0;
    }

    /**
     * Deletes, flags the budget list for refresh, closes and broadcasts "BudgetRemoved", in that
     * order.
     */
    private void RemoveBudget() {
        Budget.DeleteBudget(currentbudget);
        BudgetFragment.BudgetsNeedsRefresh = true;
        ResetData();
        finish();
        sendBudgetRemovedNotification();
    }

    private void ResetData() {
    }

    /**
     * Shows the up arrow and picks the edit or new title from the budget's ID.
     */
    private void SetActionBarTittle() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (IsEditing()) {
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_edit_budget"));
        } else {
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_new_budget"));
        }
    }

    /**
     * Looks up every view by id once; the other methods assume these fields are set.
     */
    private void FindViews() {
        add_budget_category_name = findViewById(R.id.add_budget_category_name);
        add_budget_amount = findViewById(R.id.add_budget_amount);
        add_budget_currency = findViewById(R.id.add_budget_currency);
        rd = findViewById(R.id.wb_rd_grp);
        toggle_daily = findViewById(R.id.toggle_daily);
        toggle_monthly = findViewById(R.id.toggle_monthly);
        toggle_yearly = findViewById(R.id.toggle_yearly);
        toggle_lifetime = findViewById(R.id.toggle_lifetime);
    }

}
