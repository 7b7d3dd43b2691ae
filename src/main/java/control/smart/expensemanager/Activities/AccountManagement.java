/*
 * A form for creating, editing or deleting an expense account, working on the static
 * `currentAccount` that other screens can share. The account counts as being edited when its `ID`
 * is anything but -1; that choice sets the title and whether the delete item shows. Icons come
 * from the "caticons" asset folder and fill a spinner, and each selection writes the icon's file
 * name into `IconPath`. The currency is picked from a popup menu. Saving or deleting calls the
 * matching `ExpenseAccount` method, sends an action notification that `AccountList` listens for,
 * replaces `currentAccount` with a new object and closes the screen.
 */
package control.smart.expensemanager.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.IconAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AccountManagement extends CustomAppConcatActivity implements AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

    /**
     * Read by `InitializeParameters` to prefill the form and written back by `GetInputData` and
     * `onItemSelected`. It is replaced by a new object after a save, a delete or an up navigation,
     * so those values do not carry over to the next opening.
     */
    public static ExpenseAccount currentAccount = new ExpenseAccount();

    FloatingActionButton fab;
    /**
     * Holds one entry per asset file, in listing order, so a spinner position is also an index
     * into this list. Both `onItemSelected` and `InitializeParameters` rely on that.
     */
    ArrayList<IconAdapter.IconItem> items = new ArrayList<>();
    Spinner sp_icons = null;
    EditText add_account_newname;
    EditText add_account_currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            Drawable drawable = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(drawable);
        }catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // `FindViews` must come first, since every later step dereferences the views it assigns.
        FindViews();
        InitializeParameters();
        SetOnClicks();
        SetLanguageLabels();
    }

    private void InitializeParameters() {
        // Must run before the `IconPath` lookup below, because it is what fills `items`.
        PopulateIconsSpinner();
        add_account_newname.setHint(AppLanguages.Read("hint_acc_name"));

        if(currentAccount.Name != null)
            add_account_newname.setText(currentAccount.Name);

        if(currentAccount.Currency != null)
            add_account_currency.setText(currentAccount.Currency);

        // With an empty `IconPath` no selection is made and the spinner stays at its default
        // position. For example, with keys a.png and b.png and `IconPath` b.png, the loop selects
        // position 1. There is no break, so the last matching key wins.
        if (!currentAccount.IconPath.equals("")) {
            for (int i = 0; i < items.size(); i++) {
                if (currentAccount.IconPath.equals(items.get(i).key)) {
                    sp_icons.setSelection(i);
                }
            }
        }
    }
    private void SetLanguageLabels() {
        if(!IsEditing())
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_new_account"));
        else
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_edit_account"));
    }

    private void ResetData() {
        currentAccount = new ExpenseAccount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manageaccount, menu);
        // The delete item is shown only in edit mode; a new account has nothing stored to remove.
        menu.findItem(R.id.menu_account_delete).setVisible(IsEditing());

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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // `finish()` only schedules the activity's destruction, so `ResetData` still runs
                // right after it.
                finish();
                ResetData();
                return true;
            case R.id.menu_account_delete:
                try {
                    // One listener serves both buttons. Only the positive button deletes; the
                    // negative button, or dismissing the dialog, leaves the account untouched.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    DeleteAccount();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountManagement.this);
                    builder.setMessage(AppLanguages.Read("msg_sure_delete"))
                            .setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                            .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();

                }
                catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the stored account, clears the shared state and closes. "AccountRemoved" then
     * reaches `AccountList`'s receiver, which reloads its list.
     */
    private void DeleteAccount() {
        ExpenseAccount.RemoveAccount(currentAccount);
        ResetData();
        finish();
        HelperFunctions.sendNotification(this, "AccountRemoved");
    }

    /**
     * An `ID` of -1 marks an account that has not been stored yet.
     */
    private boolean IsEditing() {
        return currentAccount.ID != -1 ? true : false;
    }

    /**
     * Returns the file names directly under the "caticons" asset folder, or null when listing
     * throws `IOException`.
     */
    private String[] listAssetFiles() {
        try {
            return getAssets().list("caticons");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if(!b) {
            try {
                // hide the soft keyboard when the field loses focus
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
    /**
     * For each asset file, the method decodes the image, tints it dark blue and labels it through
     * `AppLanguages` with "lbl_" plus the name without ".png", so x.png looks up "lbl_x". If
     * decoding fails, `d` stays null and the entry is still added, just without an image.
     */
    private void PopulateIconsSpinner() {
        sp_icons.setOnItemSelectedListener(this);
        String[] icons = listAssetFiles();
        for (String f : icons) {
            Drawable d = null;
            try (InputStream icon = getAssets().open("caticons/" + f)) {
                d = Drawable.createFromStream(icon, null);
            }catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            if(d != null) {
                d.mutate();
                d.setColorFilter(getResources().getColor(R.color.colorFlatBlueDark), PorterDuff.Mode.SRC_ATOP);
            }

            IconAdapter.IconItem i = new IconAdapter.IconItem();
            i.d = d;
            i.key = f;
            i.Name = AppLanguages.Read("lbl_" + f.replace(".png", ""));
            items.add(i);
        }
        // The adapter gets the same `items` list, keeping spinner positions and list indices
        // equal.
        IconAdapter adapter = new IconAdapter(getApplicationContext(), items);
        sp_icons.setAdapter(adapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private void SetOnClicks() {
        // Tapping the currency field opens a popup built from `menu_currencies`, and the chosen
        // item's title replaces the field text.
        add_account_currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowCurrencyPopupMenu();
            }
        });

        add_account_newname.setOnFocusChangeListener(this);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Accept();
            }
        });
    }

    private void ShowCurrencyPopupMenu() {
        PopupMenu popup = new PopupMenu(this, add_account_currency);
        popup.getMenuInflater().inflate(R.menu.menu_currencies, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                add_account_currency.setText(item.getTitle());
                return false;
            }
        });
        popup.show();
    }

    private void Accept() {
        // `GetInputData` overwrites the name and currency before validation. If validation fails,
        // `currentAccount` keeps the typed values and the screen stays open.
        GetInputData();

        if(!AccountIsValid(currentAccount)) {
            return;
        }

        // The notification strings match the actions `AccountList`'s receiver reloads on, and each
        // branch also logs an analytics event carrying the account name.
        if(IsEditing()) {
            ExpenseAccount.EditAccount(currentAccount);
            HelperFunctions.sendNotification(this, "AccountEdited");

            Bundle bundle = new Bundle();
            bundle.putString("AccountName", currentAccount.Name);
            MainActivity.LogFirebaseEvent("EditAccount", bundle);
        }
        else {
            ExpenseAccount.CreateAccount(currentAccount);
            HelperFunctions.sendNotification(this, "AccountAdded");

            Bundle bundle = new Bundle();
            bundle.putString("AccountName", currentAccount.Name);
            MainActivity.LogFirebaseEvent("AddAccount", bundle);
        }

        // The reset happens before `finish`, so the next opening of this screen does not find the
        // account just saved.
        ResetData();
        HelperFunctions.Review(this);
        finish();
    }

    private boolean AccountIsValid(ExpenseAccount account) {
        // A name of only whitespace is rejected: "  " trims to "", so a message is shown and false
        // is returned. The currency is not checked and may be empty.
        if (account.Name == null || account.Name.trim().equals("")) {
            HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_add_account_name"));
            return false;
        }
        return true;
    }

    private void GetInputData() {
        // Values are stored exactly as typed, without trimming, so " Cash " keeps its spaces.
        currentAccount.Name = add_account_newname.getText().toString();
        currentAccount.Currency = add_account_currency.getText().toString();
    }

    private void FindViews() {
        fab = findViewById(R.id.fab_account_accept);
        sp_icons = findViewById(R.id.sp_choose_icon);

        add_account_newname = findViewById(R.id.add_account_newname);
        add_account_currency = findViewById(R.id.add_account_currency);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // A spinner also reports its initial and programmatic selections, so `IconPath` follows
        // whatever position the spinner shows, not only what the user taps.
        currentAccount.IconPath = items.get(i).key;
    }
}
