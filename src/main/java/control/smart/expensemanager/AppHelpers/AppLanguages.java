package control.smart.expensemanager.AppHelpers;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.others.MyApp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Static translation table for AppSettings.Language. Texts come from the assets
 * "languages/<code>.txt": UTF-8, one "key=value" per line, split at the first '='. Keys missing
 * from the current language take the English text of "languages/en.txt".
 */
public class AppLanguages {

    /**
     * Key to text in the current language. Replaced as a whole by ReadLanguages.
     */
    public static volatile HashMap<String, String> Languages = new HashMap<>();

    /**
     * (Re)loads Languages for AppSettings.Language. A missing or unreadable file only leaves its
     * keys out.
     */
    public static void ReadLanguages(Context context) {
        if (context == null)
            return;
        HashMap<String, String> languages = new HashMap<>();
        ReadLanguageFile(context, "en", languages);
        String language = AppSettings.Language;
        if (language != null && !language.equals("en"))
            ReadLanguageFile(context, language, languages);
        Languages = languages;
    }

    /**
     * Never null: the text of the key, or the key itself when no text is known. Loads the
     * languages through MyApp.getContext() the first time, for code that runs without an
     * Activity (the alarm receiver, the widget).
     */
    public static String Read(String key) {
        if (key == null)
            return "";
        HashMap<String, String> languages = Languages;
        if (languages.isEmpty()) {
            ReadLanguages(MyApp.getContext());
            languages = Languages;
        }
        String value = languages.get(key);
        return value == null ? key : value;
    }

    private static void ReadLanguageFile(Context context, String language, HashMap<String, String> languages) {
        InputStream is = null;
        try {
            is = context.getAssets().open("languages/" + language + ".txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                // A byte order mark at the start of the file is not part of the first key.
                if (first && line.startsWith("\uFEFF"))
                    line = line.substring(1);
                first = false;
                int index = line.indexOf('=');
                if (index <= 0)
                    continue;
                String key = line.substring(0, index).trim();
                if (key.equals(""))
                    continue;
                languages.put(key, line.substring(index + 1));
            }
        } catch (FileNotFoundException ignored) {
            // no translations for this language
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
