/*
 * Shows a shopping list with two tabs, active and completed, chosen by the radio group. The user
 * can add items, share the active ones, reset the current tab or open the list settings. onCreate
 * finds the views, wires the listeners and draws the list through RefreshAllBuyList. Almost every
 * later change goes through that same method: radio clicks, the reset dialog, and the local
 * broadcast receiver that reacts to completion, deletion, price and settings messages. Adding an
 * item redraws only the active list. The total under the list sums the item amounts and is visible
 * only when the ShowBuyListPrice setting is on.
 */
package control.smart.expensemanager.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.BuyListActiveAdapter;
import control.smart.expensemanager.Adapters.BuyListCompletedAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.BuyList;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class BuyListActivity extends CustomAppConcatActivity implements View.OnFocusChangeListener {
    private static final String TAG = "BuyListActivity";

    //region ViewParameters
    ImageView img_buylist_add;
    EditText edt_buylist_narrative;

    ListView lst_buylist_active;
    ListView lst_buylist_completed;

    RadioButton rb_active;
    RadioButton rb_completed;
    RadioGroup rg_buylist;

    TextView txt_buy_list_total;
    View viewtotal;
    //endregion

    //region Variables
    boolean showcompleted = false;
    //endregion

    public String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buylist, menu);

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();

            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the white tint does not spread
                // to other places that load the same resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorFlatWhite), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int optionid = item.getItemId();

        // Each handled item returns true so menu processing stops; anything else, including the up
        // arrow enabled in SetToolbar, goes to the superclass.
        switch (optionid){
            case R.id.menu_buylist_share:
                ShareBuyList();
                return true;
            case R.id.menu_buylist_reset:
                ResetBuyList();
                return true;

            case R.id.menu_buylist_settings:
                Intent BuyListSettingsintent = new Intent(BuyListActivity.this, BuyListSettingsActivity.class);
                startActivity(BuyListSettingsintent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a plain-text list of the active items and starts whichever app handles ACTION_SEND
     * with it. For two items with narratives milk and eggs, the lines are: the translated list
     * label with ( 2 ), a dashed line, MILK, EGGS, and another dashed line.
     */
    private void ShareBuyList() {
        try {
            ArrayList<BuyList> buylists = BuyList.GetAllActiveBuyList();
            StringBuilder shareContent = new StringBuilder();
            shareContent.append(AppLanguages.Read("lbl_buy_list")+" ( "+buylists.size()+" )");
            shareContent.append("\n");
            shareContent.append("----------------------------");
            shareContent.append("\n");

            for(int i=0;i<buylists.size();i++){
                BuyList b=buylists.get(i);
                shareContent.append(b.Narrative.toUpperCase());
                shareContent.append("\n");
            }

            shareContent.append("----------------------------");
            shareContent.append("\n");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent.toString());

            startActivity(sendIntent);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Asks for confirmation before clearing; only the positive button calls ResetBuyListAction, so
     * pressing no leaves the data untouched.
     */
    private void ResetBuyList() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ResetBuyListAction();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(BuyListActivity.this);
            builder.setMessage(AppLanguages.Read("msg_sure_delete")).setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                    .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Clears whichever tab is checked when the user confirms, not when the dialog opened. It then
     * redraws through RefreshAllBuyList so the list and total match the stored data.
     */
    private void ResetBuyListAction() {
        if(rg_buylist.getCheckedRadioButtonId()==R.id.rb_active){
            BuyList.ResetActives();
        }else{
            BuyList.ResetComlpeted();
        }

        RefreshAllBuyList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_list);
        SetToolbar();
        PrepareActivity();

        // The receiver listens for the local action custom-event-name; which events cause a redraw
        // is decided by the action extra checked in mMessageReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));

        HelperFunctions.ShowAds(AD_UNIT_ID,BuyListActivity.this);
    }

    private void PrepareActivity() {
        // FindViews must run first, because every later step dereferences the view fields it
        // fills.
        FindViews();
        SetLanguages();
        SetViewEvents();

        PopulateUIData();
    }

    private void SetToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(AppLanguages.Read("lbl_buy_list"));
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try{
            Drawable background=getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(background);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void SetLanguages() {
        rb_completed.setText(AppLanguages.Read("lbl_showcompleted"));
        rb_active.setText(AppLanguages.Read("lbl_showactive"));
    }

    /**
     * Binds at most the last 100 completed items to the completed list and writes their summed
     * Amount as the total.
     */
    private void RefreshCompletedBuyList() {
        try {
            ArrayList<BuyList> buyLists = BuyList.GetLastNCompletedBuyList(100);
            BuyListCompletedAdapter adapter = new BuyListCompletedAdapter(this, buyLists, 0);
            lst_buylist_completed.setAdapter(adapter);

            BuyListActiveAdapter dsadapter = new BuyListActiveAdapter(BuyListActivity.this, buyLists, 0);
            lst_buylist_active.setAdapter(dsadapter);

            double total=0.0;

            for(BuyList b: buyLists){
                total=total+b.Amount;
            }

            // The pattern always prints two decimals and no grouping: items of 3.5 and 1.25 give
            // 4.75, and an empty list gives 0.00. The decimal mark follows the default locale.
            DecimalFormat myFormatter = new DecimalFormat("####0.00");

            // The selected account's currency follows after a space; if that account is null, the
            // exception is caught below and the previous total text stays.
            txt_buy_list_total.setText(myFormatter.format(total)+" "+MainActivity.SelectedAccount.Currency);

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void PopulateUIData() {
        RefreshAllBuyList();
    }

    /**
     * Works like the completed refresh, but over every active item with no count limit.
     */
    private void RefreshActiveBuyList() {
        try {
            ArrayList<BuyList> buylists = BuyList.GetAllActiveBuyList();
            BuyListActiveAdapter adapter = new BuyListActiveAdapter(BuyListActivity.this, buylists, 0);
            lst_buylist_active.setAdapter(adapter);

            double total=0.0;

            for(BuyList b:buylists){
                total=total+b.Amount;
            }

            DecimalFormat myFormatter = new DecimalFormat("####0.00");

            txt_buy_list_total.setText(myFormatter.format(total)+" "+MainActivity.SelectedAccount.Currency);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void SetViewEvents() {
        img_buylist_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddBuyList();
            }
        });

        // Both radio buttons call the same refresh, which reads the checked button itself, so the
        // handlers pass nothing.
        rb_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshAllBuyList();
            }
        });

        rb_completed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshAllBuyList();
            }
        });

    }

    /**
     * Picks active or completed by the checked radio button, loads only that list and hides the
     * other, then applies the price setting.
     */
    private void RefreshAllBuyList() {

        if(rg_buylist.getCheckedRadioButtonId()==R.id.rb_active){
            RefreshActiveBuyList();
            lst_buylist_completed.setVisibility(View.GONE);
            lst_buylist_active.setVisibility(View.VISIBLE);
        }else{
            RefreshCompletedBuyList();
            lst_buylist_completed.setVisibility(View.VISIBLE);
            lst_buylist_active.setVisibility(View.GONE);
        }

        // The total text and its separator view share one visibility. It is read on every refresh,
        // so a change made in BuyListSettingsActivity shows as soon as a redraw runs.
        int priceVisibility= AppSettings.GetBooleanSetting("ShowBuyListPrice")?View.VISIBLE:View.GONE;
        txt_buy_list_total.setVisibility(priceVisibility);
        viewtotal.setVisibility(priceVisibility);
    }

    /**
     * Ignores only a completely empty field, so whitespace-only text is still saved. The new item
     * gets the typed narrative, the current time and a new guid before it is stored.
     */
    private void AddBuyList() {
        String narrative=edt_buylist_narrative.getText().toString();
        if(!narrative.equals("")){
            BuyList b = new BuyList();
            b.Narrative=narrative;
            b.CreateDate=new Date();
            b.guid= DataBaseFunctions.NewGuid();

            AddBuyList(b);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            Log.i("key pressed", String.valueOf(event.getKeyCode()));
            // Both the press and the release of key code 66 reach this branch. The first adds the
            // item and clears the field, so the second finds it empty and adds nothing. Returning
            // false skips super.dispatchKeyEvent, so the key never reaches the focused view.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AddBuyList();
                return false;
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate; without it the receiver would keep this destroyed
        // activity referenced and keep calling into it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Stores the item, clears the input and redraws only the active list and its total; the radio
     * selection and list visibility are left as they are. Focus returns to the text field so the
     * next item can be typed at once.
     */
    private void AddBuyList(BuyList b) {
        BuyList.AddBuyList(b);

        ResetUIData();
        RefreshActiveBuyList();
        edt_buylist_narrative.requestFocus();
    }

    private void ResetUIData() {
        edt_buylist_narrative.setText("");
    }

    private void FindViews() {
        img_buylist_add = findViewById(R.id.img_hashtag_add);
        edt_buylist_narrative = findViewById(R.id.edt_buylist_narrative);
        lst_buylist_active = findViewById(R.id.lst_buylist_active);
        lst_buylist_completed = findViewById(R.id.lst_buylist_completed);
        rb_active = findViewById(R.id.rb_active);
        rb_completed = findViewById(R.id.rb_completed);
        rg_buylist = findViewById(R.id.rg_buylist);
        txt_buy_list_total=findViewById(R.id.txt_buy_list_total);
        viewtotal=findViewById(R.id.viewtotal);
    }


    /**
     * Every recognised action leads to the same full redraw, while unknown actions are only
     * logged. The checks use contains, so an action string naming two of these events redraws
     * twice.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action.contains("BuyListCompleted")) {
                RefreshAllBuyList();
            }

            if(action.contains("BuyListDeleted")){
                RefreshAllBuyList();
            }

            if (action.contains("BuyListUnCompleted")) {
                RefreshAllBuyList();
            }

            if (action.contains("PriceChanged")){
                RefreshAllBuyList();
            }

            if (action.contains("BuyListSettingsChanged")){
                RefreshAllBuyList();
            }

            Log.d("receiver", "BuyList Activity: " + action);
        }
    };

    /**
     * When a view loses focus, this hides the soft keyboard from that view's window; gaining focus
     * does nothing. Errors are only logged.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        Log.d(TAG, "onFocusChange: start");
        if (!b) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Log.d(TAG, "onFocusChange: KeyboardHidded");
            } catch (Exception e) {
                Log.d(TAG, "onFocusChange: " + e.getMessage());
            }
        }
    }
}
