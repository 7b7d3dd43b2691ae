/*
 * Lets the user build an expense filter from date, category, narrative, hashtag, income/expense,
 * photo and group-by controls, and publishes it through the static Expense.CurrentExpenseFilter.
 * onCreate binds the views, sets translated labels and listeners, and fills defaults: the category
 * spinner and the current month's range. It then overwrites those defaults from any filter already
 * in effect. On accept, a fresh ExpenseFilter is filled by a chain of Get...Filter methods that
 * each read one control, a local broadcast announces the change, and the activity finishes; the
 * reset menu item instead sets the filter to null. Dates live as dd.MM.yyyy text in the two date
 * views, written by pickers and templates and parsed back only on accept.
 */
package control.smart.expensemanager.Activities;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.Enums.GroupByEnum;
import control.smart.expensemanager.Enums.PhotoFilterEnum;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;
import control.smart.expensemanager.others.ExpenseFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for editing the shared expense filter; it is also the focus listener of the hashtag and
 * narrative fields, so it can hide the soft keyboard when they lose focus.
 */
public class ExpenseFilterActivity extends CustomAppConcatActivity implements View.OnFocusChangeListener {

    private static final String TAG = "ExpenseFilterActivity";
    TextView txt_filter_date_start;
    TextView txt_filter_date_end;
    TextView txt_current_template_date;
    EditText edt_fltr_hashtags;
    EditText edt_fltr_narrative;
    EditText edt_fltr_photo;
    ImageView img_fltr_hashtags;
    RadioGroup fltr_wb_rd_grp;
    RadioButton fltr_type_expenses;
    RadioButton fltr_type_incomes;
    RadioButton fltr_type_all;
    /**
     * Last chosen date template. It is static, so it outlives this activity instance and decides
     * the label RefreshDateFilterLabel shows on the next visit. Its default, ThisMonth, matches
     * the range PopulateDefaultData writes.
     */
    public  static DateFilterTemplate currentdatefiltertemplate = DateFilterTemplate.ThisMonth;
    Spinner sp_main_cats = null;

    AppCompatCheckBox chb_fltr_grp_by_category;
    AppCompatCheckBox chb_fltr_grp_by_date;
    AppCompatCheckBox chb_fltr_grp_by_exp_type;
    TextView lbl_filter_date;
    TextView lbl_filter_groupby;
     /**
      * Maps spinner position to category id. Position 0 is the all-categories entry and holds "",
      * and position i+1 holds the id of query row i. PopulateSpinnerCategoryData replaces the
      * whole map.
      */
     SparseArray<String> spinnerMap = new SparseArray<>();
     /**
      * Writes the picked day into the start field as dd.MM.yyyy, the same pattern GetDateFilter
      * parses, so the two must change together. The picker gives a zero-based month, which is what
      * Calendar.MONTH expects, so it is set unchanged. The time of day left by getInstance is
      * dropped by the format.
      */
     DatePickerDialog.OnDateSetListener callbackstart=new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

            Calendar myCal=Calendar.getInstance();
            myCal.set(Calendar.YEAR, year);
            myCal.set(Calendar.MONTH, month);
            myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Date chosendate = myCal.getTime();
            SimpleDateFormat mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            txt_filter_date_start.setText(mySimpleFormatter.format(chosendate));
        }
    };
    /**
     * Same as callbackstart, but fills the end field.
     */
    DatePickerDialog.OnDateSetListener callbackend = new DatePickerDialog.OnDateSetListener()

    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
        {

            Calendar myCal = Calendar.getInstance();
            myCal.set(Calendar.YEAR,year);
            myCal.set(Calendar.MONTH,month);
            myCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Date chosendate = myCal.getTime();
            SimpleDateFormat mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            txt_filter_date_end.setText(mySimpleFormatter.format(chosendate));
        }
    };
    /**
     * Tells any local receiver of "custom-event-name" that the filter changed or was cleared;
     * receivers tell events apart by the "action" extra. Called just before finish, on both accept
     * and reset.
     */
    private void sendExpenseFilterNotification() {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // You can also include some extra data.
        intent.putExtra("action","ExpenseFiltered");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * Listens on the same "custom-event-name" channel this screen sends on, so it also sees this
     * screen's own ExpenseFiltered messages. Only an action containing "HashTagSelected" changes
     * anything: the chosen tag replaces the whole hashtag field rather than being appended.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getStringExtra("action");
            if(action.contains("HashTagSelected"))
            {
                String selected_hashtag = intent.getStringExtra("Hashtag");
                edt_fltr_hashtags.setText(selected_hashtag);
            }

            Log.d("receiver", "HashTag Activity: " + action);

        }
    };
    public String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_filter);
         // Find the toolbar view inside the activity layout
         Toolbar toolbar = findViewById(R.id.toolbar);
         // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);

        // Setting ActionBar's text
        getSupportActionBar().setTitle(AppLanguages.Read("lbl_filter_expenses"));
        // Displays an Up/Home button
        getSupportActionBar().setDisplayHomeAsUpEnabled (true);
        // Customize Background
        try {
            // If the drawable fails to load, the bar keeps its default background; the error is
            // recorded and the screen still opens.
            Drawable colorDrawable;
            colorDrawable = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Order matters here. Views must be found before labels and listeners attach.
        // PopulateDefaultData must build the spinner and spinnerMap before PopulateExistingFilter
        // selects the saved category, and its month range is then replaced by any saved dates.
        // RefreshPhotoFilter runs again afterwards because PopulateExistingFilter is where
        // photoFilterEnum takes the saved value.
        FindsViews();
        SetLanguages();
        SetOnClicks();
        PopulateDefaultData();
        PopulateExistingFilter();
        RefreshPhotoFilter();
        FloatingActionButton btn_accept = findViewById(R.id.fab_main_filter_expense);
        btn_accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An exception while building the filter is recorded and the activity stays open,
                // because finish is the last step of FloattingButtonFilterAccept.
                try
                {
                    FloattingButtonFilterAccept();
                    MainActivity.LogFirebaseEventSimple("FilterExpenses");
                }
                catch (Exception d)
                {
                    FirebaseCrashlytics.getInstance().recordException(d);
                }
            }
        });
        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));

        HelperFunctions.ShowAds(AD_UNIT_ID,this);

    }

    /**
     * Setting this activity as focus listener on the hashtag and narrative fields is what lets
     * onFocusChange hide the keyboard. sp_main_cats is not bound here but in
     * PopulateSpinnerCategoryData.
     */
    private void FindsViews()
    {
        txt_filter_date_start = findViewById(R.id.txt_filter_date_start);
        txt_filter_date_end= findViewById(R.id.txt_filter_date_end);
        lbl_filter_date = findViewById(R.id.lbl_filter_date);
        lbl_filter_groupby = findViewById(R.id.lbl_filter_groupby);
        txt_current_template_date = findViewById(R.id.txt_current_date_template);
        fltr_wb_rd_grp = findViewById(R.id.fltr_wb_rd_grp);
        fltr_type_expenses = findViewById(R.id.fltr_type_expenses);
        fltr_type_all = findViewById(R.id.fltr_type_all);
        fltr_type_incomes = findViewById(R.id.fltr_type_incomes);
        edt_fltr_hashtags = findViewById(R.id.edt_fltr_hashtags);
        edt_fltr_hashtags.setOnFocusChangeListener(this);
        edt_fltr_narrative = findViewById(R.id.edt_fltr_narrative);
        edt_fltr_narrative.setOnFocusChangeListener(this);
        img_fltr_hashtags = findViewById(R.id.img_fltr_hashtag);
        edt_fltr_photo = findViewById(R.id.edt_fltr_photo);
        chb_fltr_grp_by_category = findViewById(R.id.chb_fltr_grp_by_category);
        chb_fltr_grp_by_date = findViewById(R.id.chb_fltr_grp_by_date);
        chb_fltr_grp_by_exp_type = findViewById(R.id.chb_fltr_grp_by_exp_type);
    }
    /**
     * The fresh ExpenseFilter must be created first, because every Get...Filter writes into
     * Expense.CurrentExpenseFilter. A field whose control is empty keeps whatever the new object
     * holds. The broadcast follows only after all fields are set, so listeners read a complete
     * filter, and then the screen closes.
     */
    private  void  FloattingButtonFilterAccept()
    {
        Expense.CurrentExpenseFilter = new ExpenseFilter();
        GetCategoryFilter();
        GetDateFilter();
        GetNarrativeFilter();
        GetHashTagFilter();
        GetExpenseTypeFilter();
        GetExpensePhotoFilter();
        GetGroupByFilter();
        sendExpenseFilterNotification();
        finish();

    }
    /**
     * Entries are always added in the order category, expense type, date, whatever order the boxes
     * were ticked in. With nothing ticked the list is empty rather than null, and
     * PopulateExistingFilter later walks it.
     */
    private void GetGroupByFilter() {
        Expense.CurrentExpenseFilter.groupbyfilters= new ArrayList<>();
        if(chb_fltr_grp_by_category.isChecked())
            Expense.CurrentExpenseFilter.groupbyfilters.add(GroupByEnum.Category);
        if(chb_fltr_grp_by_exp_type.isChecked())
            Expense.CurrentExpenseFilter.groupbyfilters.add(GroupByEnum.ExpenseType);
        if (chb_fltr_grp_by_date.isChecked())
            Expense.CurrentExpenseFilter.groupbyfilters.add(GroupByEnum.Date);
    }

    /**
     * Copies the value last chosen in the photo popup; the popup itself only changes this
     * activity's field.
     */
    private void GetExpensePhotoFilter() {
        Expense.CurrentExpenseFilter.photoFilterEnum = photoFilterEnum;

    }

    /**
     * Maps the checked button to a code: all gives null, expenses gives "N" and incomes gives "P".
     * If no button is checked the id is -1, no case matches, and ExpenseType keeps the new
     * filter's value.
     */
    private void GetExpenseTypeFilter()
    {
        int selectedwbid= fltr_wb_rd_grp.getCheckedRadioButtonId();
        switch (selectedwbid)
        {
            case R.id.fltr_type_all:
            {
                Expense.CurrentExpenseFilter.ExpenseType = null;
                break;
            }
            case R.id.fltr_type_expenses:
            {
                Expense.CurrentExpenseFilter.ExpenseType="N";
                break;
            }
            case R.id.fltr_type_incomes:
            {
                Expense.CurrentExpenseFilter.ExpenseType="P";
                break;
            }
        }
    }

    private void GetCategoryFilter() {
        // Looks up the category id by spinner position; position 0, the all-categories entry,
        // yields "".
        Expense.CurrentExpenseFilter.CategoryId = spinnerMap.get(sp_main_cats.getSelectedItemPosition());
    }

    /**
     * An empty field leaves that bound unset. Start is parsed before end, so if only the end text
     * fails to parse, the start is already stored. A parse failure is recorded, and the remaining
     * Get...Filter steps still run.
     */
    private void GetDateFilter() {

        SimpleDateFormat mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        String startdate="";
        String enddate="";
        try {
            startdate = txt_filter_date_start.getText().toString();
            enddate = txt_filter_date_end.getText().toString();
            if(!startdate.equals(""))
                Expense.CurrentExpenseFilter.PaymentStartDate = mySimpleFormatter.parse(startdate);
            if(!enddate.equals(""))
                Expense.CurrentExpenseFilter.PaymentEndDate = mySimpleFormatter.parse(enddate);
        }
        catch (ParseException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void GetNarrativeFilter() {
        // The narrative is stored only when non-empty, exactly as typed, without trimming.
        if(!edt_fltr_narrative.getText().toString().equals(""))
            Expense.CurrentExpenseFilter.Narrative= edt_fltr_narrative.getText().toString();
    }

    /**
     * Splits on '#' and rebuilds each piece with a leading '#'. For example, "#food #travel"
     * splits into "", "food " and "travel", which become "#food" and "#travel". Text typed without
     * '#' still becomes a tag, so "food" gives "#food". Spaces do not separate tags: "#a b" stays
     * one tag, "#a b". Empty pieces from a leading or doubled '#' are skipped.
     */
    private void GetHashTagFilter()
    {
        if(!edt_fltr_hashtags.getText().toString().equals(""))
        {
            String[] hashtagarray =edt_fltr_hashtags.getText().toString().split("#");
            Expense.CurrentExpenseFilter.HashTags = new ArrayList<>();
            for (int i=0;i<hashtagarray.length;i++)
            {
                if (!hashtagarray[i].equals(""))
                    Expense.CurrentExpenseFilter.HashTags.add("#"+hashtagarray[i].trim());
            }
        }
    }

    /**
     * Copies the filter already in effect back into the controls, and does nothing when there is
     * none. Hashtags are joined with single spaces, which GetHashTagFilter splits back into the
     * same tags.
     */
    private void PopulateExistingFilter() {

        if (Expense.CurrentExpenseFilter!=null)
        {
            SimpleDateFormat mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            if (Expense.CurrentExpenseFilter.PaymentStartDate!=null)
            {
             txt_filter_date_start.setText(mySimpleFormatter.format(Expense.CurrentExpenseFilter.PaymentStartDate));
            }

            if (Expense.CurrentExpenseFilter.PaymentEndDate !=null)
            {
             txt_filter_date_end.setText(mySimpleFormatter.format(Expense.CurrentExpenseFilter.PaymentEndDate ));
            }
            SetSelectedToSpinnerCategory();
            
            if (Expense.CurrentExpenseFilter.Narrative != null)
                edt_fltr_narrative.setText(Expense.CurrentExpenseFilter.Narrative);
            
            if (Expense.CurrentExpenseFilter.HashTags != null)
            {
                if (Expense.CurrentExpenseFilter.HashTags.size() > 0)
                    edt_fltr_hashtags.setText(TextUtils.join(" ",Expense.CurrentExpenseFilter.HashTags));
            }
            
            // Any non-null code other than "N" ticks incomes. A null code leaves the radio group
            // as the layout sets it.
            if (Expense.CurrentExpenseFilter.ExpenseType != null)
            {
                if (Expense.CurrentExpenseFilter.ExpenseType.equals("N"))
                {
                    fltr_type_expenses.setChecked(true);
                }
            else
                {
                    fltr_type_incomes.setChecked(true);
                }
            }
            photoFilterEnum = Expense.CurrentExpenseFilter.photoFilterEnum;
            // This loop only ticks boxes for the listed group-bys; it never unticks any.
            for (int i=0; i<Expense.CurrentExpenseFilter.groupbyfilters.size();i++)
            {

                switch (Expense.CurrentExpenseFilter.groupbyfilters.get(i))
                {
                    case Date: {
                        chb_fltr_grp_by_date.setChecked(true);
                        break;
                    }
                    case Category:
                    {
                        chb_fltr_grp_by_category.setChecked(true);
                        break;
                    }
                    case ExpenseType: {
                        chb_fltr_grp_by_exp_type.setChecked(true);
                        break;
                    }
                }
            }
            
            
        }
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange: "+ "start");
        if(!hasFocus)
        {
            try
            {
                InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                Log.d(TAG, "onFocusChange: "+ "KeyboardHidded");


            }
            catch (Exception e)
            {
                Log.d(TAG, "onFocusChange: "+ e.getMessage());
            }
        }
    }

    /**
     * Selects the spinner position whose id equals the saved category id. An empty id returns at
     * once, leaving the current selection. A null id matches no entry, because only non-null ids
     * are compared.
     */
    private void SetSelectedToSpinnerCategory() {

        String filter_categoryid = Expense.CurrentExpenseFilter.CategoryId;
        if(filter_categoryid!=null && filter_categoryid.equals(""))
            return;
        for (int i=0; i < (this.spinnerMap.size());i++) {
            String tempid = this.spinnerMap.get(i);
            if(tempid!=null)
            {
                if(tempid.equals(filter_categoryid))
                {
                    this.sp_main_cats.setSelection(i);
                    break;
                }
            }
         }
        }




    /**
     * Wires the controls that open pickers or menus. Each date picker opens on today, not on the
     * date already in the field.
     */
    private void SetOnClicks() {
    edt_fltr_photo.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowPhotoFilterPopupMenu();

                }
            }
    );
    
    txt_filter_date_start.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentcal = Calendar.getInstance();
            DatePickerDialog mypicker = new DatePickerDialog(ExpenseFilterActivity.this,callbackstart,currentcal.get(Calendar.YEAR),
                                                            currentcal.get(Calendar.MONTH),currentcal.get(Calendar.DAY_OF_MONTH));
            mypicker.show();
        }
    });
        txt_filter_date_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar currentcal = Calendar.getInstance();
                DatePickerDialog mypicker = new DatePickerDialog(ExpenseFilterActivity.this,callbackend,currentcal.get(Calendar.YEAR),
                        currentcal.get(Calendar.MONTH),currentcal.get(Calendar.DAY_OF_MONTH));
                mypicker.show();

            }
        });

        txt_current_template_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a template stores it in the static field, rewrites both date fields for
                // that template, and then updates the label text.
                PopupMenu popup = new PopupMenu(ExpenseFilterActivity.this, txt_current_template_date);
                popup.inflate(R.menu.menu_popup_date_filter_templates);

                SetMenuLabelsDateFilter(popup);
                popup.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                switch (item.getItemId())
                                {
                                    case R.id.dft_today:{currentdatefiltertemplate=DateFilterTemplate.Today;break;}
                                    case R.id.dft_lastyear:{currentdatefiltertemplate=DateFilterTemplate.LastYear;break;}
                                    case R.id.dft_tomorrow:{currentdatefiltertemplate=DateFilterTemplate.Tomorrow;break;}
                                    case R.id.dft_lastmonth:{currentdatefiltertemplate=DateFilterTemplate.LastMonth;break;}
                                    case R.id.dft_nextmonth:{currentdatefiltertemplate=DateFilterTemplate.NextMonth;break;}
                                    case R.id.dft_yesterday:{currentdatefiltertemplate=DateFilterTemplate.Yesterday;break;}
                                    case R.id.dft_nofilter:{currentdatefiltertemplate=DateFilterTemplate.NoFilter;break;}
                                    case R.id.dft_thisyear:{currentdatefiltertemplate=DateFilterTemplate.ThisYear;break;}
                                    case R.id.dft_thismonth:{currentdatefiltertemplate=DateFilterTemplate.ThisMonth;break;}
                                }
                                 SetDateInterval();
                                 RefreshDateFilterLabel();

                                return false;
                            }
                        }
                );
                popup.show();
            }
        });
        // A chosen tag comes back through mMessageReceiver. It is registered in onCreate and
        // removed only in onDestroy, so it stays active while the hashtag list is on top.
        img_fltr_hashtags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tell the hashtag list which screen opened it
                HashTagListActivity.Sender = HashTagListActivity.Sender.FilterActivity;
                Intent mystart = new Intent(ExpenseFilterActivity.this,HashTagListActivity.class);
                startActivity(mystart);
            }
        });

    }

    /**
     * Holds the photo choice until accept copies it into the filter. It starts as All and takes
     * the saved value in PopulateExistingFilter.
     */
    PhotoFilterEnum photoFilterEnum = PhotoFilterEnum.All;
    /**
     * Shows a popup under the photo field; choosing an item updates photoFilterEnum and the
     * field's text.
     */
    private void ShowPhotoFilterPopupMenu()  {

        PopupMenu popup = new PopupMenu(this, edt_fltr_photo);
        popup.inflate(R.menu.menu_popup_photo_filter);

        SetMenuLabelsPhotoFilter(popup);
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId())
                        {
                            case R.id.photo_filter_all:
                            {photoFilterEnum = PhotoFilterEnum.All; break;}

                            case R.id.photo_filter_onlyphoto:
                            {photoFilterEnum = PhotoFilterEnum.OnlyPhotos;break;}
                            case R.id.photo_filter_withoutphoto:
                            {photoFilterEnum = PhotoFilterEnum.WithoutPhotos;break;}
                        }
                        RefreshPhotoFilter();
                        return false;
                    }
                }
        );
        popup.show();

    }

    /**
     * Menu titles are set at runtime from AppLanguages, so the popup follows the app's chosen
     * language.
     */
    private void SetMenuLabelsPhotoFilter(PopupMenu popup) {
        MenuItem item = popup.getMenu().findItem(R.id.photo_filter_all);
        item.setTitle(AppLanguages.Read("all"));
        item = popup.getMenu().findItem(R.id.photo_filter_onlyphoto);
        item.setTitle(AppLanguages.Read("onlyphoto"));

        item = popup.getMenu().findItem(R.id.photo_filter_withoutphoto);
        item.setTitle(AppLanguages.Read("withoutphoto"));
    }

    /**
     * Removes the receiver added in onCreate, so it no longer holds this activity or receives
     * broadcasts after the screen closes.
     */
    @Override
     public  void onDestroy() {
         // Unregister since the activity is about to be closed.
         LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
         super.onDestroy();
     }

    /**
     * Writes the range for currentdatefiltertemplate as dd.MM.yyyy text. Month and year starts are
     * built by putting "01." or "01.01" in front of a formatted month or year, and ends come from
     * getLastDayOfTheMonth or getLastDayOfYear. NoFilter empties both fields, so GetDateFilter
     * then sets no bounds.
     */
    private void SetDateInterval()
    {
        SimpleDateFormat mySimpleFormatter;
        Calendar mycalendar;
        switch (currentdatefiltertemplate)
        {
            case Today:
            {
                mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                // Today starts and ends today: the end bound is inclusive (Expense.GetDateFilter),
                // so a next-day end would take in two days. Yesterday and Tomorrow do the same.
                mycalendar = Calendar.getInstance();
                txt_filter_date_start.setText(mySimpleFormatter.format(new Date()));
                txt_filter_date_end.setText(mySimpleFormatter.format(mycalendar.getTime()));
                break;
            }
            case Yesterday:
            {
                mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                // Start and end are the same day, one day back from now.
                mycalendar = Calendar.getInstance();
                mycalendar.add(Calendar.DATE,-1);
                txt_filter_date_start.setText(mySimpleFormatter.format(mycalendar.getTime()));
                txt_filter_date_end.setText(mySimpleFormatter.format(mycalendar.getTime()));
                break;
            }

            // Subtracting a month from the 31st clamps to the last day of the month before, which
            // is still in that month. So the "01." start and the last-day end refer to the same
            // month.
            case LastMonth:
            {
                mySimpleFormatter = new SimpleDateFormat("MM.yyyy", Locale.ENGLISH);
                mycalendar = Calendar.getInstance();
                mycalendar.add(Calendar.MONTH,-1);
                txt_filter_date_start.setText("01."+mySimpleFormatter.format(mycalendar.getTime()));
                txt_filter_date_end.setText(FormatDateToMyFormat(getLastDayOfTheMonth(mycalendar.getTime())));
                break;
            }
            // Same as LastMonth, but one month ahead.
            case NextMonth:
            {
                mySimpleFormatter = new SimpleDateFormat("MM.yyyy", Locale.ENGLISH);
                mycalendar = Calendar.getInstance();
                mycalendar.add(Calendar.MONTH,1);
                txt_filter_date_start.setText("01."+mySimpleFormatter.format(mycalendar.getTime()));
                txt_filter_date_end.setText(FormatDateToMyFormat(getLastDayOfTheMonth(mycalendar.getTime())));
                break;
            }
            case Tomorrow:
            {
                mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                mycalendar = Calendar.getInstance();
                mycalendar.add(Calendar.DATE,1);
                txt_filter_date_start.setText(mySimpleFormatter.format(mycalendar.getTime()));
                txt_filter_date_end.setText(mySimpleFormatter.format(mycalendar.getTime()));
                break;
            }
            case LastYear:
            {
                // The ".yyyy" pattern gives a dot and the year, so "01.01" plus it is 1 January of
                // last year; the end is 31 December of that same year.
                mySimpleFormatter = new SimpleDateFormat(".yyyy", Locale.ENGLISH);
                mycalendar = Calendar.getInstance();
                mycalendar.add(Calendar.YEAR,-1);
                txt_filter_date_start.setText("01.01"+mySimpleFormatter.format(mycalendar.getTime()));
                txt_filter_date_end.setText(FormatDateToMyFormat(getLastDayOfYear(mycalendar.getTime())));
                break;
            }
            case ThisYear:
            {
                mySimpleFormatter = new SimpleDateFormat(".yyyy", Locale.ENGLISH);
                txt_filter_date_start.setText("01.01"+mySimpleFormatter.format(new Date()));
                txt_filter_date_end.setText(FormatDateToMyFormat(getLastDayOfYear(new Date())));
                break;
            }
            case ThisMonth:
            {
                // ".MM.yyyy" after "01" gives day 1 of the current month.
                mySimpleFormatter = new SimpleDateFormat(".MM.yyyy", Locale.ENGLISH);
                txt_filter_date_start.setText("01"+mySimpleFormatter.format(new Date()));
                txt_filter_date_end.setText(FormatDateToMyFormat(getLastDayOfTheMonth(new Date())));
                break;
            }
            case NoFilter:
            {
                txt_filter_date_start.setText("");
                txt_filter_date_end.setText("");
                break;
            }
        }

    }

    private void SetMenuLabelsDateFilter(PopupMenu popup) {
        MenuItem item_today = popup.getMenu().findItem(R.id.dft_today);
        MenuItem item_lastyear = popup.getMenu().findItem(R.id.dft_lastyear);
        MenuItem item_tomorrow = popup.getMenu().findItem(R.id.dft_tomorrow);
        MenuItem item_lastmonth = popup.getMenu().findItem(R.id.dft_lastmonth);
        MenuItem item_nextmonth = popup.getMenu().findItem(R.id.dft_nextmonth);
        MenuItem item_thismonth = popup.getMenu().findItem(R.id.dft_thismonth);
        MenuItem item_yesterday = popup.getMenu().findItem(R.id.dft_yesterday);
        MenuItem item_nofilter = popup.getMenu().findItem(R.id.dft_nofilter);
        MenuItem item_thisyear = popup.getMenu().findItem(R.id.dft_thisyear);

        item_today.setTitle(AppLanguages.Read("lbl_date_template_today"));
        item_lastyear.setTitle(AppLanguages.Read("lbl_date_template_lastyear"));
        item_tomorrow.setTitle(AppLanguages.Read("lbl_date_template_tomorrow"));
        item_lastmonth.setTitle(AppLanguages.Read("lbl_date_template_lastmonth"));
        item_nextmonth.setTitle(AppLanguages.Read("lbl_date_template_nextmonth"));
        item_thismonth.setTitle(AppLanguages.Read("lbl_date_template_thismonth"));
        item_yesterday.setTitle(AppLanguages.Read("lbl_date_template_yesterday"));
        item_nofilter.setTitle(AppLanguages.Read("lbl_date_template_nofilter"));
        item_thisyear.setTitle(AppLanguages.Read("lbl_date_template_thisyear"));


    }

    /**
     * Sets the translated texts. It also refreshes the template label, which may come from a
     * template chosen on an earlier visit.
     */
    private void SetLanguages() {

     lbl_filter_date.setText(AppLanguages.Read("lbl_filter_date"));
     fltr_type_incomes.setText(AppLanguages.Read("lbl_income_type"));
     fltr_type_expenses.setText(AppLanguages.Read("lbl_expense_type"));
     fltr_type_all.setText(AppLanguages.Read("all"));
     edt_fltr_hashtags.setHint(AppLanguages.Read("hint_hashtag"));
     edt_fltr_narrative.setHint(AppLanguages.Read("hint_narrative"));
     lbl_filter_groupby.setText(AppLanguages.Read("groupby"));
     chb_fltr_grp_by_category.setText(AppLanguages.Read("category"));
     chb_fltr_grp_by_date.setText(AppLanguages.Read("lbl_filter_date"));
    chb_fltr_grp_by_exp_type.setText(AppLanguages.Read("lbl_income_type")
                                        + "/" + AppLanguages.Read("lbl_expense_type"));

    RefreshDateFilterLabel();

    }

    /**
     * Shows the name of the stored template, using the same language keys as the popup titles.
     */
    private void RefreshDateFilterLabel()
    {
        switch (currentdatefiltertemplate)
        {
            case NoFilter:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_nofilter")); break;}
            case Today: {txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_today")); break;}
            case Yesterday:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_yesterday")); break;}
            case LastMonth:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_lastmonth")); break;}
            case NextMonth:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_nextmonth")); break;}
            case Tomorrow:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_tomorrow")); break;}
            case LastYear:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_lastyear")); break;}
            case ThisYear:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_thisyear")); break;}
            case ThisMonth:{txt_current_template_date.setText(AppLanguages.Read("lbl_date_template_thismonth")); break;}
        }
    }

    /**
     * The date ranges offered in the template popup; SetDateInterval turns each one into start and
     * end text.
     */
    public enum DateFilterTemplate
    {
        LastYear,LastMonth,Yesterday,Today,Tomorrow,ThisMonth,NextMonth, NoFilter, ThisYear

    }
    /**
     * Builds the category spinner and sets the date fields to the current month, from day 01 to
     * its last day. PopulateExistingFilter may overwrite both afterwards.
     */
    private void PopulateDefaultData() {
        PopulateSpinnerCategoryData();

    SimpleDateFormat mySimpleFormatter = new SimpleDateFormat(".MM.yyyy", Locale.ENGLISH);
    txt_filter_date_start.setText("01"+mySimpleFormatter.format(new Date()));
    txt_filter_date_end.setText(FormatDateToMyFormat(getLastDayOfTheMonth(new Date())));
    RefreshPhotoFilter();

    }

    private void RefreshPhotoFilter()
    {
        // Shows photoFilterEnum using the same language keys as the photo popup titles.
        switch (this.photoFilterEnum)
        {
            case All: {edt_fltr_photo.setText(AppLanguages.Read("all"));break;}
            case OnlyPhotos: {edt_fltr_photo.setText(AppLanguages.Read("onlyphoto"));break;}
            case WithoutPhotos: {edt_fltr_photo.setText(AppLanguages.Read("withoutphoto"));break;}

        }
    }
    /**
     * Uses dd.MM.yyyy, the pattern every date field on this screen reads and writes.
     */
    public String FormatDateToMyFormat(Date date)
    {
        SimpleDateFormat mySimpleFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return mySimpleFormatter.format(date);
    }
    /**
     * Returns day 1 of the input's year, keeping its time of day. On failure the error is recorded
     * and the current moment is returned.
     */
    public Date getFirstDayOfYear(Date forDate)
    {
        try {
            Calendar calForDate = Calendar.getInstance();
            calForDate.setTime(forDate);
            calForDate.set(Calendar.DAY_OF_YEAR, 1);
            return calForDate.getTime();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return new Date();
        }
    }
    /**
     * Returns day 1 of the input's month, keeping its time of day. On failure the error is
     * recorded and the current moment is returned.
     */
    public Date getFirstDayOfTheMonth(Date forDate)
    {
        try {
            Calendar calForDate = Calendar.getInstance();
            calForDate.setTime(forDate);

            calForDate.set(Calendar.DAY_OF_MONTH, 1);
            return calForDate.getTime();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return new Date();
        }
    }
    /**
     * Steps one month ahead, sets day 1, then goes back one day, which gives the input month's
     * last day whatever its length. For 31 January, the add clamps to the end of February, day 1
     * gives 1 February, and stepping back gives 31 January. Setting day 1 after the add is what
     * makes the clamp harmless. Time of day is kept.
     */
    public Date getLastDayOfTheMonth(Date forDate)
    {
        try {
            Calendar calForDate = Calendar.getInstance();
            calForDate.setTime(forDate);

            calForDate.add(Calendar.MONTH,1);
            calForDate.set(Calendar.DAY_OF_MONTH, 1);
            calForDate.add(Calendar.DATE,-1);
            return calForDate.getTime();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return new Date();
        }
    }
    /**
     * Same method by year: one year ahead, day 1 of that year, then back one day gives 31 December
     * of the input's year, leap years included.
     */
    public Date getLastDayOfYear(Date forDate)
    {
        try {
            Calendar calForDate = Calendar.getInstance();
            calForDate.setTime(forDate);

            calForDate.add(Calendar.YEAR,1);
            calForDate.set(Calendar.DAY_OF_YEAR, 1);
            calForDate.add(Calendar.DATE,-1);
            return calForDate.getTime();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return new Date();
        }
    }
    /**
     * With no selected account it returns early, leaving sp_main_cats unbound and spinnerMap as it
     * was. The query returns id and name rows, ordered by name, for categories in the account's
     * tree. Names fill CatNames from index 1 and ids fill spinnerMap at the same positions, so the
     * two must stay aligned.
     */
    private void PopulateSpinnerCategoryData() {
        if (MainActivity.SelectedAccount == null)
            return;
        String[][] cathiearray = DataBaseFunctions.gettable("select t.id,t.name from category_info t  where   id in (select z.id from category_tree z where account_id='"+ MainActivity.SelectedAccount.ID +"' ) order by t.name");
        String[] CatNames = new String[cathiearray.length + 1];
        CatNames[0] = AppLanguages.Read("lbl_all_categories");
        this.spinnerMap = new SparseArray<>();
        spinnerMap.put(0,"");
        for (int i=0; i<(cathiearray.length);i++)
        {
        spinnerMap.put(i+1,cathiearray[i][0]);
            CatNames[i + 1] = cathiearray[i][1];
         }
    ArrayAdapter<CharSequence> spadapter = new ArrayAdapter<CharSequence>(this, R.layout.layout_spinner, CatNames);
    spadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     sp_main_cats = findViewById(R.id.sp_choose_category_efa);

    sp_main_cats.setAdapter(spadapter);
	}

    /**
     * Tints each menu icon white and skips items without an icon. mutate gives each drawable its
     * own state, so the tint does not carry over to other uses of the same resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filteractivity, menu);
        for (int i=0; i<menu.size();i++){
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable == null)
                continue;
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.colorFlatWhite),
                    PorterDuff.Mode.SRC_ATOP);
        }
        return true;
    }
    /**
     * Reset sets the shared filter to null and broadcasts, so listeners see no filter; it leaves
     * the static date template unchanged. Home closes the screen without touching the filter or
     * sending anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case R.id.menu_filter_dialog_reset:
            {
                Expense.CurrentExpenseFilter = null;
                sendExpenseFilterNotification();
                finish();
                return true;

            }
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }



       }

}
