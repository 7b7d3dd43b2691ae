/*
 * Settings screen for the buy list, with one switch that stores the ShowBuyListPrice flag.
 * onCreate sets the toolbar, finds the views, applies the translated label, attaches the listeners
 * and then loads the stored value. Each switch change is saved at once and announced with
 * BuyListSettingsChanged, the action BuyListActivity's receiver answers by redrawing.
 */
package control.smart.expensemanager.Activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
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

public class BuyListSettingsActivity extends CustomAppConcatActivity {
    TextView txt_show_price;
    SwitchCompat swch_show_price;
    FloatingActionButton fab_settings_accept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_list_settings);
        SetToolbar();
        PrepareActivity();
    }

    private void PrepareActivity() {
        FindViews();
        SetLanguage();
        SetViewEvents();
        // LoadUIData runs after the listener is attached. A stored true therefore flips the switch
        // and fires the listener, which writes the same value back and sends the notification
        // again; a stored false changes nothing and calls nothing.
        LoadUIData();
    }

    private void LoadUIData() {
        swch_show_price.setChecked(AppSettings.GetBooleanSetting("ShowBuyListPrice",false));
    }

    private void SetLanguage() {
        txt_show_price.setText(AppLanguages.Read("showprice"));

    }

    private void SetViewEvents() {
        swch_show_price.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                AppSettings.SetBooleanSetting("ShowBuyListPrice",isChecked);
                HelperFunctions.sendNotification(BuyListSettingsActivity.this,"BuyListSettingsChanged");
            }
        });

        // The switch listener has already saved the setting, so accepting only closes the screen;
        // leaving with back keeps the change too.
        fab_settings_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void FindViews() {
        fab_settings_accept=findViewById(R.id.fab_settings_accept);
        swch_show_price=findViewById(R.id.swch_buylist_settings_show_price);
        txt_show_price=findViewById(R.id.txt_buylist_settings_show_price);
    }

    private void SetToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is left empty, so the screen shows only its label text.
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try{
            Drawable background=getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(background);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
