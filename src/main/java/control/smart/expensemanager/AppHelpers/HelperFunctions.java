/*
 * Grab-bag of UI and platform helpers: a progress dialog, a delayed banner ad, conversions between
 * dates, strings and amounts, tinted category icons loaded from assets, app-local broadcasts, PNG
 * images under an external storage folder, locale-based launcher alias switching, and timed in-app
 * review requests. Most methods are static and stand alone. They share AppSettings values
 * (language, country, ads flag, last review date) and the application context from MyApp. The
 * instance methods LoadData and PrepareLauncher read AppSettings.Language and Country, so settings
 * must be loaded before the launcher alias is chosen. Failures are mostly recorded to Crashlytics
 * or swallowed rather than thrown.
 */
package control.smart.expensemanager.AppHelpers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused", "BooleanMethodIsAlwaysInverted"})
public class HelperFunctions {

    // The default pattern used when no format, or a null format, is given to the date conversions.
    private static final String defaultdateformat = "dd.MM.yyyy";
    // Holds the last ReviewInfo returned by a successful review-flow request in Review.
    public static ReviewInfo reviewInfo;

    public static ProgressDialog createProgressDialog(Context mContext) {
        ProgressDialog dialog = new ProgressDialog(mContext);
        try {
            // show() runs the dialog's own onCreate, which builds its default layout, and the
            // custom content view set afterwards replaces it. A BadTokenException (a window that
            // is no longer valid) is ignored, so a dialog is still configured and returned.
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {
        }
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.progress_dialog);
        return dialog;
    }

    // Does nothing when the "AdsIsDisabled" setting is true. Otherwise it builds the banner five
    // seconds later on the calling thread's Looper, so it must be called from a thread that has
    // one, such as the UI thread. The surrounding try only covers the scheduling, not the delayed
    // work.
    public static void ShowAds(final String AD_UNIT_ID, final Activity context) {
        try {
            if (AppSettings.GetBooleanSetting("AdsIsDisabled"))
                return;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final AdView adView = new AdView(context);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(AD_UNIT_ID);
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("83483A2810634B3C90F00C440DA83A1B")
                            .build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // The banner is attached only after it loads, and it replaces whatever
                            // rl_ads already held, so repeated calls leave a single banner.
                            RelativeLayout rl_ads = context.findViewById(R.id.rl_ads);
                            rl_ads.removeAllViews();
                            rl_ads.addView(adView);
                        }
                    });
                }
            }, 5000);
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    public static String DateToString(Date date) {
        return DateToString(date, defaultdateformat);
    }

    public static Date StringToDate(String datestring) {
        return StringToDate(datestring, defaultdateformat);
    }

    // Null dateFormat falls back to dd.MM.yyyy. Locale.ENGLISH keeps month names and digits
    // independent of the device language.
    public static String DateToString(Date date, String dateFormat) {
        if (dateFormat == null)
            dateFormat = defaultdateformat;
        return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);
    }

    // Returns null when the text cannot be parsed with the pattern instead of throwing.
    public static Date StringToDate(String datestring, String dateFormat) {
        Date result = null;
        if (dateFormat == null)
            dateFormat = defaultdateformat;
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        try {
            result = sdf.parse(datestring);
        } catch (ParseException ignored) {
        }
        return result;
    }

    public static Calendar toCalendar(final Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // The icon name "lbl_uncategorized.png" is remapped to "uncategorized.png", and a null colour
    // defaults to "#3673ff". Returns null if the asset cannot be opened or decoded.
    public static Drawable GetDrawableByIconPath(String iconpath, String color) {
        if (iconpath.equals("lbl_uncategorized.png"))
            iconpath = "uncategorized.png";
        if (color == null)
            color = "#3673ff";
        Drawable drawable = null;
        try (InputStream ims = MyApp.getContext().getAssets().open("caticons/" + iconpath)) {
            drawable = Drawable.createFromStream(ims, null);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same source. Color.parseColor throws
            // IllegalArgumentException for text it cannot read.
            drawable.mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    public static Drawable ChangeDrawableColor(Context context, Drawable drawable, int resourcecolor) {
        if (drawable != null) {
            try {
                drawable.mutate().setColorFilter(
                        context.getResources().getColor(resourcecolor),
                        PorterDuff.Mode.SRC_ATOP);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return drawable;
    }

    // Sends an app-local broadcast with the action "custom-event-name". Receivers must register
    // for that same action and read the "action" extra.
    public static void sendNotification(Context context, String action) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNotification(Context context, String action, String[][] extradata) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        intent.putExtra("action", action);
        // Each row is a key/value pair: extra[0] is the extra's name and extra[1] its value. Rows
        // shorter than two elements throw.
        for (String[] extra : extradata) {
            intent.putExtra(extra[0], extra[1]);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Writes the bitmap as "<filename>.png" in "Expense Manager/ExpenseImages" on external
    // storage, replacing any existing file, and returns that file name. The name is returned even
    // when writing fails, since that failure is only recorded. PNG is lossless, so the quality
    // value 90 is ignored.
    public static String SaveBitmapToSD(String filename, Bitmap finalBitmap) {
        HelperFunctions.CreateExpenseImageDirectoryIfNotExists();
        String imageurl = filename + ".png";
        File myDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/ExpenseImages");
        File file = new File(myDir, imageurl);
        if (file.exists())
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        return imageurl;
    }

    public static void CreateExpenseImageDirectoryIfNotExists() {
        File myDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager");
        // mkdir creates a single level, so the parent folder is made before ExpenseImages.
        if (!myDir.exists())
            myDir.mkdir();
        myDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/ExpenseImages");
        if (!myDir.exists())
            myDir.mkdir();
    }

    // Deletes "<filename>.png" from the same folder SaveBitmapToSD writes to. A missing file is
    // not an error.
    public static void RemoveExpenseImageFromSD(String filename) {
        String imageurl = filename + ".png";
        File myDir = new File(Environment.getExternalStorageDirectory()
                .getAbsoluteFile() + "/Expense Manager/ExpenseImages");
        File file = new File(myDir, imageurl);
        if (file.exists())
            //noinspection ResultOfMethodCallIgnored
            file.delete();
    }

    // Returns 0 for null or unparsable text. "12.5" gives 12.5, but "12,5" fails Double.valueOf
    // and gives 0.
    public static double StringToAmount(String amount) {
        double result = 0;
        try {
            result = Double.valueOf(amount);
        } catch (Exception ignored) {
        }
        return result;
    }

    // Each tap opens a new picker set to today, not to the date already shown in the field. The
    // chosen date goes to the caller's listener.
    public static void SetDatePickerListener(final Activity activity, final EditText egt_calendar,
                                             final DatePickerDialog.OnDateSetListener listener) {
        egt_calendar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(
                        activity,
                        listener,
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
    }

    // Expects the zero-based month that DatePickerDialog reports, so (year, 0, 5) formats as that
    // year's "-01-05". The time of day is not in the output.
    public static String DatePickerDateToString(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        Date date = cal.getTime();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
    }

    public String ReadFileFromAsset(Context context, String filepath) throws IOException {
        InputStream is = context.getAssets().open(filepath);
        String result = convertStreamToString(is);
        is.close();
        return result;
    }

    // Reads one byte at a time until end of stream. toString decodes the bytes with the platform's
    // default charset.
    String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            baos.write(i);
            i = is.read();
        }
        return baos.toString();
    }

    public static void ShowMessage(Activity activity, String msg){
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        Log.d("ShowMessage", msg);
    }

    // Enables the launcher alias that matches the current language or country and disables every
    // other listed alias. DONT_KILL_APP keeps the running process alive while the components
    // change. A failure on one alias is recorded, and the loop goes on to the next.
    public void PrepareLauncher() {
        Context mContext = MyApp.getContext();
        String defaultactivity = "AliasActivitydefault";
        String[] aliases = new String[]{
                defaultactivity,
                "AliasActivityaz",
                "AliasActivityru",
                "AliasActivitytr",
                "AliasActivityzh",
                "AliasActivityde"};
        String smartalias = GetSmartAlias(defaultactivity);
        for (String alias : aliases) {
            if (alias.equals(smartalias)) {
                try {
                    mContext.getPackageManager().setComponentEnabledSetting(new ComponentName(
                                    MyApp.getContext().getPackageName(),
                                    MyApp.getContext().getPackageName() + "." + smartalias),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            } else {
                try {
                    MyApp.getContext().getPackageManager()
                            .setComponentEnabledSetting(new ComponentName(MyApp.getContext().getPackageName(),
                                            MyApp.getContext().getPackageName() + "." + alias),
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                    PackageManager.DONT_KILL_APP);
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        }
    }

    // Order matters. Language or country az, tr and ru are checked before the GB-country test, so
    // language "ru" with country "gb" gets the ru alias. GB countries come before zh and de, so
    // language "de" with country "gb" gets the default alias.
    private String GetSmartAlias(String defaultalias) {
        String smartalias;
        if (AppSettings.Language.equals("az") || AppSettings.Country.equals("az"))
            smartalias = "AliasActivityaz";
        else if (AppSettings.Language.equals("tr") || AppSettings.Country.equals("tr"))
            smartalias = "AliasActivitytr";
        else if (AppSettings.Language.equals("ru") || AppSettings.Country.equals("ru"))
            smartalias = "AliasActivityru";
        else if (GBBasedCountries())
            smartalias = defaultalias;
        else if (AppSettings.Language.equals("zh") || AppSettings.Country.equals("cn"))
            smartalias = "AliasActivityzh";
        else if (AppSettings.Language.equals("de") || AppSettings.Country.equals("de"))
            smartalias = "AliasActivityde";
        else
            smartalias = defaultalias;
        return smartalias;
    }

    private boolean GBBasedCountries() {
        return AppSettings.Country.equals("gb")
                || AppSettings.Country.equals("gg")
                || AppSettings.Country.equals("im")
                || AppSettings.Country.equals("je");
    }

    // Settings are read before languages.
    public void LoadData() {
        LoadSettings();
        LoadLanguages();
    }

    // Asks for an in-app review when more than 30 whole days have passed since the last request.
    // With no stored date, the APK file's modification time is used. For example, 31 days of
    // milliseconds divided by 86,400,000 gives 31, which qualifies, while exactly 30 does not.
    public static void Review(final Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo("control.smart.expensemanager", 0);
            File apkinfo = new File(ai.sourceDir);
            long lupdatetime = apkinfo.lastModified();
            Date lastupdate = new Date(lupdatetime);
            Date lastreview = AppSettings.GetDateSetting("LastReview", lastupdate);
            long diff = new Date().getTime() - lastreview.getTime();
            long diffindays = diff / (24 * 60 * 60 * 1000);
            if (diffindays > 30) {
                MainActivity.LogFirebaseEventSimple("InAppReview");
                final ReviewManager manager = ReviewManagerFactory.create(activity);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            reviewInfo = task.getResult();
                            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                            flow.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
                            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                }
                            });
                        }
                    }
                });
                request.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
                // Stored as soon as the request is started, without waiting for its outcome, so
                // the next attempt waits another 30 days whether or not the review flow appeared.
                AppSettings.SetDateSetting("LastReview", new Date());
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void LoadLanguages() {
        AppLanguages.ReadLanguages(MyApp.getContext());
    }

    private void LoadSettings() {
        AppSettings.ReadSettings();
    }

    // True only when no account is selected in MainActivity.
    public static boolean AccountIsNotFound() {
        if (MainActivity.SelectedAccount == null) {
            return true;
        }
        return false;
    }

    // Makes text fit inside a single-quoted SQL literal: each ' is doubled, so "O'Brien" becomes
    // "O''Brien", and line breaks are removed.
    public static String GetDBSttring(String text) {
        return text.replace("'", "''")
                .replace("\r\n", "")
                .replace("\n", "");
    }

}
