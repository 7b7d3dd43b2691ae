/*
 * Lets the user create or edit a template (amount, narrative, hashtags, category and income or
 * expense sign) held in the static currentTemplate, which outlives any one instance of the screen.
 * onCreate fills the fields from that template, and its ID decides the mode: 0 means a new
 * template, anything else means editing. Choosing a category saves the typed values into the
 * static template and closes the screen. A local broadcast whose action contains "HashTagSelected"
 * fills the tags field. Accept and delete save or remove the template, set TemplateFragment's
 * refresh flag, broadcast the result, reset the static template and finish.
 */
package control.smart.expensemanager.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.Enums.CategoryCaller;
import control.smart.expensemanager.Fragments.CategoryFragment;
import control.smart.expensemanager.Fragments.TemplateFragment;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

public class TemplateManagement extends CustomAppConcatActivity implements View.OnFocusChangeListener {
    /**
     * Static so typed values survive finish() and re-creation; IsEditing() treats ID 0 as a new
     * template.
     */
    public static Template currentTemplate = new Template();
    /**
     * Static like currentTemplate, so the switch keeps its position between openings; true means
     * income and gives the green style, false the red one.
     */
    public static boolean IsPositive = false;
    EditText add_pymnt_amount, add_pymnt_narrative;
    EditText add_pymnt_currency;
    EditText add_pymnt_category_name;
    EditText add_payment_tags;
    ImageView img_payment_hashtag;
    TextView btn_income, btn_expense;
    private static final String TAG = "myLogs";

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only updates fields
     * while this screen exists.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getStringExtra("action");
            // The channel also carries TemplateAdded, TemplateEdited and TemplateRemoved from this
            // screen; any action other than a hashtag pick is only logged.
            if (action.contains("HashTagSelected")) {
                String hashTag = intent.getStringExtra("Hashtag");
                add_payment_tags.setText(hashTag);
            }
            Log.d("receiver", "HashTag Activity: " + action);
        }
    };


    /**
     * All three senders use the same "custom-event-name" action and differ only in the "action"
     * extra, which is what listeners use to tell them apart.
     */
    private void sendTemplateAddedNotification() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // You can also include some extra data.
        intent.putExtra("action", "TemplateAdded");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendTemplateEditedNotification() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        intent.putExtra("action", "TemplateEdited");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendTemplateRemovedNotification() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        intent.putExtra("action", "TemplateRemoved");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_management);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab_main_add_template);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    TemplateAcceptAction();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });

        // Valid only because setSupportActionBar ran just above; before that the action bar would
        // be null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {

            Drawable d = getResources().getDrawable(R.drawable.appbar);

            getSupportActionBar().setBackgroundDrawable(d);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // The title depends on whether the static template has a nonzero ID.
        if (!IsEditing()) {
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_new_template"));
        } else {
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_edit_template"));
        }
        //getting components
        add_pymnt_category_name = findViewById(R.id.add_pymnt_category_name);
        add_pymnt_category_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before leaving to pick a category, the typed amount, narrative and tags are
                // stored in the static template. When the screen is rebuilt in onCreate it refills
                // the fields from that template. The category caller is set so the picker knows to
                // report back to templates.
                HelperFunctions.sendNotification(TemplateManagement.this, "SetViewPagerCurrentItem", new String[][]{{"ID", "1"}});
                SaveCurrentData();
                finish();
                CategoryFragment.categoryCaller = CategoryCaller.Template;
            }
        });

        add_pymnt_category_name.setText(currentTemplate.CategoryName);
        add_pymnt_currency = findViewById(R.id.add_pymnt_currency);
        add_pymnt_amount = findViewById(R.id.add_pymnt_amount);
        add_pymnt_amount.setOnFocusChangeListener(this);
        add_pymnt_narrative = findViewById(R.id.add_pymnt_narrative);
        add_pymnt_narrative.setOnFocusChangeListener(this);
        add_payment_tags = findViewById(R.id.add_payment_tags);
        add_payment_tags.setOnFocusChangeListener(this);
        img_payment_hashtag = findViewById(R.id.img_payment_hashtag);

        img_payment_hashtag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the hashtag list which screen opened it.
                HashTagListActivity.Sender = HashTagListActivity.Sender.TemplateManagementAcitivity;
                startActivity(new Intent(TemplateManagement.this, HashTagListActivity.class));
            }
        });

        String amount = "";
        // An Amount of 0, such as SaveCurrentData stores for a blank field, shows an empty field
        // rather than "0.0".
        if (currentTemplate.Amount > 0)
            amount = currentTemplate.Amount.toString();
        add_pymnt_amount.setText(amount);
        add_pymnt_narrative.setText(currentTemplate.Narrative);
        add_payment_tags.setText(currentTemplate.HashTags);


        // Currency always comes from the selected account, not from the template, so accepting an
        // edit writes the account's currency over the template's.
        add_pymnt_currency.setText(MainActivity.SelectedAccount.Currency);
        btn_income = findViewById(R.id.rd_add_payment_income);
        btn_expense = findViewById(R.id.rd_add_payment_expense);

        SwitchCompat sh_expense_type = findViewById(R.id.add_payment_expensetype);
        sh_expense_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                IsPositive = b;
                ChangeStyleDependingExpenseType();
            }
        });

        // setChecked only fires the listener when the state changes, so the style is applied
        // explicitly on the next line to cover the unchanged case.
        sh_expense_type.setChecked(IsPositive);
        ChangeStyleDependingExpenseType();
        LoadLanguages();


        LocalBroadcastManager.getInstance(TemplateManagement.this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(TemplateManagement.this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Checks the amount text before saving. "" becomes "0" and is rejected, "-5" fails the > 0
     * test, becomes "0" and is rejected, and "abc" throws in Double.valueOf and is rejected in the
     * catch. "12.5" passes and is saved as the original text.
     */
    private void TemplateAcceptAction() {
        String amount = add_pymnt_amount.getText().toString();
        try {
            if (amount.equals("") || !(Double.valueOf(amount) > 0))
                amount = "0";
            if (amount.equals("0")) {
                HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_add_template_amount"));
                return;
            }

        } catch (Exception ignored) {
            HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_add_template_amount"));
            return;
        }
        // ID 0 means a new template: the fields are passed as strings to AddTemplate. Otherwise
        // the static template is updated in place and handed to EditTemplate.
        if (currentTemplate.ID == 0) {
            Template.AddTemplate(Integer.toString(currentTemplate.CategoryId), add_pymnt_currency.getText().toString(), amount, add_pymnt_narrative.getText().toString(), IsPositive, add_payment_tags.getText().toString(), MainActivity.SelectedAccount.ID);
            // Tells the template list to reload when it is next shown.
            TemplateFragment.TemplatesNeedsRefresh = true;
            sendTemplateAddedNotification();
        } else {

            currentTemplate.Amount = Double.valueOf(amount);
            currentTemplate.Currency = add_pymnt_currency.getText().toString();
            currentTemplate.IsPositive = IsPositive;
            currentTemplate.HashTags = add_payment_tags.getText().toString();
            currentTemplate.Narrative = add_pymnt_narrative.getText().toString();
            Template.EditTemplate(currentTemplate);
            TemplateFragment.TemplatesNeedsRefresh = true;
            sendTemplateEditedNotification();
        }
        // The static template is cleared before closing, so the next opening starts as a new
        // template with the "new" title and no delete item.
        ResetData();
        finish();
        HelperFunctions.sendNotification(this, "SetViewPagerCurrentItem", new String[][]{{"ID", "2"}});
    }

    private void LoadLanguages() {
        btn_income.setText(AppLanguages.Read("lbl_income_type"));
        btn_expense.setText(AppLanguages.Read("lbl_expense_type"));
        add_payment_tags.setHint(AppLanguages.Read("hint_hashtag"));
        add_pymnt_narrative.setHint(AppLanguages.Read("hint_narrative"));
        add_pymnt_category_name.setHint(AppLanguages.Read("hint_selectcategory"));
    }


    /**
     * Called for the amount, narrative and tags fields. When one of them loses focus the soft
     * keyboard is hidden, and any failure is only logged.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange: start");
        if (!hasFocus) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                Log.d(TAG, "onFocusChange: KeyboardHidded");
            } catch (Exception ex) {
                Log.d(TAG, "onFocusChange: " + ex.getMessage());
            }
        }


    }

    /**
     * A fresh Template replaces the shared one, so IsEditing() reports false afterwards.
     */
    private void ResetData() {
        currentTemplate = new Template();
    }

    /**
     * A blank amount becomes 0 here, so onCreate later shows an empty field. Non-numeric text,
     * such as a lone ".", is recorded and leaves the stored amount unchanged.
     */
    private void SaveCurrentData() {
        String amount = ((EditText) findViewById(R.id.add_pymnt_amount)).getText().toString();
        if (amount.equals("")) amount = "0";
        EditText narrative = findViewById(R.id.add_pymnt_narrative);
        try {
            currentTemplate.Amount = Double.valueOf(amount);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        currentTemplate.Narrative = narrative.getText().toString();
        currentTemplate.HashTags = add_payment_tags.getText().toString();

    }

    /**
     * Colours the category and amount fields from IsPositive: green for income, red for expense.
     * Runs both on start and on each change of the switch.
     */
    private void ChangeStyleDependingExpenseType() {
        EditText add_pymnt_category_name = findViewById(R.id.add_pymnt_category_name);
        EditText add_pymnt_amount = findViewById(R.id.add_pymnt_amount);
        if (IsPositive) {
            add_pymnt_category_name.setTextColor(getResources().getColor(R.color.colorFlatGreen));
            add_pymnt_amount.setTextColor(getResources().getColor(R.color.colorFlatGreen));
        } else {
            add_pymnt_category_name.setTextColor(getResources().getColor(R.color.colorFlatRed));
            add_pymnt_amount.setTextColor(getResources().getColor(R.color.colorFlatRed));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_template_management, menu);
        // Delete only makes sense for a template that already exists, so the item is hidden when
        // the ID is 0.
        menu.findItem(R.id.menu_template_delete).setVisible(IsEditing());
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives this icon its own state, so the white filter does not spread to
                // other uses of the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_template_delete: {

                // Deletion needs a confirmation dialog, and only the positive button deletes.
                if (IsEditing()) {
                    try {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        DeleteTemplateAction();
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
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
                return true;
            }


            // Leaving through the home button does not reset the static template, so reopening
            // shows the same values.
            case android.R.id.home:
                this.finish();
        }
        return true;
    }

    /**
     * The single test for edit mode, used by the title, the delete item and the delete guard.
     */
    private boolean IsEditing() {
        return currentTemplate.ID != 0;
    }

    /**
     * Mirrors the accept path: it sets the refresh flag, deletes, clears the static template,
     * closes and broadcasts TemplateRemoved.
     */
    private void DeleteTemplateAction() {
        TemplateFragment.TemplatesNeedsRefresh = true;
        Template.DeleteTemplate(currentTemplate);
        ResetData();
        finish();
        sendTemplateRemovedNotification();
    }
}
