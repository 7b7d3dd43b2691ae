/*
 * Drives the home screen of the expense manager: totals of income, expense and balance for the
 * selected account over a day, month, year or custom range, plus a list of per-category sums that
 * expands into each category's entries. View lookup runs first, then ShowHomeTab starts workers
 * that wire listeners and call RefreshWidgetBalance. RefreshWidgetBalance turns the radio choice
 * or the stored custom dates into the static BalanceStartDate and BalanceEndDate, then loads and
 * shows data on further threads. Any change of range, sort, account or mode sets the two static
 * refresh flags before calling RefreshWidgetBalance so the cached results are reloaded. Local
 * broadcasts and settings kept per account in AppSettings feed the same path.
 */
package control.smart.expensemanager.Fragments;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.ExpenseFilterActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.SettingsActivity;
import control.smart.expensemanager.Adapters.ExpandableCategoryGroupAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.CustomViews.NonScrollExpandableListView;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.Enums.BalanceType;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CategoryGroupItems;
import control.smart.expensemanager.others.CategoryGroups;
import control.smart.expensemanager.others.ExpenseFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag used by the options-menu handler and the category-report worker in
     * RefreshWidgetBalance.
     */
    private static  final String TAG="myLogs";
    private OnFragmentInteractionListener mListener;
    /**
     * Static, so it is shared by every instance. When true, the next RefreshWidgetBalance worker
     * reloads currentWidgetBalanceInfo from the database and clears the flag. Each action here
     * that changes the range, mode, account or radio choice sets it first.
     */
    public static boolean WidgetBalanceInfoNeedsRefresh;
    /**
     * Cached totals with daily, monthly, yearly and custom parts; ShowHomeMainWidget picks one of
     * them. While it is null, the next refresh loads it whatever the flag says.
     */
    public static DataBaseFunctions.WidgetBalanceInfo currentWidgetBalanceInfo;
    /**
     * Range computed by GetFilterRangeDates. GetDateFilter reads it to build the SQL date
     * condition, and getExpenseFilter hands it to the history screen. A null bound is simply left
     * out of the SQL.
     */
    public static Date BalanceStartDate;
    public static Date BalanceEndDate;
    /**
     * Starts true so the first RefreshWidgetBalance reads the category report rather than showing
     * the empty list.
     */
    public static  boolean currentCategoryGroupReportInfoNeedsRefresh=true;
    /**
     * Preset picked from the date-template popup. It lives only in this instance and is not saved;
     * SetDateInterval turns it into the two custom dates.
     */
    ExpenseFilterActivity.DateFilterTemplate currentdatefiltertemplate= ExpenseFilterActivity.DateFilterTemplate.ThisMonth;
    /**
     * Mirrors the toggled custom-mode setting in ChangeDateType; the other methods read
     * AppSettings.GetIsCustomDate directly rather than this field.
     */
    boolean IsCustomDate=false;
    public HomeFragment() {
        // Required empty public constructor
    }


    /**
     * Both parameters are ignored; the fragment gets an empty argument bundle.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
       return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

       @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the settings and refresh items never
        // reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        // The cast requires the root of fragment_home to be a FrameLayout; any other root type
        // throws ClassCastException here.
        FrameLayout rootView =(FrameLayout) inflater.inflate(R.layout.fragment_home, container, false);
        // Views are cached before onViewCreated because the worker threads started there use these
        // fields at once.
        FindViews(rootView);
        return rootView;
    }

    /**
     * Looks up every widget once. An id absent from the layout leaves its field null;
     * RefreshCustomDateTypes, RefreshWidgetBalance, ShowHomeMainWidget and ShowCategoryGroup check
     * some of these fields for null before use.
     */
    private void FindViews(FrameLayout FragmentView)
    {
        txt_custom_end_date=FragmentView.findViewById(R.id.txt_custom_end_date);
        txt_custom_start_date=FragmentView.findViewById(R.id.txt_custom_start_date);
        view_custom_date_line=FragmentView.findViewById(R.id.view_custom_date_line);
        txt_current_date_template  =FragmentView.findViewById(R.id.txt_current_date_template);
        img_wg_home_arrow  =FragmentView.findViewById(R.id.img_wg_home_arrow);
        swipeLayout=FragmentView.findViewById(R.id.swiperefresh_home);
        toggle_daily=FragmentView.findViewById(R.id.toggle_daily);
        toggle_monthly=FragmentView.findViewById(R.id.toggle_monthly);
        toggle_yearly=FragmentView.findViewById(R.id.toggle_yearly);
        wb_txt_balance=FragmentView.findViewById(R.id.wb_txt_balance);
        wb_txt_income=FragmentView.findViewById(R.id.wb_txt_income);
        wb_txt_expense=FragmentView.findViewById(R.id.wb_txt_expense);
        txt_main_balance=FragmentView.findViewById(R.id.txt_main_balance);
        txt_main_income=FragmentView.findViewById(R.id.txt_main_income);
        txt_main_expense = FragmentView.findViewById(R.id.txt_main_expense);
        lbl_group_expenses = FragmentView.findViewById(R.id.lbl_group_expenses);
        exList = FragmentView.findViewById(R.id.expan_view_group_items);
        rd = FragmentView.findViewById(R.id.wb_rd_grp);
        myFab = FragmentView.findViewById(R.id.fab_main_addpayment);
        wb_click_income = FragmentView.findViewById(R.id.homewgbal);
        img_change_date_type=FragmentView.findViewById(R.id.img_change_type);
        img_home_sort_catgroup=FragmentView.findViewById(R.id.img_home_sort_catgroup);
    }

    SwipeRefreshLayout swipeLayout;
    NonScrollExpandableListView exList;
    RadioGroup rd;
    ImageView img_wg_home_arrow;
    ImageView img_change_date_type;
    ImageView img_home_sort_catgroup;
    RadioButton toggle_daily;
    RadioButton toggle_monthly;
    RadioButton toggle_yearly;
    TextView wb_txt_balance;
    TextView wb_txt_income;
    TextView wb_txt_expense;
    TextView txt_main_balance;
    TextView txt_main_expense;
    TextView txt_main_income;
    TextView lbl_group_expenses;
    TextView txt_current_date_template;
    TextView txt_custom_start_date;
    TextView txt_custom_end_date;
    View view_custom_date_line;
    CardView wb_click_income;
    FloatingActionButton myFab;
    View FragmentView;

    /**
     * Forwards the uri to mListener when one is set; with no listener nothing happens.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Paired with the unregister in onDetach, so broadcasts sent with the action
        // "custom-event-name" reach mMessageReceiver only while the fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));
        super.onAttach(context);
       }

    @Override
    public void onDetach() {
        // Must release the same receiver registered in onAttach; LocalBroadcastManager otherwise
        // keeps it and keeps calling this fragment after detach.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback the host can implement to receive a uri through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onRefresh()
    {
        // Pull-to-refresh forces both caches to reload. The loads run on worker threads, so the
        // spinner is turned off as soon as they are started, not when the data arrive.
        menu_main_refresh();
        // Looks the layout up through the activity rather than the cached field; the null check
        // covers the case where the activity has no such view.
        SwipeRefreshLayout swipeLayout = getActivity().findViewById(R.id.swiperefresh_home);
        if(swipeLayout!=null)
            swipeLayout.setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);

            //Tint all menu icons white.
        for(int i=0; i < menu.size(); i++){
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if(drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorFlatWhite), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        Log.d(TAG, "onOptionsItemSelected: ");
        switch (id)
        {
            case R.id.menu_main_settings:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                this.startActivity(intent);
                break;
            case R.id.menu_main_refresh:
                menu_main_refresh();
                break;
            // Items this fragment does not handle go to the superclass and its result is returned;
            // handled items return true to consume the tap.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Sets both flags so the totals and the category report are read again, then refreshes the
     * data and re-applies which date controls are visible.
     */
    private void menu_main_refresh()
    {
        HomeFragment.WidgetBalanceInfoNeedsRefresh=true;
        HomeFragment.currentCategoryGroupReportInfoNeedsRefresh =true;
        RefreshWidgetBalance();
        RefreshCustomDateTypes();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, since every step writes into cached views.
        LoadFragmentData(view);
    }

    /**
     * Only errors thrown while starting the threads reach these catches; failures inside the
     * worker threads are not caught here.
     */
    private void LoadFragmentData(View view)
    {
        try {
            ShowHomeTab(view);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        catch (Throwable t)
        {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    /**
     * Starts two background threads that run in parallel. The first applies labels and wires
     * listeners, then sets the initial dates and shows or hides the custom-date views on the UI
     * thread. The second loads the balance widget. synchronized only guards the thread start, not
     * the work inside the threads.
     */
    private synchronized  void ShowHomeTab(View view)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // PrepareLanguage posts most label texts to the UI thread and sets the
                // group-expenses label directly.
                PrepareLanguage();
                // SetOnClicks sets listeners from this worker thread and reads no activity: the
                // activity is gone if the user left before this pass got here.
                SetOnClicks();
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                // The date labels are set on the UI thread: a shown view may be changed there only.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fills the start and end fields from the dates stored for the current
                        // account and sets the sort arrow.
                        SetInitialData();
                        // Shows either the day/month/year radio group or the custom-date controls,
                        // depending on the stored mode.
                        RefreshCustomDateTypes();
                    }
                });

            }
        }).start();
        // Runs in parallel with the first worker, with no fixed order between them. If SetOnClicks
        // has already attached the group listener and RefreshWidgetBalance changes the checked
        // button, that listener fires, stores the index and runs RefreshWidgetBalance once more.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RefreshWidgetBalance();
            }
        }).start();
    }


    private void SetInitialData()
    {
        txt_custom_start_date.setText(HelperFunctions.DateToString(getCustomStartDate()));
        txt_custom_end_date.setText(HelperFunctions.DateToString(getCustomEndDate()));
        // Posts its own change to the UI thread, so it works whether it is called from there or
        // from a worker.
        RefreshSortByCatGroupIcon();
    }

    //Yearly Getters
    public Date getFirstDayOfYear(Date date) {
        try {
            Calendar calendar = Calendar.getInstance();// get calendar instance
            calendar.setTime(date);
             calendar.set(Calendar.DAY_OF_YEAR, 1);
            date = calendar.getTime();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            date = new Date();
        }

        return date;
    }


    /**
     * Moves to day 1 of the same month with the time of day kept; on failure, such as a null date,
     * it records the error and returns the current moment.
     */
    public Date getFirstDayOfTheMonth(Date date) {
        try {
            Calendar calendar = Calendar.getInstance();// get calendar instance
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            date= calendar.getTime();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            date = new Date();
        }

        return date;
    }


    /**
     * Steps forward a month, goes to day 1, then back one day, which always lands on the last day
     * of the input's month. For 31 January: plus one month clamps to the end of February, day 1
     * gives 1 February, minus one day gives 31 January. Time of day is kept.
     */
    public Date getLastDayOfTheMonth(Date date) {
        try {
            Calendar calendar = Calendar.getInstance();// get calendar instance
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            date = calendar.getTime();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            date = new Date();
        }

        return date;
    }


    /**
     * Same method by years: from 29 February, plus a year clamps to 28 February, day 1 of that
     * year gives 1 January, minus a day gives 31 December of the input's year.
     */
    public Date getLastDayOfYear(Date date) {
        try {
            Calendar calendar = Calendar.getInstance();// get calendar instance
            calendar.setTime(date);
            calendar.add(Calendar.YEAR, 1);
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            date = calendar.getTime();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            date = new Date();
        }

        return date;
    }


    /**
     * Reacts to the "action" extra of local broadcasts. Expense additions, edits and removals
     * rerun RefreshWidgetBalance; an account change sets both refresh flags first through
     * menu_main_refresh; a language change reapplies the labels.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("action");
            if (action.equals("ExpenseAdded") || action.equals("ExpenseEdited") || action.equals("ExpenseRemoved")) {
                RefreshWidgetBalance();
            }
            if (action.equals("AccountChanged")) {
                menu_main_refresh();
            }
            if (action.equals("LanguageChanged")) {
                PrepareLanguage();
            }
            Log.d("receiver", "Home Fragment: ");
        }
    };

    boolean loadedonce=false;

    /**
     * Replaces the popup titles with localized text. findItem returns null for an id the menu
     * lacks, so menu_popup_date_filter_templates must define all nine items.
     */
    private  void SetMenuLabelsDateFilter(PopupMenu popupMenu)
    {
        MenuItem dft_today=popupMenu.getMenu().findItem(R.id.dft_today);
        MenuItem dft_lastyear=popupMenu.getMenu().findItem(R.id.dft_lastyear);
        MenuItem dft_tomorrow=popupMenu.getMenu().findItem(R.id.dft_tomorrow);
        MenuItem dft_lastmonth=popupMenu.getMenu().findItem(R.id.dft_lastmonth);
        MenuItem dft_nextmonth=popupMenu.getMenu().findItem(R.id.dft_nextmonth);
        MenuItem dft_thismonth=popupMenu.getMenu().findItem(R.id.dft_thismonth);
        MenuItem dft_yesterday=popupMenu.getMenu().findItem(R.id.dft_yesterday);
        MenuItem dft_nofilter=popupMenu.getMenu().findItem(R.id.dft_nofilter);
        MenuItem dft_thisyear=popupMenu.getMenu().findItem(R.id.dft_thisyear);

        dft_today.setTitle(AppLanguages.Read("lbl_date_template_today"));
        dft_lastyear.setTitle(AppLanguages.Read("lbl_date_template_lastyear"));
        dft_tomorrow.setTitle(AppLanguages.Read("lbl_date_template_tomorrow"));
        dft_lastmonth.setTitle(AppLanguages.Read("lbl_date_template_lastmonth"));
        dft_nextmonth.setTitle(AppLanguages.Read("lbl_date_template_nextmonth"));
        dft_thismonth.setTitle(AppLanguages.Read("lbl_date_template_thismonth"));
        dft_yesterday.setTitle(AppLanguages.Read("lbl_date_template_yesterday"));
        dft_nofilter.setTitle(AppLanguages.Read("lbl_date_template_nofilter"));
        dft_thisyear.setTitle(AppLanguages.Read("lbl_date_template_thisyear"));
    }


    /**
     * Formats as day.month.year with leading zeros, for example the fifth of March as "05.03."
     * plus the year. SetDateInterval parses these strings back with the same "dd.MM.yyyy" pattern,
     * so the two must stay in step.
     */
    public String FormatDateToMyFormat(Date date)
    {
        SimpleDateFormat format =
                new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return format.format(date);
    }
    /**
     * Shows the localized name of the chosen preset, using the same keys as the popup titles; a
     * value not listed leaves the text as it was.
     */
    private void RefreshDateFilterLabel()
    {
        switch (currentdatefiltertemplate)
        {
            case ThisYear:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_thisyear"));
                break;
            case ThisMonth:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_thismonth"));
                break;
            case Today:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_today"));
                break;
            case Yesterday:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_yesterday"));
                break;
            case Tomorrow:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_tomorrow"));
                break;
            case LastYear:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_lastyear"));
                break;
            case LastMonth:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_lastmonth"));
                break;
            case NextMonth:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_nextmonth"));
                break;
            case NoFilter:
                txt_current_date_template.setText(AppLanguages.Read("lbl_date_template_nofilter"));
                break;
        }
    }
    /**
     * Writes both bounds into the text fields as "dd.MM.yyyy", then parses that text back to store
     * the dates per account, so the text fields are the single source for what gets saved. It ends
     * by flagging both caches and refreshing.
     */
    private void SetDateInterval()
    {
        switch (currentdatefiltertemplate)
        {
            case ThisYear:
                // The pattern starts with a dot, so "01.01" plus ".yyyy" yields "01.01." and the
                // current year.
                SimpleDateFormat sdf = new SimpleDateFormat(".yyyy",Locale.ENGLISH);
                 Calendar cal;
                txt_custom_start_date.setText("01.01" +sdf.format(new Date()));
                txt_custom_end_date.setText( FormatDateToMyFormat(getLastDayOfYear(new Date())));
                break;
            case ThisMonth:
                // "01" plus ".MM.yyyy" gives the first of the current month, for instance "01.07."
                // and the year in July.
                sdf = new SimpleDateFormat(".MM.yyyy",Locale.ENGLISH);
                txt_custom_start_date.setText("01" +sdf.format(new Date()));
                txt_custom_end_date.setText( FormatDateToMyFormat(getLastDayOfTheMonth(new Date())));
                break;
            case Today:
                // cal is the current moment too, so start and end are the same day.
                sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.ENGLISH);
                cal = Calendar.getInstance();
                // Today, Yesterday and Tomorrow each start and end on their one day: the end
                // bound is inclusive (GetDateFilter), so a next-day end would count two days.
                txt_custom_start_date.setText(sdf.format(new Date()));
                txt_custom_end_date.setText(sdf.format(cal.getTime()));
                break;
            case Yesterday:
                sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.ENGLISH);
                cal = Calendar.getInstance();
                // Calendar carries across month and year ends: on 1 March this gives the last day
                // of February.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                txt_custom_start_date.setText(sdf.format(cal.getTime()));
                txt_custom_end_date.setText(sdf.format(cal.getTime()));
                break;
            case Tomorrow:
                sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.ENGLISH);
                cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, 1);
                txt_custom_start_date.setText(sdf.format(cal.getTime()));
                txt_custom_end_date.setText(sdf.format(cal.getTime()));
                break;
            case LastYear:
                sdf = new SimpleDateFormat(".yyyy",Locale.ENGLISH);
                cal=Calendar.getInstance();
                cal.add(Calendar.YEAR,-1);
                txt_custom_start_date.setText("01.01" +sdf.format(cal.getTime()));
                txt_custom_end_date.setText( FormatDateToMyFormat(getLastDayOfYear(cal.getTime())));
                break;
            case LastMonth:
               // Unlike the yearly case the pattern has no leading dot, so the prefix is "01.". In
               // January, subtracting a month gives December of the previous year, so both bounds
               // fall in that December.
               sdf = new SimpleDateFormat("MM.yyyy",Locale.ENGLISH);
                cal=Calendar.getInstance();
                cal.add(Calendar.MONTH,-1);
                txt_custom_start_date.setText("01." +sdf.format(cal.getTime()));
                txt_custom_end_date.setText( FormatDateToMyFormat(getLastDayOfTheMonth(cal.getTime())));
                break;
            case NextMonth:
                sdf = new SimpleDateFormat("MM.yyyy",Locale.ENGLISH);
                cal=Calendar.getInstance();
                cal.add(Calendar.MONTH,1);
                txt_custom_start_date.setText("01." +sdf.format(cal.getTime()));
                txt_custom_end_date.setText( FormatDateToMyFormat(getLastDayOfTheMonth(cal.getTime())));
                break;
            case NoFilter:
                // A fixed wide span stands for no limit; it is stored like any other preset range.
                txt_custom_start_date.setText("01.01.1900" );
                txt_custom_end_date.setText("01.01.2100");
                break;

        }

        // MainActivity.SelectedAccount must be set here, as its ID is read without a check. The
        // keys match getCustomStartDate and getCustomEndDate when an account is selected.
        AppSettings.SetDateSetting("CustomStartDate" + MainActivity.SelectedAccount.ID, HelperFunctions.StringToDate(txt_custom_start_date.getText().toString(), "dd.MM.yyyy"));
        AppSettings.SetDateSetting("CustomEndDate" + MainActivity.SelectedAccount.ID, HelperFunctions.StringToDate(txt_custom_end_date.getText().toString(), "dd.MM.yyyy"));

        WidgetBalanceInfoNeedsRefresh=true;
        currentCategoryGroupReportInfoNeedsRefresh=true;
        RefreshWidgetBalance();
    }
    /**
     * The listeners attached here are called later on the UI thread, even though this method runs
     * on a worker.
     */
    private void SetOnClicks()
    {
        rd.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The stored value is the button's position among the group's children, which
                // RefreshWidgetBalance feeds back to getChildAt, so the child order in the layout
                // defines the saved meaning. With no button checked, checkedId is -1, the lookup
                // finds nothing and indexOfChild gives -1.
                View radioButton = group.findViewById(checkedId);
                int idx = group.indexOfChild(radioButton);

                     // Without an account the choice is not saved, but the display still
                     // refreshes.
                     if (MainActivity.SelectedAccount != null) {
                        AppSettings.SetHomeRGSelectedIndex(MainActivity.SelectedAccount.ID, idx);
                     }
                WidgetBalanceInfoNeedsRefresh = true;
                HomeFragment.currentCategoryGroupReportInfoNeedsRefresh = true;
                RefreshWidgetBalance();
            }

        });


        // The fragment itself handles pull-to-refresh through onRefresh.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.colorFlatBlue,
                R.color.colorFlatGreen,
                R.color.colorFlatYellow,
                R.color.colorFlatRed);
        try {
            // The add button opens PaymentActivity; a layout without it just gets no listener.
            if (myFab != null) {
                myFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent singleFileIntent = new Intent(getActivity(), PaymentActivity.class);
                        startActivity(singleFileIntent);
                    }

                });
            }
        }
        catch (Throwable t)
        {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
        txt_current_date_template.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each tap, anchored to the preset label.
                PopupMenu popupMenu=new PopupMenu(getActivity(),txt_current_date_template);
                popupMenu.inflate(R.menu.menu_popup_date_filter_templates);
                SetMenuLabelsDateFilter(popupMenu);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // An id not listed leaves the preset unchanged, and the interval is still
                        // recomputed from it.
                        switch (item.getItemId()) {
                            case  R.id.dft_today:
                                currentdatefiltertemplate= ExpenseFilterActivity.DateFilterTemplate.Today;
                                break;
                            case R.id.dft_lastyear:
                                currentdatefiltertemplate = ExpenseFilterActivity.DateFilterTemplate.LastYear;
                                break;
                            case R.id.dft_thisyear:
                                currentdatefiltertemplate = ExpenseFilterActivity.DateFilterTemplate.ThisYear;
                                break;
                            case R.id.dft_tomorrow:
                                currentdatefiltertemplate= ExpenseFilterActivity.DateFilterTemplate.Tomorrow;
                                break;
                            case R.id.dft_lastmonth:
                                currentdatefiltertemplate = ExpenseFilterActivity.DateFilterTemplate.LastMonth;
                                break;
                            case R.id.dft_nextmonth:
                                currentdatefiltertemplate = ExpenseFilterActivity.DateFilterTemplate.NextMonth;
                                break;
                            case R.id.dft_thismonth:
                                currentdatefiltertemplate = ExpenseFilterActivity.DateFilterTemplate.ThisMonth;
                                break;
                            case R.id.dft_yesterday:
                                currentdatefiltertemplate= ExpenseFilterActivity.DateFilterTemplate.Yesterday;
                                break;
                            case R.id.dft_nofilter:
                                currentdatefiltertemplate= ExpenseFilterActivity.DateFilterTemplate.NoFilter;
                                break;

                        }

                        // The interval is stored and the reload started before the label is
                        // updated.
                        SetDateInterval();
                        RefreshDateFilterLabel();
                        return false;
                    }
                });
                popupMenu.show();
            }

        });

        // Tapping the totals card opens the history for the current range.
        wb_click_income.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowWidgetInHistory();

            }
        });

        img_change_date_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    ChangeDateType();
            }
        });

        txt_custom_start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored start date. Calendar.MONTH and the dialog both
                // count months from zero, so the value passes through unchanged.
                Calendar myCalendar = HelperFunctions.toCalendar(getCustomStartDate());
                DatePickerDialog  dpd =  new DatePickerDialog(getActivity(), callbackstart, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });



        txt_custom_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar myCalendar = HelperFunctions.toCalendar(getCustomEndDate());
                // Same for the end date, with callbackend saving the choice.
                DatePickerDialog dpd =  new DatePickerDialog(getActivity(), callbackend, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        img_home_sort_catgroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu=new PopupMenu(getActivity(),img_home_sort_catgroup);
                popupMenu.inflate(R.menu.menu_popup_sort_type_category_groups);
                SetMenuLabels(popupMenu);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Codes 0 amount, 1 count and 2 name match the switch in
                        // ReadCategoryGroupReport; an unknown item falls back to 0.
                        int sortby=0;
                        int current=AppSettings.GetIntSettingByAccount("SortBy",0);
                        switch (item.getItemId()) {
                            case  R.id.home_ctgrp_sortby_amount:
                                sortby=0;
                                break;
                            case R.id.home_ctgrp_sortby_count:
                                sortby=1;
                                break;
                            case R.id.home_ctgrp_sortby_name:
                                sortby=2;
                                break;
                        }

                        // Picking the current key again flips the direction; picking another key
                        // resets to descending. From amount descending, tapping amount gives
                        // ascending, then tapping name gives name descending.
                        if (current==sortby)
                        {
                            boolean currDirection= AppSettings.GetBooleanSettingByAccount("SortDirection",false);
                            AppSettings.SetSettingsByAccount("SortDirection",!currDirection);
                        }
                        else
                            AppSettings.SetSettingsByAccount("SortDirection",false);
                        // The icon depends only on the direction, which is already saved above, so
                        // updating it before SortBy is stored is fine.
                        RefreshSortByCatGroupIcon();
                        AppSettings.SetSettingsByAccount("SortBy",sortby);
                        // The report is reread here, on the UI thread, without setting the refresh
                        // flag, so the RefreshWidgetBalance worker then shows this freshly sorted
                        // list instead of reading it again.
                        ReadCategoryGroupReport();
                        RefreshWidgetBalance();
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Shows an up arrow when the stored direction is ascending and a down arrow otherwise. The
     * change is posted to the UI thread, and is skipped when the fragment has no activity.
     */
    private void RefreshSortByCatGroupIcon()
    {
        boolean direction= AppSettings.GetBooleanSettingByAccount("SortDirection",false);
        final FragmentActivity a= getActivity();
       if(a!=null)
       {
           if (direction)
               a.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       img_home_sort_catgroup.setImageResource(R.drawable.ic_arrow_upward_black_24dp);
                   }
               });
           else
               a.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       img_home_sort_catgroup.setImageResource(R.drawable.ic_arrow_downward_black_24dp);
                   }
               });
       }

    }

    /**
     * Localizes the three sort choices; all three ids must exist in
     * menu_popup_sort_type_category_groups or findItem returns null.
     */
    private void SetMenuLabels(PopupMenu popupMenu)
    {
        MenuItem home_ctgrp_sortby_amount=popupMenu.getMenu().findItem(R.id.home_ctgrp_sortby_amount);
        MenuItem home_ctgrp_sortby_count=popupMenu.getMenu().findItem(R.id.home_ctgrp_sortby_count);
        MenuItem home_ctgrp_sortby_name=popupMenu.getMenu().findItem(R.id.home_ctgrp_sortby_name);

        home_ctgrp_sortby_amount.setTitle(AppLanguages.Read("amount"));
        home_ctgrp_sortby_count.setTitle(AppLanguages.Read("count"));
        home_ctgrp_sortby_name.setTitle(AppLanguages.Read("name"));
    }

    /**
     * Toggles the stored mode rather than the field, saves it, then switches the visible controls
     * and reloads with both caches flagged.
     */
    private  void ChangeDateType()
    {
        IsCustomDate=!AppSettings.GetIsCustomDate();
        AppSettings.SetIsCustomDate(IsCustomDate);
        RefreshCustomDateTypes();
        WidgetBalanceInfoNeedsRefresh=true;
        currentCategoryGroupReportInfoNeedsRefresh=true;
        RefreshWidgetBalance();
    }


    /**
     * Custom mode hides the radio group and shows the two date fields, the line between them, the
     * preset label and the arrow; the other mode does the reverse. It touches views, and its
     * callers here run it on the UI thread.
     */
    private void RefreshCustomDateTypes()
    {
            if (AppSettings.GetIsCustomDate()) {
                if (rd != null)
                    rd.setVisibility(View.GONE);
                if (txt_custom_end_date != null)
                    txt_custom_end_date.setVisibility(View.VISIBLE);
                if (txt_custom_start_date != null)
                    txt_custom_start_date.setVisibility(View.VISIBLE);
                if (view_custom_date_line != null)
                    view_custom_date_line.setVisibility(View.VISIBLE);
                if (txt_current_date_template != null)
                    txt_current_date_template.setVisibility(View.VISIBLE);
                if (img_wg_home_arrow != null)
                    img_wg_home_arrow.setVisibility(View.VISIBLE);
            } else {
                if (rd != null)
                    rd.setVisibility(View.VISIBLE);
                if (txt_custom_end_date != null)
                    txt_custom_end_date.setVisibility(View.GONE);
                if (txt_custom_start_date != null)
                    txt_custom_start_date.setVisibility(View.GONE);
                if (view_custom_date_line != null)
                    view_custom_date_line.setVisibility(View.GONE);
                if (txt_current_date_template != null)
                    txt_current_date_template.setVisibility(View.GONE);
                if (img_wg_home_arrow != null)
                    img_wg_home_arrow.setVisibility(View.GONE);
            }
    }

    /**
     * Starts from the current moment and replaces the date fields, so the stored start keeps the
     * current time of day. GetDateFilter formats only the day, so that time does not affect the
     * query.
     */
    DatePickerDialog.OnDateSetListener callbackstart = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Date date = myCalendar.getTime();
            AppSettings.SetDateSetting("CustomStartDate" + MainActivity.SelectedAccount.ID,date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.ENGLISH);
            txt_custom_start_date.setText(sdf.format(date));
            WidgetBalanceInfoNeedsRefresh=true;
            currentCategoryGroupReportInfoNeedsRefresh=true;
            RefreshWidgetBalance();
        }
    };


    /**
     * Mirrors callbackstart for the end bound, under the key "CustomEndDate" plus the account ID.
     */
    DatePickerDialog.OnDateSetListener callbackend = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Date date = myCalendar.getTime();
            AppSettings.SetDateSetting("CustomEndDate" + MainActivity.SelectedAccount.ID,date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy",Locale.ENGLISH);
            txt_custom_end_date.setText(sdf.format(date));
            WidgetBalanceInfoNeedsRefresh=true;
            currentCategoryGroupReportInfoNeedsRefresh=true;
            RefreshWidgetBalance();
        }
    };

    /**
     * The cast requires the host activity to be MainActivity.
     */
    private  void ShowWidgetInHistory()
    {
        ExpenseFilter historyFilter=getExpenseFilter();
        ((MainActivity)getActivity()).ShowHistoryWithNewFilter(historyFilter);
    }


    /**
     * Uses the range last computed by GetFilterRangeDates, so it reflects the most recent refresh
     * and is null before the first one.
     */
    private ExpenseFilter getExpenseFilter()
    {
        //Load The Filter To Show The History
        Date stDate=HomeFragment.BalanceStartDate;
        Date endDate=HomeFragment.BalanceEndDate;
        return GetFilter(stDate,endDate);
    }
    /**
     * Custom mode takes the stored dates; otherwise the range follows MainActivity.balanceType. If
     * balanceType is none of the three values, the previous range is kept.
     */
    private void GetFilterRangeDates()
    {
        if (AppSettings.GetIsCustomDate())
            {
            BalanceStartDate = getCustomStartDate();
            BalanceEndDate = getCustomEndDate();
            }
        else {
        if (MainActivity.balanceType == BalanceType.Daily) {
            // Both bounds are the current moment; since GetDateFilter keeps only the day, this
            // covers today.
            BalanceStartDate = new Date();
            BalanceEndDate = new Date();
            }
        else if (MainActivity.balanceType == BalanceType.Monthly) {
            BalanceStartDate = getFirstDayOfTheMonth(new Date());
            BalanceEndDate = getLastDayOfTheMonth(new Date());
            }
        else if (MainActivity.balanceType == BalanceType.Yearly) {
            BalanceStartDate = getFirstDayOfYear(new Date());
            BalanceEndDate = getLastDayOfYear(new Date());
            }
          }

    }

    /**
     * With no account selected, the key has no ID suffix and reads a shared setting.
     */
    private Date getCustomEndDate()
    {
        return AppSettings.GetDateSetting((MainActivity.SelectedAccount != null ? "CustomEndDate" + MainActivity.SelectedAccount.ID : "CustomEndDate"));
    }

    private Date getCustomStartDate()
    {
        return AppSettings.GetDateSetting((MainActivity.SelectedAccount != null ? "CustomStartDate" + MainActivity.SelectedAccount.ID : "CustomStartDate"));
    }

    /**
     * Builds a filter that carries only the two dates; every other field keeps its default.
     */
    private ExpenseFilter GetFilter(Date start, Date end)
    {
        ExpenseFilter historyFilter=new ExpenseFilter();
        historyFilter.PaymentStartDate =start;
        historyFilter.PaymentEndDate =end;
        return  historyFilter;
    }


    /**
     * The first block is posted to the UI thread; a failure to post it is recorded, and the second
     * block still runs because it has its own try.
     */
    private void PrepareLanguage() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggle_daily.setText(AppLanguages.Read("toggle_daily"));
                    toggle_monthly.setText(AppLanguages.Read("toggle_monthly"));
                    toggle_yearly.setText(AppLanguages.Read("toggle_yearly"));
                    wb_txt_balance.setText(AppLanguages.Read("lbl_wb_balance"));
                    wb_txt_income.setText(AppLanguages.Read("lbl_wb_income"));
                    wb_txt_expense.setText(AppLanguages.Read("lbl_wb_expense"));
                    // The preset label gets a generic text here; RefreshDateFilterLabel replaces
                    // it only after a preset is picked.
                    txt_current_date_template.setText(AppLanguages.Read("lbl_filter_date"));
                }
            });
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
                // Set directly on the calling thread, which is a worker when called from
                // ShowHomeTab.
                lbl_group_expenses.setText(AppLanguages.Read("lbl_group_expenses"));
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * The order matters: restore the radio choice, derive balanceType from it, compute the range
     * from balanceType, and copy it into the shared filter. All of this happens before the workers
     * start, so they read the fresh static range through GetDateFilter.
     */
    private void  RefreshWidgetBalance()
    {
       try {
           RadioButton radioButton;
             if (rd != null) {
                 // The index is the one stored per account by the group listener; an out-of-range
                 // index yields null and nothing gets checked. A null SelectedAccount throws here,
                 // and that is recorded.
                 radioButton = (RadioButton) rd.getChildAt(AppSettings.GetHomeRGSelectedIndex(MainActivity.SelectedAccount.ID));
                 if (radioButton != null)
                     radioButton.setChecked(true);
             }
       }
       catch (Exception e)
       {
           FirebaseCrashlytics.getInstance().recordException(e);
       }

        GetBalanceType();
        GetFilterRangeDates();
        SetCurrentExpenseFilter();
        // The activity is gone if the user left before this load (ShowHomeTab's worker) got here.
        final FragmentActivity a = getActivity();
        if (a == null) return;
        // The UI thread only starts the worker; the database read itself runs off the UI thread.
        a.runOnUiThread(new Runnable()
      {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //Not Blocking UI Thread :))
                            if (currentWidgetBalanceInfo == null || WidgetBalanceInfoNeedsRefresh) {
                                // The flag is cleared before the load, so a request that arrives
                                // during the load sets it again and triggers another load next
                                // time.
                                WidgetBalanceInfoNeedsRefresh = false;
                                GetWidgetBalanceData();
                            }
                            // Runs even when the cache is reused, so switching between day, month
                            // and year only picks a different part of the cached totals.
                            ShowHomeMainWidget();
                        }
                    }).start();
                }
      }
        );

        a.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Not Blocking UI Thread :))
                        Log.d(TAG, "run: ShowCategoryGroup start,currentCategoryGroupReportInfoNeedsRefresh="+Boolean.toString(currentCategoryGroupReportInfoNeedsRefresh));
                        if (currentCategoryGroupReportInfoNeedsRefresh) {
                            // Same pattern as the totals: clearing first keeps a request made
                            // during the read; otherwise the existing categoryGroups list is shown
                            // again.
                            currentCategoryGroupReportInfoNeedsRefresh = false;
                            ReadCategoryGroupReport();
                            Log.d(TAG, "run: ShowCategoryGroup");
                        }
                        ShowCategoryGroup();
                    }
                }).start();
            }
        }
        );
    }


    /**
     * Writes the static cache through this; with no account selected, the previous value stays.
     */
    private void GetWidgetBalanceData()
    {
        DataBaseFunctions data=new DataBaseFunctions();
        if (MainActivity.SelectedAccount != null)
            this.currentWidgetBalanceInfo = data.GetWidgetBalanceInfo(MainActivity.SelectedAccount.ID);
    }


    /**
     * Copies only the two dates into the shared Expense.CurrentExpenseFilter, creating it when
     * absent; any other fields of an existing filter are kept.
     */
    private void SetCurrentExpenseFilter()
    {
        ExpenseFilter f=getExpenseFilter();
        if(Expense.CurrentExpenseFilter==null)
            Expense.CurrentExpenseFilter=new ExpenseFilter();
        Expense.CurrentExpenseFilter.PaymentStartDate =f.PaymentStartDate;
        Expense.CurrentExpenseFilter.PaymentEndDate =f.PaymentEndDate;
    }

    /**
     * Maps the checked button to MainActivity.balanceType; with nothing checked (-1), the previous
     * type remains.
     */
    private  void GetBalanceType()
    {
        if(rd!=null) {
            switch (rd.getCheckedRadioButtonId()) {
                case R.id.toggle_daily:
                    MainActivity.balanceType = BalanceType.Daily;
                    break;
                case R.id.toggle_monthly:
                    MainActivity.balanceType = BalanceType.Monthly;
                    break;
                case R.id.toggle_yearly:
                    MainActivity.balanceType = BalanceType.Yearly;
                    break;
            }
        }
    }


    /**
     * Custom mode uses the custom part of the cache; otherwise the checked button picks daily,
     * monthly or yearly, and an unknown id shows empty values. Each value is shown with a space
     * and the account's currency after it.
     */
    private void ShowHomeMainWidget()
    {
        if(rd!=null && HomeFragment.currentWidgetBalanceInfo!=null) {
            final String balance;
            final String income;
            final String expense;
            if(AppSettings.GetIsCustomDate())
            {
                income = HomeFragment.currentWidgetBalanceInfo.custom.Income;
                expense = HomeFragment.currentWidgetBalanceInfo.custom.Expense;
                balance = HomeFragment.currentWidgetBalanceInfo.custom.Balance;
            }
            else {
                 switch (rd.getCheckedRadioButtonId()) {
                     case R.id.toggle_daily:
                         income = HomeFragment.currentWidgetBalanceInfo.daily.Income;
                         expense = HomeFragment.currentWidgetBalanceInfo.daily.Expense;
                         balance = HomeFragment.currentWidgetBalanceInfo.daily.Balance;
                         break;
                     case R.id.toggle_monthly:
                         income = HomeFragment.currentWidgetBalanceInfo.monthly.Income;
                         expense = HomeFragment.currentWidgetBalanceInfo.monthly.Expense;
                         balance = HomeFragment.currentWidgetBalanceInfo.monthly.Balance;
                         break;
                     case R.id.toggle_yearly:
                         income = HomeFragment.currentWidgetBalanceInfo.yearly.Income;
                         expense = HomeFragment.currentWidgetBalanceInfo.yearly.Expense;
                         balance = HomeFragment.currentWidgetBalanceInfo.yearly.Balance;
                         break;
                     default:
                         income = "";
                         expense = "";
                         balance = "";
                         break;
                 }
              }
            // The fragment may have left its activity while the worker ran; the texts are then
            // skipped.
            FragmentActivity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(txt_main_balance!=null)
                            txt_main_balance.setText(balance + " " + MainActivity.SelectedAccount.Currency);

                        if(txt_main_income!=null)
                        txt_main_income.setText(income + " " + MainActivity.SelectedAccount.Currency);

                         if(txt_main_expense!=null)
                        txt_main_expense.setText(expense + " " + MainActivity.SelectedAccount.Currency);
                    }
                });
            }
        }
    }

    /**
     * Builds a SQL fragment that starts with " and", so it must follow an existing where
     * condition. The start test compares the stored text with DATE('yyyy-MM-dd'); a value with a
     * time on the start day sorts after the bare date and matches. The end test compares only the
     * first ten characters, so any time on the end day matches.
     */
    private static String GetDateFilter()
    {
        String str="";
        //Filter
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
        //SELCTED DATES
        if(BalanceStartDate!=null)
            str+=" and t1.payment_date >= DATE('"+format.format(BalanceStartDate)+"')";
        if(BalanceEndDate!=null)
            str+=" and substr(t1.payment_date,1,10)  <= DATE('"+format.format(BalanceEndDate)+"')";
        //END DATES
        return str;
    }

    /**
     * The list given to the adapter. ReadCategoryGroupReport replaces it with a new list instead
     * of changing it in place, so an adapter made earlier keeps the old rows.
     */
    ArrayList<CategoryGroups> categoryGroups=new ArrayList<CategoryGroups>();
    /**
     * Synchronized on this fragment together with ShowCategoryGroup, so a read and a show never
     * overlap; ShowCategoryGroup can call this while holding the lock because Java locks are
     * reentrant.
     */
    private synchronized void ReadCategoryGroupReport()
    {
        try {
            int SortBy=AppSettings.GetIntSettingByAccount("SortBy",0);
            boolean ascending= AppSettings.GetBooleanSettingByAccount("SortDirection",false);
            ///SORT BY
            String orderby="";
            String sql="";
                switch (SortBy)
                {
                    case 0:
                        orderby=" coalesce(sum(case when t1.type='P' then t1.amount else t1.amount end),0) ";
                        break;
                    case 1:
                        // Orders by the number of rows in each category.
                        orderby="  count(1)  ";
                        break;
                    case 2:
                        orderby="  t3.name  ";
                        break;
                }
           if (ascending)
               orderby+=" ASC";
            else
               orderby+=" DESC";

        // One row per category: its id, icon, signed total, name and row count, read below by
        // position 0 to 4. 'P' rows count as positive and every other type as negative, so a 'P'
        // of 100 and another entry of 30 give a balance of 70 and a count of 2. The left join
        // keeps rows whose category has no info row, with a null name.
        sql="select t1.category_id,t3.icon_path,coalesce(sum(case when t1.type='P' then t1.amount else t1.amount*-1 end),0) "+
                " balance , t3.name ,count(1) say "+
                " from expenses t1 "+
                " left join CATEGORY_INFO t3 on t3.id=t1.category_id"+
                " where  t1.account_id='"+ MainActivity.SelectedAccount.ID+"' "+
                "   " + GetDateFilter()+" "+
                " group by t1.category_id,t3.icon_path,t3.name order by "+orderby;

             String[][] table = DataBaseFunctions.gettable(sql);
             // The new list is assigned before the loop, so if a row fails to parse, the list
             // keeps the rows added before it.
             categoryGroups=new ArrayList<CategoryGroups>();
            for (int i=0;i<table.length;i++) {
                CategoryGroups categoryGroup=new CategoryGroups();
                categoryGroup.ID=Integer.valueOf(table[i][0]);
                // A null name means no CATEGORY_INFO row matched, so a localized placeholder name
                // and a fixed icon are used.
                if(table[i][3]!=null) {
                    categoryGroup.CategoryName = table[i][3];
                    categoryGroup.IconPath = table[i][1];
                }
                else {
                    categoryGroup.CategoryName = AppLanguages.Read(("lbl_uncategorized"));
                    categoryGroup.IconPath = "uncategorized.png";
                }
                categoryGroup.Balance =Double.valueOf(table[i][2]);
                categoryGroup.Count=Integer.valueOf(table[i][4]);
                // Each category loads its own entries with a further query, so one report runs one
                // query per category.
                categoryGroup.items=GetGroupItems(categoryGroup);
                categoryGroups.add(categoryGroup);
            }

        }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /**
     * An empty list triggers one more read before showing. The adapter is built on the calling
     * worker and attached on the UI thread.
     */
    private synchronized void ShowCategoryGroup() {
        Log.d("ShowCategoryGroup", "Start");
        final FragmentActivity a= getActivity();
        if(a==null)return;
         if(categoryGroups!=null && categoryGroups.size()==0)
              ReadCategoryGroupReport();//Empty Group Report
        final  ExpandableCategoryGroupAdapter exAdpt = new ExpandableCategoryGroupAdapter(a, categoryGroups);

         if (exList != null) {
             Log.d("ShowCategoryGroup", "setting adapater");
             a.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     exList.setAdapter(exAdpt);
                 }
             });
             Log.d("ShowCategoryGroup", "categoryGroups.size="+Integer.toString(categoryGroups.size()));
             // The long-click listener is attached again on each show, replacing the previous one.
             exList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                 @Override
                 public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                     if (categoryGroups.size() >= position - 1) {
                         try {
                             // position counts the rows of open groups too; the group is read from it.
                             int group = ExpandableListView.getPackedPositionGroup(exList.getExpandableListPosition(position));
                             String categoryid = Integer.toString(categoryGroups.get(group).ID);
                             //Load The Filter To Show The History
                             ExpenseFilter historyFilter = getExpenseFilter();
                             // Adds the pressed category to a filter built from the current range,
                             // so the history shows only that category's entries within it.
                             historyFilter.CategoryId = categoryid;
                             //Show History with new filter
                             ((MainActivity)getActivity()).ShowHistoryWithNewFilter(historyFilter);

                         } catch (Exception e) {
                             FirebaseCrashlytics.getInstance().recordException(e);
                         }
                     }
                     // Returning false leaves the long click unconsumed.
                     return false;
                 }
             });
         }
         else
         {
             Log.d("ShowCategoryGroup", "exList is null");
         }
    }


    /**
     * Loads one category's entries in the current range, newest first. Type 'P' marks an entry as
     * positive, and the date keeps the text before the first space, so a stored "date time" value
     * shows only its date. On a failure it returns the items parsed so far, possibly none.
     */
    private ArrayList<CategoryGroupItems> GetGroupItems(CategoryGroups group)
    {
        ArrayList<CategoryGroupItems> items=new ArrayList<CategoryGroupItems>();

        try {
            String sql="select t1.type, t1.amount, t1.payment_date,t1.id"+
                    " from expenses t1 "+
                    " left join CATEGORY_INFO t3 on t3.id=t1.category_id"+
                    " where t1.category_id='"+group.ID+"' and t1.account_id='"+ MainActivity.SelectedAccount.ID+"' "+
                    "   " +GetDateFilter() + " "+
                    " order by t1.payment_date desc";

            String[][] table = DataBaseFunctions.gettable(sql);


            for (int i=0;i<table.length;i++) {
                CategoryGroupItems item =new CategoryGroupItems();
                item.amount=Double.valueOf(table[i][1]);
                item.ispositive=table[i][0].equals("P");
                item.date=table[i][2].split(" ")[0];
                item.ExpenseID =Integer.valueOf(table[i][3]);
                items.add(item);
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

          return items;
    }
}
