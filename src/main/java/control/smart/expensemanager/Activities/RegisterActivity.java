/*
 * First-run setup screen that seeds a new user's data, and sends returning users on to
 * SplashActivity. onCreate checks whether any expense account exists. If none does, the language
 * and currency pickers and the register button stay in use and an app invitation is processed in
 * place. Otherwise those controls are hidden, the invitation is checked, and the activity forwards
 * to SplashActivity. The language and currency choices steer each other through the text of
 * txt_language and txt_currency. Register then reads txt_currency on a background thread to create
 * the default account and seed categories, templates and budgets before opening MainActivity.
 */
package control.smart.expensemanager.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppFriendInviter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Budget;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class RegisterActivity extends CustomAppConcatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag, used only when the first-run invitation lookup finds no deep link.
     */
    private static final String TAG = "RegisterActivity";
    Button btn_register;
    /**
     * Holds a two-letter language code; ChangeLanguage reads it to set the app language and
     * relabel the register button.
     */
    TextView txt_language;
    /**
     * Its text is the currency code stored on the default account, templates and budgets, and it
     * also picks the per-currency asset files.
     */
    TextView txt_currency;
    ImageView img_arrow;

    /**
     * Built in both onCreate branches with enableAutoManage, so the client's connection follows
     * this activity's lifecycle and failures are reported to onConnectionFailed.
     */
    GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        btn_register = findViewById(R.id.btn_register);
        txt_language = findViewById(R.id.txt_language);
        txt_currency = findViewById(R.id.txt_currency);
        img_arrow = findViewById(R.id.img_arrow);

        try {
            // An existing account means setup has already been done, so the returning-user branch
            // is taken.
            boolean existaccounts = ExpenseAccount.ExistsAnyAccount();
            if (existaccounts == false) {
                InitializeFriendInvite();
            } else {
                // Setup controls are hidden because this screen only waits for the invitation
                // result and then leaves.
                btn_register.setVisibility(View.GONE);
                txt_language.setVisibility(View.GONE);
                txt_currency.setVisibility(View.GONE);
                img_arrow.setVisibility(View.GONE);

                googleApiClient = new GoogleApiClient.Builder(RegisterActivity.this)
                        .enableAutoManage(RegisterActivity.this, RegisterActivity.this)
                        .addApi(AppInvite.API).build();

                AppInvite.AppInviteApi.getInvitation(googleApiClient, RegisterActivity.this, false)
                        .setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult appInviteInvitationResult) {
                                // Both outcomes open SplashActivity and finish; on success the
                                // invitation intent is also handed to AppFriendInviter, with this
                                // activity as its context.
                                if (appInviteInvitationResult.getStatus().isSuccess()) {
                                    Intent intent = new Intent(RegisterActivity.this, SplashActivity.class);
                                    startActivity(intent);
                                    finish();

                                    AppFriendInviter friendInviter = new AppFriendInviter(RegisterActivity.this, appInviteInvitationResult.getInvitationIntent());
                                    friendInviter.ProcessFriendInvite();
                                } else {
                                    Intent intent = new Intent(RegisterActivity.this, SplashActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // A failure in the account check or invite setup is recorded and does not stop the
            // listeners below from being attached.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button stops a second tap from starting another registration while
                // the first is running; Register is also synchronized, so concurrent calls cannot
                // interleave.
                btn_register.setVisibility(View.GONE);
                final ProgressDialog loading = HelperFunctions.createProgressDialog(RegisterActivity.this);
                // Register reads assets and writes the database, so it runs off the UI thread;
                // dismissing the dialog has to be posted back with runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        Register();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (loading != null) {
                                        loading.dismiss();
                                    }
                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        // Order matters: the language must be resolved first, because the default currency is
        // chosen from txt_language.
        SetDeviceLanguage();
        SetDefaultCurrencyBasedOnLanguage();
        txt_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowLanguagePopupMenu();
            }
        });
        txt_currency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowCurrencyPopupMenu();
            }
        });
    }

    /**
     * First-run path: a found invitation is processed without leaving the screen, and a missing
     * one is only logged.
     */
    private void InitializeFriendInvite() {
        googleApiClient = new GoogleApiClient.Builder(RegisterActivity.this)
                .enableAutoManage(RegisterActivity.this, RegisterActivity.this)
                .addApi(AppInvite.API).build();

        AppInvite.AppInviteApi.getInvitation(googleApiClient, RegisterActivity.this, false)
                .setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(@NonNull AppInviteInvitationResult appInviteInvitationResult) {
                        if (appInviteInvitationResult.getStatus().isSuccess()) {
                            AppFriendInviter friendInviter = new AppFriendInviter(RegisterActivity.this, appInviteInvitationResult.getInvitationIntent());
                            friendInviter.ProcessFriendInvite();
                        } else {
                            Log.d(TAG, "Oops, looks like there was no deep link found!");
                        }
                    }
                });
    }

    /**
     * The default account is created before an account id is read back, and that id is passed to
     * each seeding step; on first run the account just created is the only one.
     */
    private synchronized void Register() {
        HelperFunctions helperFunctions = new HelperFunctions();
        helperFunctions.LoadData();
        helperFunctions.PrepareLauncher();
        CreateDefaultAccount();
        int lastAccID = ExpenseAccount.GetFirstAccountID();
        PopulateCategories(lastAccID);
        PopulateDefaultTemplates(lastAccID);
        PopulateDefaultBudgets(lastAccID);

        Intent mIntent = new Intent(RegisterActivity.this, MainActivity.class);
        startActivity(mIntent);
        finish();
    }

    private void PopulateDefaultBudgets(int lastAccID) {
        String input = "";
        try {
            // The asset name comes from the lowercased currency, for example "EUR" gives
            // "defaultbudgets_eur"; if that file is missing, the generic "defaultbudgets" is used,
            // and if both are missing no budgets are added.
            String assetFile = "defaultbudgets_" + txt_currency.getText().toString().toLowerCase();
            input = new HelperFunctions().ReadFileFromAsset(getApplicationContext(), assetFile);
        } catch (IOException ex) {
            try {
                input = new HelperFunctions().ReadFileFromAsset(getApplicationContext(), "defaultbudgets");
            } catch (IOException ex2) {
                return;
            }
        }

        // Each CRLF-separated line is "categoryId;limit" and becomes a monthly ("M") budget; a
        // line that fails to parse or insert is logged and skipped.
        for (String item : input.split("\r\n")) {
            try {
                Budget bg = new Budget();
                String[] parts = item.split(";");
                bg.CategoryId = Integer.valueOf(parts[0]);
                bg.Limit = Double.valueOf(parts[1]);
                bg.Type = "M";
                bg.Currency = txt_currency.getText().toString();
                bg.AccountId = lastAccID;
                Budget.AddBudget(bg);

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private void PopulateDefaultTemplates(int lastAccID) {
        String input = "";
        try {
            // Same lookup as for budgets: "defaulttemplates_" plus the lowercased currency, then
            // the generic "defaulttemplates", and nothing if neither can be read.
            String assetFile = "defaulttemplates_" + txt_currency.getText().toString().toLowerCase();
            input = new HelperFunctions().ReadFileFromAsset(getApplicationContext(), assetFile);
        } catch (IOException ex) {
            try {
                input = new HelperFunctions().ReadFileFromAsset(getApplicationContext(), "defaulttemplates");
            } catch (IOException ex2) {
                return;
            }
        }

        // Each line is "categoryId;amount;flag"; only a flag of exactly "P" makes the template an
        // income (AddTemplate's IsPositive). A line with fewer than three fields throws and is
        // skipped.
        for (String item : input.split("\r\n")) {
            try {
                String[] parts = item.split(";");
                String _categoryId = parts[0];
                String _amount = parts[1];
                boolean _isPositive = parts[2].equals("P") ? true : false;

                Template.AddTemplate(_categoryId, txt_currency.getText().toString(), _amount, "", _isPositive, "", lastAccID);

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                FirebaseCrashlytics.getInstance().recordException(new Exception("Cannot insert line=" + ""));
            }
        }
    }

    /**
     * The checks are independent ifs; for en, tr and zh the currency text from the layout is kept,
     * while for example "de" sets "EUR".
     */
    private void SetDefaultCurrencyBasedOnLanguage() {
        String language = txt_language.getText().toString();
        if (language.equals("az")) {
            txt_currency.setText("AZN");
        }
        if (language.equals("de")) {
            txt_currency.setText("EUR");
        }
        if (language.equals("ru")) {
            txt_currency.setText("RUB");
        }
    }

    /**
     * Reads AppSettings.Language, so it must run after SetLanguage; any unlisted code keeps the
     * "Accept" label.
     */
    private void ChangeButtonLanguage() {
        String nextlabel = "Accept";

        switch (AppSettings.Language) {
            case "az":
                nextlabel = "Təsdiqlə";
                break;
            case "en":
                nextlabel = "Accept";
                break;
            case "ru":
                nextlabel = "Принять";
                break;
            case "tr":
                nextlabel = "Kabul et";
                break;
            case "de":
                nextlabel = "Akzeptieren";
                break;
            case "zh":
                nextlabel = "接受";
                break;
        }
        btn_register.setText(nextlabel);
    }

    /**
     * The network country code (as a language: "cn" is read as "zh") is checked before the locale
     * language, so a SIM network country listed here overrides the device locale; if neither
     * matches, the layout's language text is kept.
     */
    private void SetDeviceLanguage() {
        String deviceLanguage = GetLanguageByCountryCode(GetCountryCode());
        String language = Locale.getDefault().getLanguage();
        String[] languages = new String[]{"az", "en", "ru", "tr", "zh", "de"};
        if (Arrays.asList(languages).contains(deviceLanguage)) {
            txt_language.setText(GetLanguageByCountryCode(deviceLanguage));
        } else {
            if (Arrays.asList(languages).contains(language)) {
                txt_language.setText(language);
            }
        }

        // Runs even when neither check matched, so whatever language the layout holds is still
        // applied to settings and the button.
        ChangeLanguage();
    }

    private String GetLanguageByCountryCode(String countryCode) {
        // Replaces substrings, so for two-letter codes only "cn" changes; an empty code stays
        // empty and matches no supported language.
        return countryCode.replace("cn", "zh");
    }


    /**
     * The network country ISO code is lowercased; if it cannot be read, the empty string is
     * returned and the locale language is used instead.
     */
    public String GetCountryCode() {
        String countryCode = "";
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = manager.getNetworkCountryIso().toLowerCase();
        } catch (Exception ex) {
            countryCode = "";
        }
        return countryCode;
    }

    /**
     * Connection failures are ignored; the invitation callbacks handle unsuccessful results on
     * their own.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void ShowCurrencyPopupMenu() {
        // The currency menu is anchored to the register button, not to txt_currency.
        PopupMenu popupMenu = new PopupMenu(this, btn_register);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_currencies, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item title itself is used as the currency code, so menu titles must be codes
                // such as "AZN" for the asset lookup and language matching to work.
                String title = item.getTitle().toString();
                txt_currency.setText(title);
                SetLanguageBasedOnCurrency(title);
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Only AZN, TRY, RUB and CNY switch the language; any other currency leaves the current
     * language as it is.
     */
    private void SetLanguageBasedOnCurrency(String currency) {
        if (currency.equals("AZN")) {
            txt_language.setText("az");
            ChangeLanguage();
        }
        if (currency.equals("TRY")) {
            txt_language.setText("tr");
            ChangeLanguage();
        }
        if (currency.equals("RUB")) {
            txt_language.setText("ru");
            ChangeLanguage();
        }
        if (currency.equals("CNY")) {
            txt_language.setText("zh");
            ChangeLanguage();
        }
        //There is no Deutch currency
    }

    private void ShowLanguagePopupMenu() {
        PopupMenu popupMenu = new PopupMenu(this, txt_language);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_languages, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Each menu id sets one language code; ChangeLanguage runs afterwards in every
                // case, so even an unmatched id reapplies the current text.
                if (id == R.id.lng_az) {
                    txt_language.setText("az");
                }
                if (id == R.id.lng_en) {
                    txt_language.setText("en");
                }
                if (id == R.id.lng_ru) {
                    txt_language.setText("ru");
                }
                if (id == R.id.lng_tr) {
                    txt_language.setText("tr");
                }
                if (id == R.id.lng_zh) {
                    txt_language.setText("zh");
                }
                if (id == R.id.lng_de) {
                    txt_language.setText("de");
                }
                ChangeLanguage();
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Stores the language from txt_language first, then relabels the button, which reads the
     * stored value.
     */
    private void ChangeLanguage() {
        AppSettings.SetLanguage(txt_language.getText().toString());
        ChangeButtonLanguage();
    }

    private void CreateDefaultAccount() {
        ExpenseAccount defaultAccount = new ExpenseAccount();
        defaultAccount.Currency = txt_currency.getText().toString();
        // Name and description are looked up through AppLanguages string keys rather than fixed
        // text.
        defaultAccount.Name = AppLanguages.Read("lbl_dflt_acc_name");
        defaultAccount.Description = AppLanguages.Read("lbl_dflt_acc_description");
        defaultAccount.IconPath = "personal.png";
        ExpenseAccount.CreateAccount(defaultAccount);
    }

    /**
     * Categories come from one asset that is the same for every currency; if it cannot be read,
     * the empty input yields a single empty line, which fails on parts[1] and is logged.
     */
    private void PopulateCategories(int lastAccID) {
        String input = "";
        try {

            input = new HelperFunctions().ReadFileFromAsset(getApplicationContext(), "defaultcategories");
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            input = "";
        }

        for (String item : input.split("\r\n")) {
            String commandString = "";
            try {
                // Each line is "id;parentId;nameKey;iconPath;type", and nameKey is looked up in
                // AppLanguages.Languages for the stored name.
                String[] parts = item.split(";");
                String guid = UUID.randomUUID().toString();

                // Category id "0" always gets this fixed guid, while every other category gets a
                // random UUID.
                if (parts[0].equals("0")) {
                    guid = "96d97b1e-216d-46c0-b96a-00000000000";
                }
                // The tree row links the id, its parent and the account; the CATEGORY_INFO row
                // below shares the same guid.
                commandString = "insert into CATEGORY_TREE (ID, PARENT_ID,guid,account_id) values (" + parts[0] + "," + parts[1] + ",'" + guid + "','" + lastAccID + "')";
                DataBaseFunctions.ExecuteCommand(commandString);

                commandString = "insert into CATEGORY_INFO (ID, NAME, DESCRIPTION, ICON_PATH,TYPE,guid) values ("
                        + parts[0] + ", '"
                        + AppLanguages.Languages.get(parts[2]) + "',"
                        + "'','"
                        + parts[3] + "','" + parts[4] + "','" + guid + "'" + ")";
                DataBaseFunctions.ExecuteCommand(commandString);

            } catch (Exception ex)

            {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // commandString holds the last statement built, so the log shows which insert
                // failed, or an empty string if the line failed before any statement was built.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Cannot insert line=" + commandString));
            }
        }
    }
}
