/*
 * Shows a form for creating or editing one debt record that is passed in through the static
 * CurrentDebt field, which the caller must assign before starting the screen. onCreate fills the
 * form from CurrentDebt: a null Guid means a new debt, otherwise the stored values are shown. The
 * accept menu item and the floating button both copy the form back into the same object, save it
 * with Debt.SetDebt, broadcast "RefreshDebtList" and close. The delete item only appears when
 * editing and asks for confirmation first. The debt-type switch hides or shows the amount,
 * currency, pay icon and divider as one group.
 */
package control.smart.expensemanager.Activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Debt;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.util.Date;

public class DebtListManagementActivity extends CustomAppConcatActivity implements View.OnFocusChangeListener {
    /**
     * Shared with the caller and edited in place, so the caller's reference sees the form values
     * after accept. It must not be null: IsEditing and LoadUIData read its Guid straight away.
     */
    public static Debt CurrentDebt;
    ImageView add_debt_pay_icon;
    EditText add_debt_start_date, add_debt_end_date, add_debt_contact,
            add_debt_currency, add_debt_amount, add_debt_narrative;
    TextView txt_add_debt_type_money, txt_add_debt_type_good, txt_add_debt_expense_type_expense, txt_add_debt_expense_type_income;
    SwitchCompat add_debt_debttype, add_debt_expense_type;
    View add_debt_line_amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debt_list_management);
        SetToolbar();
        FindViews();
        SetLanguage();
        LoadUIData();
        SetViewEvents();
    }

    private void SetLanguage() {
        txt_add_debt_type_money.setText(AppLanguages.Read("lbl_money"));
        txt_add_debt_type_good.setText(AppLanguages.Read("good"));
        txt_add_debt_expense_type_expense.setText(AppLanguages.Read("my_debt"));
        txt_add_debt_expense_type_income.setText(AppLanguages.Read("their_debt"));
        add_debt_end_date.setHint(AppLanguages.Read("due_date"));
        add_debt_contact.setHint(AppLanguages.Read("contact"));
        add_debt_narrative.setHint(AppLanguages.Read("hint_narrative"));
    }

    @Override
    public void onFocusChange(View view, boolean hasfocus) {
        // The keyboard is hidden only when a field loses focus. Errors from the input service are
        // ignored so that a focus change never crashes the screen.
        if (!hasfocus)
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_managedebt, menu);
        MenuItem menu_debt_delete = menu.findItem(R.id.menu_debt_delete);
        // A debt with no Guid has never been saved, so there is nothing to delete and the item
        // stays hidden.
        menu_debt_delete.setVisible(IsEditing());

        for (int i = 0, max = menu.size(); i < max; i++) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                // mutate() gives this icon its own drawable state, so the white tint does not
                // spread to other users of the same resource.
                drawable.mutate();
                drawable.setColorFilter(this.getResources().getColor(R.color.colorFlatWhite), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    private boolean IsEditing() {
        return CurrentDebt.Guid != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_debt_accept:
                AcceptDebt();
                return true;
            case R.id.menu_debt_delete:
                DeleteDebt();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Deletes only after the user confirms. Any failure while building the dialog is reported to
     * Crashlytics and the screen stays open.
     */
    private void DeleteDebt() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Order matters: delete, then broadcast so the list screen reloads,
                            // then finish. Choosing No does nothing except close the dialog.
                            Debt.DeleteDebt(CurrentDebt);
                            HelperFunctions.sendNotification(DebtListManagementActivity.this, "RefreshDebtList");
                            DebtListManagementActivity.this.finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AppLanguages.Read("msg_sure_delete")).setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                    .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void LoadUIData() {
        // For a new debt only the currency (taken from the selected account) and today's start
        // date are filled in. Every other field keeps its layout default.
        if (CurrentDebt.Guid == null) {
            add_debt_currency.setText(MainActivity.SelectedAccount.Currency);
            add_debt_start_date.setText(HelperFunctions.DateToString(new Date(), "yyyy-MM-dd"));
        } else {
            add_debt_start_date.setText(HelperFunctions.DateToString(CurrentDebt.Create_Date, "yyyy-MM-dd"));
            add_debt_end_date.setText(HelperFunctions.DateToString(CurrentDebt.Due_Date, "yyyy-MM-dd"));
            add_debt_amount.setText(String.valueOf(CurrentDebt.Amount));
            add_debt_contact.setText(CurrentDebt.Contact);
            add_debt_currency.setText(CurrentDebt.Currency);
            add_debt_narrative.setText(CurrentDebt.Narrative);
            // Type 1 maps to a checked type switch and hides the amount group. For example, Type 1
            // gives setChecked(true) and SetAmountVisiblity(false), and Type 0 shows the group.
            add_debt_debttype.setChecked(CurrentDebt.Type == 1);
            add_debt_expense_type.setChecked(CurrentDebt.MyDebt == 1);
            SetAmountVisiblity(CurrentDebt.Type != 1);

        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden amount row takes no space. GetDataFromUI still
     * reads these fields while they are hidden.
     */
    private void SetAmountVisiblity(boolean visiblity) {
        if (visiblity) {
            add_debt_amount.setVisibility(View.VISIBLE);
            add_debt_currency.setVisibility(View.VISIBLE);
            add_debt_pay_icon.setVisibility(View.VISIBLE);
            add_debt_line_amount.setVisibility(View.VISIBLE);
        } else {
            add_debt_amount.setVisibility(View.GONE);
            add_debt_currency.setVisibility(View.GONE);
            add_debt_pay_icon.setVisibility(View.GONE);
            add_debt_line_amount.setVisibility(View.GONE);
        }
    }

    private void SetViewEvents() {
        // Only these three free-text fields hide the keyboard on focus loss. The date fields open
        // pickers instead.
        add_debt_narrative.setOnFocusChangeListener(this);
        add_debt_contact.setOnFocusChangeListener(this);
        add_debt_amount.setOnFocusChangeListener(this);
        // The floating button runs the same save path as the accept menu item.
        FloatingActionButton fab_accept_debt_type = findViewById(R.id.fab_accept_new_debt);
        fab_accept_debt_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AcceptDebt();
            }
        });

        //region DatePicker
        HelperFunctions.SetDatePickerListener(this, add_debt_start_date, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                add_debt_start_date.setText(HelperFunctions.DatePickerDateToString(i, i1, i2));
            }
        });

        HelperFunctions.SetDatePickerListener(this, add_debt_end_date, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                add_debt_end_date.setText(HelperFunctions.DatePickerDateToString(i, i1, i2));
            }
        });
        //endregion

        add_debt_debttype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A checked switch hides the amount group, which is the same rule LoadUIData
                // applies through Type != 1.
                SetAmountVisiblity(!b);
            }
        });
    }

    private void FindViews() {
        //region view initialize
        txt_add_debt_type_money = findViewById(R.id.txt_add_debt_type_money);
        txt_add_debt_type_good = findViewById(R.id.txt_add_debt_type_good);
        txt_add_debt_expense_type_expense = findViewById(R.id.txt_add_debt_expense_type_expense);
        txt_add_debt_expense_type_income = findViewById(R.id.txt_add_debt_expense_type_income);
        add_debt_start_date = findViewById(R.id.add_debt_start_date);
        add_debt_end_date = findViewById(R.id.add_debt_end_date);
        add_debt_contact = findViewById(R.id.add_debt_contact);
        add_debt_currency = findViewById(R.id.add_debt_currency);
        add_debt_amount = findViewById(R.id.add_debt_amount);
        add_debt_narrative = findViewById(R.id.add_debt_narrative);
        add_debt_debttype = findViewById(R.id.add_debt_debttype);
        add_debt_expense_type = findViewById(R.id.add_debt_expense_type);
        add_debt_pay_icon = findViewById(R.id.add_debt_pay_icon);
        add_debt_line_amount = findViewById(R.id.add_debt_line_amount);
        //endregion

    }


    /**
     * If reading or saving throws, the exception is recorded and the activity stays open with the
     * user's input intact.
     */
    private void AcceptDebt() {
        try {
            GetDataFromUI();
            boolean dataisvalid = UIDataIsValid();
            if (dataisvalid) {
                Debt.SetDebt(CurrentDebt);
                HelperFunctions.sendNotification(this, "RefreshDebtList");
                DebtListManagementActivity.this.finish();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Overwrites every editable field of CurrentDebt, including the account id taken from the
     * currently selected account. Switches become 1 when checked and 0 otherwise.
     */
    private void GetDataFromUI() {
        CurrentDebt.Account_Id = MainActivity.SelectedAccount.ID;
        CurrentDebt.Create_Date = HelperFunctions.StringToDate(add_debt_start_date.getText().toString(), "yyyy-MM-dd");
        CurrentDebt.Due_Date = HelperFunctions.StringToDate(add_debt_end_date.getText().toString(), "yyyy-MM-dd");
        CurrentDebt.Narrative = add_debt_narrative.getText().toString();
        CurrentDebt.Contact = add_debt_contact.getText().toString();
        CurrentDebt.Amount = HelperFunctions.StringToAmount(add_debt_amount.getText().toString());
        CurrentDebt.Currency = add_debt_currency.getText().toString();
        CurrentDebt.Type = add_debt_debttype.isChecked() ? 1 : 0;
        CurrentDebt.MyDebt = add_debt_expense_type.isChecked() ? 1 : 0;

    }

    private boolean UIDataIsValid() {
        // A goods debt (Type 1) has no amount.
        if (CurrentDebt.Contact.trim().equals("") || CurrentDebt.Create_Date == null
                || (CurrentDebt.Type == 0 && CurrentDebt.Amount <= 0)) {
            HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_add_debt_required"));
            return false;
        }
        return true;
    }

    /**
     * Clears the title and enables the up arrow. If the app bar background cannot be loaded, the
     * error is recorded and the default background is kept.
     */
    private void SetToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable d;
        try {
            d = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(d);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
