/*
 * Lists every stored hashtag, lets the user add new ones, and returns the selection as one
 * space-separated "#name" string. A new name is saved from the add icon or the Enter key, after
 * which the field is cleared and the list reloads. Local broadcasts on "custom-event-name" drive
 * refreshes: added or deleted tags reload the list, and a list change redraws the HashtagView from
 * the static selectedhashtags. The accept button sends "HashTagSelected" with that string and
 * closes. Every reload replaces selectedhashtags with an empty list, so a newly added tag clears
 * the current selection.
 */
package control.smart.expensemanager.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.greenfrvr.hashtagview.HashtagView;

import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.HashTagList;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.util.ArrayList;

public class HashTagListActivity extends CustomAppConcatActivity implements View.OnFocusChangeListener {

    public static Sender Sender;
    ImageView img_hashtag_add;
    EditText edt_hashtag_add;
    FloatingActionButton fab_hashtag_accept;
    ListView lst_hashtaglist;
    HashtagView ht_hashtaglist;
    /**
     * Static and shared, so it outlives this activity. RefreshHashTagList assigns a new empty
     * list, and any code that kept the old reference keeps the old contents.
     */
    public static ArrayList<HashTagList> selectedhashtags = new ArrayList<>();
    private static final String TAG = "HashTagListActivity";

    @Override
    public void onFocusChange(View view, boolean hasfocus) {
        // Hides the keyboard only when the view loses focus. Any error is logged instead of
        // thrown.
        Log.d(TAG, "onFocusChange: start");
        if (!hasfocus)
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Log.d(TAG, "onFocusChange: KeyboardHidded");
            } catch (Exception ex) {
                Log.d(TAG, "onFocusChange: " + ex.getMessage());
            }
    }

    public enum Sender {
        PaymentAcitivity, FilterActivity, TemplateManagementAcitivity
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hash_tag_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable d;
        try {
            d = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(d);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        FindViews();
        SetLanguages();
        SetViewEvents();
        PopulateUIData();
        // Registered here and removed in onDestroy, so broadcasts only arrive while this activity
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getStringExtra("action");
            // Actions are matched by substring, so a single action string that contains several
            // keywords triggers each matching refresh in turn.
            if (action.contains("HashTagAdded")) {
                RefreshHashTagList();
            }
            if (action.contains("HashTagDeleted")) {
                RefreshHashTagList();
            }
            if (action.contains("HashTagListChanged")) {
                RefreshHashTagViewSelected();
            }
            Log.d("receiver", "HashTag Activity: " + action);

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void SetLanguages() {
    }

    private void RefreshHashTagViewSelected() {

        // Replaces all tags shown in the view with the current selection. Selected and unselected
        // tags both display just the Name.
        ht_hashtaglist.setData(selectedhashtags, new HashtagView.DataStateTransform<HashTagList>() {

            @Override
            public CharSequence prepareSelected(HashTagList item) {
                return item.Name;
            }

            @Override
            public CharSequence prepare(HashTagList item) {
                return item.Name;
            }
        });
        ht_hashtaglist.addOnTagClickListener(new HashtagView.TagsClickListener() {
            @Override
            public void onItemClicked(Object item) {
            }
        });
    }

    private void PopulateUIData() {
        RefreshHashTagList();
    }

    private void RefreshHashTagList() {
        try {
            // Resets the selection before rebuilding the adapter, so every reload starts with
            // nothing selected.
            selectedhashtags = new ArrayList<>();
            HashTagList.HashTagListActiveAdapter adapter = new HashTagList.HashTagListActiveAdapter(this, HashTagList.GetAllHashTagList(), 0);
            lst_hashtaglist.setAdapter(adapter);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void SetViewEvents() {
        img_hashtag_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddHashTag();
            }
        });

        fab_hashtag_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single key/value row: the key "Hashtag" and, as its value, the joined
                // selection string.
                String[][] data = new String[1][2];
                data[0][0] = "Hashtag";
                data[0][1] = GetStringHashTag();

                HelperFunctions.sendNotification(HashTagListActivity.this, "HashTagSelected", data);
                HashTagListActivity.this.finish();

            }
        });

        lst_hashtaglist.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unhandled, so the list still scrolls and takes
                // clicks after the keyboard closes.
                HashTagListActivity.hideKeyboard(HashTagListActivity.this);
                return false;
            }
        });
    }

    /**
     * Names "food" and "trip" give "#food #trip", with no trailing space. An empty selection gives
     * "".
     */
    private String GetStringHashTag() {
        String result = "";
        for (int i = 0; i < selectedhashtags.size(); i++) {
            result += "#" + selectedhashtags.get(i).Name;
            if (i != selectedhashtags.size() - 1) {
                result += " ";
            }
        }
        return result;

    }

    private void AddHashTag() {
        String name = edt_hashtag_add.getText().toString();
        // Only an exactly empty field is skipped. Whitespace-only text is still saved as a tag.
        if (!name.equals("")) {
            HashTagList hashTagList = new HashTagList();
            hashTagList.Name = name;
            // The new tag receives a fresh guid before it is stored.
            hashTagList.guid = DataBaseFunctions.NewGuid();
            AddHashTag(hashTagList);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            Log.i("key pressed", String.valueOf(event.getKeyCode()));
            // Enter arrives as both a down and an up event, so AddHashTag runs twice. The first
            // call saves the tag and clears the field, and the second sees "" and does nothing.
            // Returning without calling super keeps Enter from reaching the views.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AddHashTag();
                return false;
            }

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so the receiver cannot call into a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Order: store the tag, clear the field, reload the list (which also empties the selection),
     * then refocus the field for the next entry.
     */
    private void AddHashTag(HashTagList aNewHashTag) {

        HashTagList.AddHashTagList(aNewHashTag);
        ResetUIData();
        RefreshHashTagList();
        edt_hashtag_add.requestFocus();

    }

    private void ResetUIData() {
        edt_hashtag_add.setText("");
    }

    private void FindViews() {
        img_hashtag_add = findViewById(R.id.img_hashtag_add);
        edt_hashtag_add = findViewById(R.id.edt_hashtag_add);
        edt_hashtag_add.setOnFocusChangeListener(this);
        lst_hashtaglist = findViewById(R.id.lst_hashtaglist);
        ht_hashtaglist = findViewById(R.id.ht_hashtaglist);
        fab_hashtag_accept = findViewById(R.id.fab_hashtag_accept);
    }

    /**
     * ctx must be an Activity. Any other context fails the cast, and the error is only printed.
     * With no focused view there is nothing to hide. Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
     */
    public static void hideKeyboard(Context ctx) {
        try {
            InputMethodManager inputManager = (InputMethodManager) ctx
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // check if no view has focus:
            View v = ((Activity) ctx).getCurrentFocus();
            if (v == null)
                return;

            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
