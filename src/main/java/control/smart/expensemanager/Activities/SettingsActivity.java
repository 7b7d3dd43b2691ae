/*
 * Shows the settings screen: a language picker, switches for auto backup, full-screen mode, Google
 * Drive sync and an app lock pattern, and an accept button. onCreate looks up the views, fills in
 * the translated labels, loads the saved values into the switches, and only then attaches the
 * listeners. Switch changes are written through AppSettings right away. A language picked from the
 * popup is only held in newlanguage and is saved when the accept button is pressed.
 */
package control.smart.expensemanager.Activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

public class SettingsActivity extends CustomAppConcatActivity {

    TextView txt_language;
    TextView txt_header_language;
    SwitchCompat swch_settings_fullscreenmode;
    SwitchCompat swch_settings_autobackup;
    SwitchCompat swch_settings_syncwithgdrive;
    SwitchCompat swch_password;
    FloatingActionButton fab;
    TextView txt_settings_password;
    TextView txt_settings_autobackup;
    TextView txt_settings_fullscreen;
    TextView txt_settings_syncwithgdrive;
    /**
     * Language code picked from the popup but not yet saved. It starts as the current
     * AppSettings.Language and is compared with that value when the accept button is pressed.
     */
    String newlanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A failure while loading or applying the app bar background is recorded in Crashlytics
        // and the screen still opens with the default bar.
        try
        {
            Drawable background = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(background);
        }
        catch(Exception exc)
        {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
        // FindViews must run first, because every later step uses the view fields it sets.
        // SetInitiralParameters runs before SetOnClick, so setting the saved switch states does
        // not fire the listeners. Otherwise a saved lock would reopen SetupLockActivity and every
        // setting would be written back on each launch.
        FindViews();
        SetLanguageLabels();
        SetInitiralParameters();
        SetOnClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaving SetupLockActivity without a confirmed pattern saves none, so the lock switch is
        // set back to the stored state on return.
        swch_password.setChecked(AppSettings.IsAppLocked());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Only the toolbar up arrow is handled here: it closes the screen without saving a pending
       // language choice. Other items go to the superclass.
       switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    private void SetOnClick() {
        // One listener is shared by the language value and its header, so tapping either opens the
        // same popup.
        View.OnClickListener langlistener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowLanguagePopupMenu();
            }
        };
        txt_language.setOnClickListener(langlistener);
        txt_header_language.setOnClickListener(langlistener);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The language is only reapplied when the choice differs from the current one. For
                // example, if "en" is saved and "de" was picked, the language is saved, the
                // language table is reread, PrepareLauncher runs and a "LanguageChanged"
                // notification is sent. If "en" was picked again, the screen just closes.
                if(!AppSettings.Language.equals(newlanguage))
                {
                    AppSettings.SetLanguage(newlanguage);
                    AppLanguages.ReadLanguages(SettingsActivity.this);
                    new HelperFunctions().PrepareLauncher();
                    HelperFunctions.sendNotification(SettingsActivity.this,"LanguageChanged");

                }
                finish();
            }
        });

        swch_settings_autobackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Each switch writes its own key on every change. The keys must match the ones
                    // read in SetInitiralParameters, including the spelling "SycnWithGoogleDrive".
                    AppSettings.SetBooleanSetting("AutoBackup",b);
            }
        });
        swch_settings_fullscreenmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.SetBooleanSetting("FullScreenMode",b);
            }
        });
        swch_settings_syncwithgdrive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.SetBooleanSetting("SycnWithGoogleDrive",b);
            }
        });
        swch_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the lock on does not save anything here: SetupLockActivity stores the
                // pattern only after it has been drawn twice and both drawings match. Turning it
                // off clears the stored password with null.
                if(b)
                {
                    startActivity(new Intent(SettingsActivity.this, SetupLockActivity.class));
                }
                else
                {
                    AppSettings.SetPassword(null);
                }

            }
        });
    }

    private void SetInitiralParameters() {
        txt_language.setText(AppSettings.DisplayLanguage);
        newlanguage=AppSettings.Language;

        // The lock switch reflects AppSettings.IsAppLocked. The defaults apply when a key was
        // never saved: auto backup and full screen start on, and Drive sync starts off.
        swch_password.setChecked(AppSettings.IsAppLocked());
        swch_settings_autobackup.setChecked(AppSettings.GetBooleanSetting("AutoBackup",true));
        swch_settings_fullscreenmode.setChecked(AppSettings.GetBooleanSetting("FullScreenMode",true));
        swch_settings_syncwithgdrive.setChecked(AppSettings.GetBooleanSetting("SycnWithGoogleDrive",false));
    }

    private void SetLanguageLabels() {
        // Reads each label from AppLanguages by key. It runs at startup and again after each popup
        // pick.
        txt_header_language.setText(AppLanguages.Read("lbl_language"));
        txt_settings_password.setText(AppLanguages.Read("password"));
        txt_settings_autobackup.setText(AppLanguages.Read("autobackup"));
        txt_settings_fullscreen.setText(AppLanguages.Read("fullscreenmode"));
        txt_settings_syncwithgdrive.setText(AppLanguages.Read("syncwithgoogledrive"));
        getSupportActionBar().setTitle(AppLanguages.Read("action_settings"));
    }

    /**
     * Always returns true, and onCreate ignores the result. The casts assume activity_settings has
     * views of these types under these ids.
     */
    private boolean FindViews() {
         fab =  findViewById(R.id.fab_settings_accept);
         txt_language= findViewById(R.id.txt_setting_language);
         txt_header_language= findViewById(R.id.txt_header_language);
         txt_settings_password= findViewById(R.id.txt_settings_password);
         txt_settings_autobackup= findViewById(R.id.txt_settings_autobackup);
         txt_settings_fullscreen= findViewById(R.id.txt_settings_fullscreen);
         txt_settings_syncwithgdrive= findViewById(R.id.txt_settings_syncwithgdrive);
         swch_password= findViewById(R.id.swch_password);
         swch_settings_autobackup= findViewById(R.id.swch_settings_autobackup);
         swch_settings_fullscreenmode= findViewById(R.id.swch_settings_fullscreenmode);
        swch_settings_syncwithgdrive= findViewById(R.id.swch_settings_syncwithgdrive);
        return true;
    }

    private void ShowLanguagePopupMenu() {
        // The popup is anchored to the language value view and filled from R.menu.menu_languages.
        PopupMenu popup = new PopupMenu(SettingsActivity.this, txt_language);
        popup.getMenuInflater().inflate(R.menu.menu_languages,popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id=item.getItemId();
                // Maps each menu id to a language code. An id with no match leaves newlanguage
                // unchanged, but the shown text still changes to that item's title.
                if(id==R.id.lng_az) newlanguage="az";
                if(id==R.id.lng_en) newlanguage="en";
                if(id==R.id.lng_ru) newlanguage="ru";
                if(id==R.id.lng_tr) newlanguage="tr";
                if(id==R.id.lng_zh) newlanguage="zh";
                if(id==R.id.lng_de) newlanguage="de";
                txt_language.setText(item.getTitle());
                SetLanguageLabels();
                // Returns false, so the click is reported as not consumed.
                return false;
            }
        });
        popup.show();
    }

}
