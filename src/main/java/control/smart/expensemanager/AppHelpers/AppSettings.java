package control.smart.expensemanager.AppHelpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.others.DBHelper;
import control.smart.expensemanager.others.MyApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static settings facade. Every value is kept as text in the SETTINGS table (NAME, VALUE,
 * ACCOUNT_ID), one row per name and account. Global settings use account 0; per-account settings
 * carry the account id, so ExpenseAccount.RemoveAccount deletes them with the account. Each call
 * opens its own DBHelper connection through MyApp.getContext() and closes it before returning.
 * A read that fails (no context yet, no table) gives the default; a failed write is recorded.
 */
public class AppSettings {

    /**
     * Language codes the app has translations and launcher aliases for.
     */
    private static final List<String> SupportedLanguages = Arrays.asList("az", "en", "ru", "tr", "zh", "de");

    /**
     * Display names in the order of SupportedLanguages, as the titles of menu_languages show them.
     */
    private static final List<String> LanguageDisplayNames = Arrays.asList("Azərbaycanca", "English", "Русский", "Türkçe", "中文", "Deutsch");

    /**
     * Global rows are stored with this account id.
     */
    private static final int GlobalAccountID = 0;

    /**
     * Dates are stored as local time text, for example "2024-03-05 14:07:09.123". Older or hand
     * written values without milliseconds or without a time still parse.
     */
    private static final String DateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String[] DateReadFormats = new String[]{DateFormat, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    // Defaults until ReadSettings runs, so these are never null.
    public static String Language = GetDefaultLanguage();
    public static String Country = GetDeviceCountry();
    public static String DisplayLanguage = GetDisplayLanguage(Language);

    /**
     * Loads Language (the saved one, else the device language when supported, else "en"), its
     * display name, and the device country.
     */
    public static void ReadSettings() {
        String language = GetStringSetting("Language", null);
        if (language == null || !SupportedLanguages.contains(language))
            language = GetDefaultLanguage();
        Language = language;
        DisplayLanguage = GetDisplayLanguage(language);
        Country = GetDeviceCountry();
    }

    /**
     * Applies and saves a language code at once. A code the app does not support becomes "en".
     */
    public static void SetLanguage(String language) {
        if (language == null || !SupportedLanguages.contains(language))
            language = "en";
        Language = language;
        DisplayLanguage = GetDisplayLanguage(language);
        SetValue("Language", GlobalAccountID, language);
    }

    private static String GetDefaultLanguage() {
        String deviceLanguage = Locale.getDefault().getLanguage();
        if (SupportedLanguages.contains(deviceLanguage))
            return deviceLanguage;
        return "en";
    }

    private static String GetDisplayLanguage(String language) {
        int index = SupportedLanguages.indexOf(language);
        if (index < 0)
            index = SupportedLanguages.indexOf("en");
        return LanguageDisplayNames.get(index);
    }

    /**
     * Lowercase ISO country: the mobile network's country when there is one (as RegisterActivity
     * reads it), else the device locale's country. "" when neither gives one.
     */
    private static String GetDeviceCountry() {
        String country = "";
        try {
            Context context = MyApp.getContext();
            if (context != null) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null && manager.getNetworkCountryIso() != null)
                    country = manager.getNetworkCountryIso();
            }
        } catch (Exception ignored) {
            country = "";
        }
        if (country.equals(""))
            country = Locale.getDefault().getCountry();
        return country == null ? "" : country.toLowerCase(Locale.ENGLISH);
    }

    //region Global settings

    public static boolean GetBooleanSetting(String name) {
        return GetBooleanSetting(name, false);
    }

    public static boolean GetBooleanSetting(String name, boolean defaultValue) {
        return ToBoolean(GetValue(name, GlobalAccountID), defaultValue);
    }

    public static void SetBooleanSetting(String name, boolean value) {
        SetValue(name, GlobalAccountID, Boolean.toString(value));
    }

    public static int GetIntSetting(String name, int defaultValue) {
        return ToInt(GetValue(name, GlobalAccountID), defaultValue);
    }

    public static void SetIntSetting(String name, int value) {
        SetValue(name, GlobalAccountID, Integer.toString(value));
    }

    /**
     * Never null: a date that was never saved (or could not be read) is the current time.
     */
    public static Date GetDateSetting(String name) {
        Date date = GetDateSetting(name, null);
        return date == null ? new Date() : date;
    }

    public static Date GetDateSetting(String name, Date defaultValue) {
        String value = GetValue(name, GlobalAccountID);
        if (value == null)
            return defaultValue;
        for (String format : DateReadFormats) {
            try {
                return new SimpleDateFormat(format, Locale.ENGLISH).parse(value);
            } catch (ParseException ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * A null date removes the saved value, so the next read gives the default.
     */
    public static void SetDateSetting(String name, Date value) {
        SetValue(name, GlobalAccountID, value == null ? null : new SimpleDateFormat(DateFormat, Locale.ENGLISH).format(value));
    }

    public static String GetStringSetting(String name, String defaultValue) {
        String value = GetValue(name, GlobalAccountID);
        return value == null ? defaultValue : value;
    }

    /**
     * A null value removes the saved one.
     */
    public static void SetStringSetting(String name, String value) {
        SetValue(name, GlobalAccountID, value);
    }

    public static int GetSelectedAccountID() {
        return GetIntSetting("SelectedAccountID", -1);
    }

    public static void SetSelectedAccountID(int accountId) {
        SetIntSetting("SelectedAccountID", accountId);
    }

    public static boolean GetIsCustomDate() {
        return GetBooleanSetting("IsCustomDate", false);
    }

    public static void SetIsCustomDate(boolean isCustomDate) {
        SetBooleanSetting("IsCustomDate", isCustomDate);
    }

    /**
     * The pattern lock is on while a password is stored.
     */
    public static boolean IsAppLocked() {
        return !GetPassword().equals("");
    }

    /**
     * The stored pattern string as SetPassword got it, or "" when there is none.
     */
    public static String GetPassword() {
        return GetStringSetting("Password", "");
    }

    /**
     * Null (or "") removes the password and so unlocks the app.
     */
    public static void SetPassword(String password) {
        SetStringSetting("Password", password == null || password.equals("") ? null : password);
    }

    /**
     * The "Sync with Google Drive" switch of SettingsActivity (its key keeps the "Sycn" spelling).
     */
    public static boolean IsGoogleDriveSynced() {
        return GetBooleanSetting("SycnWithGoogleDrive", false);
    }

    //endregion

    //region Per-account settings

    /**
     * Index of the checked daily/monthly/yearly radio button on the home page. Monthly (1) until one
     * is picked, as MainActivity.balanceType starts as Monthly.
     */
    public static int GetHomeRGSelectedIndex(int accountId) {
        return ToInt(GetValue("HomeRGSelectedIndex", accountId), 1);
    }

    public static void SetHomeRGSelectedIndex(int accountId, int index) {
        SetValue("HomeRGSelectedIndex", accountId, Integer.toString(index));
    }

    public static int GetIntSettingByAccount(String name, int defaultValue) {
        return ToInt(GetValue(name, GetSelectedAccountIDForSettings()), defaultValue);
    }

    public static boolean GetBooleanSettingByAccount(String name, boolean defaultValue) {
        return ToBoolean(GetValue(name, GetSelectedAccountIDForSettings()), defaultValue);
    }

    public static void SetSettingsByAccount(String name, boolean value) {
        SetValue(name, GetSelectedAccountIDForSettings(), Boolean.toString(value));
    }

    public static void SetSettingsByAccount(String name, int value) {
        SetValue(name, GetSelectedAccountIDForSettings(), Integer.toString(value));
    }

    /**
     * The account of MainActivity.SelectedAccount; without one the global rows are used.
     */
    private static int GetSelectedAccountIDForSettings() {
        return MainActivity.SelectedAccount != null ? MainActivity.SelectedAccount.ID : GlobalAccountID;
    }

    //endregion

    //region Storage

    private static boolean ToBoolean(String value, boolean defaultValue) {
        if (value == null)
            return defaultValue;
        return Boolean.parseBoolean(value);
    }

    private static int ToInt(String value, int defaultValue) {
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * The saved text, or null when there is none or it cannot be read.
     */
    private static synchronized String GetValue(String name, int accountId) {
        Context context = MyApp.getContext();
        if (context == null || name == null)
            return null;
        try {
            SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery("select VALUE from SETTINGS where NAME=? and ACCOUNT_ID=? order by ID desc limit 1",
                        new String[]{name, Integer.toString(accountId)});
                try {
                    if (cursor.moveToFirst())
                        return cursor.getString(0);
                    return null;
                } finally {
                    cursor.close();
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Replaces the row of this name and account; a null value only removes it.
     */
    private static synchronized void SetValue(String name, int accountId, String value) {
        Context context = MyApp.getContext();
        if (context == null || name == null)
            return;
        try {
            SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
            try {
                db.beginTransaction();
                try {
                    db.execSQL("delete from SETTINGS where NAME=? and ACCOUNT_ID=?", new Object[]{name, accountId});
                    if (value != null)
                        db.execSQL("insert into SETTINGS (NAME, VALUE, ACCOUNT_ID) values (?, ?, ?)", new Object[]{name, value, accountId});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //endregion
}
