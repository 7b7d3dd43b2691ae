/*
 * Shows the user's transactions either as a plain list or, when the current filter has group-by
 * entries, as grouped report rows, with income and expense totals and removable chips for each
 * active filter. The first time the tab becomes visible, a delayed load wires the views and calls
 * RerfeshReportData, which loads data, fills the list, sums the totals and rebuilds the chips in
 * that order. Loaded data lives in static fields shared by all instances, and
 * Expense.CurrentExpenseFilter is read on every refresh. Local broadcasts, swipe-to-refresh and
 * the refresh menu item all lead back to RerfeshReportData. The export menu item writes the rows
 * in Expense.data to a spreadsheet file and then offers to open or share it.
 */
package control.smart.expensemanager.Fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.greenfrvr.hashtagview.HashtagView;

import control.smart.expensemanager.Activities.ExpenseFilterActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Adapters.ExpenseAdapter;
import control.smart.expensemanager.Adapters.GroupAppliedReportAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Category;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.Entities.GroupAppliedReportEntity;
import control.smart.expensemanager.Enums.GroupByEnum;
import control.smart.expensemanager.Enums.HashTagExpenseFilterEnum;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.ExcellReport;
import control.smart.expensemanager.others.HashtagExpenseFilter;
import control.smart.expensemanager.others.MyApp;
import control.smart.expensemanager.others.exportreporttoexcell;

import java.io.File;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the swipe listener so that ShowExpensesTab can register this fragment with the
 * SwipeRefreshLayout and get onRefresh calls.
 */
public class ExpenseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeLayout;

    private String mParam1;
    private String mParam2;
    /**
     * Kept from onViewCreated for the lazy load in setUserVisibleHint; ShowExpensesTab looks its
     * views up through the activity, so the passed view is not read there.
     */
    View FragmentView;
    /**
     * Makes the delayed load run once per fragment instance, even though the visibility hint can
     * arrive many times.
     */
    boolean loadedonce = false;
    static String TAG = "myLog";

    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 17;

    /**
     * Static cache of the plain list shared across instances; null means it has not been loaded
     * yet, and ExpensesNeedLoading treats that as a reason to load.
     */
    public static ArrayList<Expense> Expenses;
    /**
     * Set to true by data and filter events and by the refresh action, and cleared by
     * LoadExpenses, so the list is read again only when something changed.
     */
    public static boolean ExpensesNeedsRefresh;
    /**
     * Rows for the grouped report, used instead of Expenses whenever GroupByApplied is true.
     */
    public static ArrayList<GroupAppliedReportEntity> groupAppliedReportEntities;


    public ListView expense_list;
    HashtagView ef_hashtag_view;
    /**
     * Replaced with a new list on each RefreshHashtagFilters call.
     */
    ArrayList<HashtagExpenseFilter> currenthashtagfilters = new ArrayList<>();
    /**
     * Keeps the tag click listener from being added more than once, because RefreshHashtagFilters
     * runs on every refresh.
     */
    boolean hashtagClickListenerAdded = false;

    private OnFragmentInteractionListener mListener;

    public ExpenseFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method that creates a new instance of this fragment.
     *
     * @return A new instance of fragment ExpenseFragment.
     */
    public static ExpenseFragment newInstance(String param1, String param2) {
        Log.d(TAG, "newInstance: ");
        ExpenseFragment fragment = new ExpenseFragment();
        // The returned fragment carries an empty argument bundle.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
    }



    /**
     * Data is loaded lazily: nothing is read until the tab is first shown to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (! loadedonce && isVisibleToUser) {
            loadedonce = true;
            LoadFragmentData(FragmentView);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentView = view;
    }

    private void LoadFragmentData(final View view){
        try
        {
            // below code loads data with a delay
            Handler handler = new Handler();
            // The 250 ms delay runs after the visibility change; isAdded is checked because the
            // fragment may have been detached in the meantime, and then getActivity would return
            // null inside ShowExpensesTab.
            handler.postDelayed(new Runnable() {  public void run() {
                if (isAdded()) {
                    ShowExpensesTab(view);
                }
            }
            }, 250);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Throwable e) {
            // Errors as well as exceptions are sent to Crashlytics, so a failure here does not
            // crash the app.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below would not be called
        // for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_expense, container, false);
    }

    public void onButtonPressed(Uri uri) {
        Log.d(TAG, "onButtonPressed: ");
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDetach; the receiver must be removed there or a
        // detached fragment would keep reloading data and reaching for its activity.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        Log.d(TAG, "onDetach: ");
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // Reloads first and then stops the spinner; the layout is looked up again because the pull
        // can happen before the field is set.
        menu_expenses_refresh();
        SwipeRefreshLayout swipeLayout = getActivity().findViewById(R.id.swiperefresh);
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }
    private void ShowExpensesTab(View view){
        Log.d(TAG, "ShowExpensesTab: ");
        // All views are found through the activity, so this only works once the activity layout
        // holds the fragment's views.
        swipeLayout = getActivity().findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours.
        swipeLayout.setColorSchemeColors(getActivity().
                        getResources().getColor(R.color.colorFlatBlue ),
                getActivity().getResources().getColor(R.color.colorFlatGreen),
                getActivity().getResources().getColor(R.color.colorFlatYellow),
                getActivity().getResources().getColor(R.color.colorFlatRed));

        expense_list = getActivity().findViewById(R.id.listview_expenses);
        ef_hashtag_view = getActivity().findViewById(R.id.ef_hashtag_view);

        FloatingActionButton fab = getActivity().findViewById(R.id.fab_expense_filter);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDialogFilterExpenses();
            }
        });

        // Labels are set before the data load so the captions show even if loading fails.
        SetLanguages();

        RerfeshReportData();
    }

    /**
     * Builds one chip per active filter part from Expense.CurrentExpenseFilter and shows them in
     * the tag view; tapping a chip removes that part of the filter and triggers a reload.
     */
    private void RefreshHashtagFilters(){
        ArrayList<HashtagExpenseFilter> items = GetHashTagFilters();

        currenthashtagfilters = items;
        // The chip list is still stored when the tag view is missing, so the state stays current
        // before ShowExpensesTab has run.
        if(ef_hashtag_view==null){ return; }

        // Chips look the same selected or not: both cases show the filter's text.
        ef_hashtag_view.setData(items, new HashtagView.DataStateTransform<HashtagExpenseFilter>() {
            @Override
            public CharSequence prepareSelected(HashtagExpenseFilter item) {
                return item.HashTagText;
            }

            @Override
            public CharSequence prepare(HashtagExpenseFilter item) {
                return item.HashTagText;
            }
        });

        // The click listener is added on the first call only: the view keeps every listener added
        // to it, and each one would drop the filter and send the reload again on a single tap.
        if (hashtagClickListenerAdded) { return; }
        hashtagClickListenerAdded = true;
        ef_hashtag_view.addOnTagClickListener(new HashtagView.TagsClickListener() {
            @Override
            public void onItemClicked(Object o) {
                // Removes the chip at once; the reload that follows rebuilds all chips from the
                // changed filter anyway.
                ef_hashtag_view.removeItem((HashtagExpenseFilter)o);
                HashtagExpenseFilter hashtagExpenseFilter = (HashtagExpenseFilter) o;

                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.CategoryName)
                {
                    // The empty string means no category, since AddCategoryFilter skips an empty
                    // CategoryId.
                    Expense.CurrentExpenseFilter.CategoryId =  "";
                }

                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.Date)
                {
                    // Both ends are cleared together, because one chip stands for the whole date
                    // range.
                    Expense.CurrentExpenseFilter.PaymentStartDate = null;
                    Expense.CurrentExpenseFilter.PaymentEndDate = null;

                }

                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.Narrative)
                {
                    Expense.CurrentExpenseFilter.Narrative = null;
                }
                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.HashTag)
                {
                    // Removes by value from the string list, so only the first tag equal to the
                    // chip text goes.
                    Expense.CurrentExpenseFilter.HashTags.remove(hashtagExpenseFilter.HashTagText);
                }
                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.ExpenseType)
                {
                    Expense.CurrentExpenseFilter.ExpenseType = null;
                }

                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.GroupByExpenseType)
                {
                    // Calls remove(Object) on the list, dropping that grouping; when the list ends
                    // up empty, GroupByApplied turns false and the plain list is shown again.
                    Expense.CurrentExpenseFilter.groupbyfilters.remove(GroupByEnum.ExpenseType);
                }
                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.GroupByCategory)
                {
                    Expense.CurrentExpenseFilter.groupbyfilters.remove(GroupByEnum.Category);
                }

                if(hashtagExpenseFilter.CurrentType== HashTagExpenseFilterEnum.GroupByDate) {
                    Expense.CurrentExpenseFilter.groupbyfilters.remove(GroupByEnum.Date);
                }

                // The event name matches a case handled by mMessageReceiver below, which sets the
                // refresh flag and reloads the data and chips.
                HelperFunctions.sendNotification(MyApp.getContext(),"ExpenseFiltered");

            }
        });
    }
    /**
     * Chip order follows the call order: category, date range, narrative, each hashtag, income or
     * expense type, then each grouping.
     */
    private ArrayList<HashtagExpenseFilter> GetHashTagFilters()
    {
        ArrayList<HashtagExpenseFilter> items = new ArrayList<HashtagExpenseFilter>();

        // With no filter object there are no chips; the helpers below read the filter without this
        // check, so they rely on it.
        if(Expense.CurrentExpenseFilter==null){ return items;}

        // Category Name
        items = AddCategoryFilter(items);

        // Date
        items = AddDateFilter(items);

        // Narrative
        items = AddNarrativeFilter(items);

        // Hashtags
        items = AddHashTagFilter(items);

        // Expense Type
        items = AddExpenseTypeFilter(items);

        // Group By
        items = AddGroupByFilter(items);

        return items;
    }

    /**
     * Adds one chip per grouping, in list order, labelled with the translated "groupby" text, a
     * colon and the grouped field.
     */
    private ArrayList<HashtagExpenseFilter> AddGroupByFilter(ArrayList<HashtagExpenseFilter> items) {
        if(Expense.CurrentExpenseFilter.groupbyfilters!=null && Expense.CurrentExpenseFilter.groupbyfilters.size()>0)
        for (int i = 0; i < Expense.CurrentExpenseFilter.groupbyfilters.size(); i++) {
            HashtagExpenseFilter item = new HashtagExpenseFilter();
            GroupByEnum groupByEnum = Expense.CurrentExpenseFilter.groupbyfilters.get(i);
            switch (groupByEnum){
                case Date:
                    item.HashTagText = AppLanguages.Read("groupby") + ":" + AppLanguages.Read("lbl_filter_date");
                    item.CurrentType = HashTagExpenseFilterEnum.GroupByDate;
                    break;
                case Category:
                    item.HashTagText = AppLanguages.Read("groupby") + ":" + AppLanguages.Read("category");
                    item.CurrentType = HashTagExpenseFilterEnum.GroupByCategory;
                    break;
                case ExpenseType:
                    item.HashTagText = AppLanguages.Read("groupby") + ":(" + AppLanguages.Read("lbl_income_type") + "/" + AppLanguages.Read("lbl_expense_type") + ")";
                    item.CurrentType = HashTagExpenseFilterEnum.GroupByExpenseType;
                    break;
            }
            items.add(item);
        }
        return items;
    }

    private ArrayList<HashtagExpenseFilter> AddExpenseTypeFilter(ArrayList<HashtagExpenseFilter> items) {
        // An ExpenseType of "N" gets the expense label; any other non-empty value gets the income
        // label, the same split the export uses when it makes "N" amounts negative.
        if(Expense.CurrentExpenseFilter.ExpenseType!=null && !Expense.CurrentExpenseFilter.ExpenseType.equals(""))
        {
            HashtagExpenseFilter item = new HashtagExpenseFilter();
            if(Expense.CurrentExpenseFilter.ExpenseType.equals("N"))
                item.HashTagText= AppLanguages.Read("lbl_expense_type");
            else
                item.HashTagText= AppLanguages.Read("lbl_income_type");

            item.CurrentType= HashTagExpenseFilterEnum.ExpenseType;
            items.add(item);

        }
        return items;
    }

    /**
     * The chip text is the narrative itself, so the user sees the search text; empty or null adds
     * no chip.
     */
    private ArrayList<HashtagExpenseFilter> AddNarrativeFilter(ArrayList<HashtagExpenseFilter> items) {
        if(Expense.CurrentExpenseFilter.Narrative!=null && !Expense.CurrentExpenseFilter.Narrative.equals(""))
        {
            HashtagExpenseFilter item = new HashtagExpenseFilter();
            item.HashTagText=Expense.CurrentExpenseFilter.Narrative;
            item.CurrentType=HashTagExpenseFilterEnum.Narrative;
            items.add(item);
        }
        return items;
    }

    /**
     * Adds one chip per hashtag, with the chip text being the tag, which the click handler uses to
     * remove the same tag.
     */
    private ArrayList<HashtagExpenseFilter> AddHashTagFilter(ArrayList<HashtagExpenseFilter> items) {
        if(Expense.CurrentExpenseFilter.HashTags!=null && Expense.CurrentExpenseFilter.HashTags.size()>0)
        for (int i = 0; i < Expense.CurrentExpenseFilter.HashTags.size(); i++) {
            HashtagExpenseFilter item = new HashtagExpenseFilter();
            item.HashTagText=Expense.CurrentExpenseFilter.HashTags.get(i);
            item.CurrentType= HashTagExpenseFilterEnum.HashTag;
            items.add(item);
        }
        return items;
    }

    /**
     * Adds a single chip for the range; a missing end is left blank, so a start-only range reads
     * "dd.MM.yyyy - " and an end-only range reads " - dd.MM.yyyy".
     */
    private ArrayList<HashtagExpenseFilter> AddDateFilter(ArrayList<HashtagExpenseFilter> items) {
        // Locale.ENGLISH keeps the digits in the same form whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        HashtagExpenseFilter item = new HashtagExpenseFilter();
        if (Expense.CurrentExpenseFilter.PaymentStartDate != null || Expense.CurrentExpenseFilter.PaymentEndDate != null)
        {
            String sDate = "";
            if (Expense.CurrentExpenseFilter.PaymentStartDate != null)
            {
                sDate = sdf.format(Expense.CurrentExpenseFilter.PaymentStartDate);
            }
            sDate += " - ";
            if (Expense.CurrentExpenseFilter.PaymentEndDate != null)
            {
                sDate += sdf.format(Expense.CurrentExpenseFilter.PaymentEndDate) ;
            }
            item.CurrentType= HashTagExpenseFilterEnum.Date;
            item.HashTagText=sDate;
            items.add(item);
        }
        return items;
    }

    private ArrayList<HashtagExpenseFilter> AddCategoryFilter(ArrayList<HashtagExpenseFilter> items) {
        if(Expense.CurrentExpenseFilter.CategoryId !=null && !Expense.CurrentExpenseFilter.CategoryId.equals(""))
        {
            HashtagExpenseFilter item = new HashtagExpenseFilter();

            // Both "-1" and "0" count as uncategorized; any other value is parsed as an integer
            // id, so a non-numeric id throws and is caught in RerfeshReportData.
            if(Expense.CurrentExpenseFilter.CategoryId.equals("-1")  || Expense.CurrentExpenseFilter.CategoryId.equals("0") ){
                item.HashTagText= AppLanguages.Read("title_uncategorized");
            }
            else {
                Category.CategoryInfo category = Category.getCategoryInfo(Integer.valueOf(Expense.CurrentExpenseFilter.CategoryId));
                item.HashTagText = category.CategoryName;
            }
            item.CurrentType= HashTagExpenseFilterEnum.CategoryName;
            items.add(item);
        }
        return items;
    }

    /**
     * Sets the captions of the income and expense totals from the current language.
     */
    private void SetLanguages(){
        Log.d(TAG, "SetLanguages: ");
        TextView txt_wb_income = getActivity().findViewById(R.id.wb_txt_income_ex);
        txt_wb_income.setText(AppLanguages.Read("lbl_wb_income"));

        TextView txt_wb_expense = getActivity().findViewById(R.id.wb_txt_expense_ex);
        txt_wb_expense.setText(AppLanguages.Read("lbl_wb_expense"));
    }

    /**
     * The two try blocks are separate so that a failed data load or total still lets the filter
     * chips be rebuilt.
     */
    public void RerfeshReportData(){
        Log.d(TAG, "RerfeshReportData: ");

        try {
            // Loading must come first, since PopulateExpenses and RefreshWidgetBalance read the
            // static lists it fills.
            LoadReportDBData();

            PopulateExpenses();

            RefreshWidgetBalance();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            RefreshHashtagFilters();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private void LoadReportDBData()  {
        // Grouped data is used whenever the filter has any grouping; otherwise the plain list is
        // loaded only if it is missing or flagged.
        if(GroupByApplied()){
            if(GroupAppliedReportDataNeedLoading())
                LoadGroupAppliedReportData();
        }
        else {
            if(ExpensesNeedLoading())
                LoadExpenses();
        }
    }

    private void LoadGroupAppliedReportData() {
        groupAppliedReportEntities = Expense.LoadGroupAppliedReportData();
    }

    private void LoadExpenses()  {
        // The flag is cleared before the load, so later refreshes reuse the cached list until an
        // event or the refresh action sets it again.
        ExpensesNeedsRefresh=false;
        Expenses = Expense.LoadExpenses();
    }

    private boolean ExpensesNeedLoading() {
        return Expenses==null || ExpensesNeedsRefresh;
    }

    private boolean GroupByApplied(){
        // True only when a filter exists and its group-by list has at least one entry.
        return  Expense.CurrentExpenseFilter!=null && Expense.CurrentExpenseFilter.groupbyfilters!=null &&Expense.CurrentExpenseFilter.groupbyfilters.size()>0;
    }


    /**
     * Sums income and expense over the rows being shown and writes them to the two total labels;
     * it returns early if either label is not in the layout.
     */
    private void RefreshWidgetBalance(){
        Log.d(TAG, "RefreshWidgetBalance: ");

        TextView lbl_income1 = getActivity().findViewById(R.id.txt_main_income_ex);
        if(lbl_income1 == null) {return;}

        TextView lbl_expense1 = getActivity().findViewById(R.id.txt_main_expense_ex);
        if(lbl_expense1 == null){return;}



        double Income = 0;
        // Within this method, Expense used as an expression names this local double; in type
        // positions, such as the loop below, it still names the class.
        double Expense = 0;
        double tempamount = 0;

        // Grouped rows already carry their income and expense sums, so they are just added up.
        if(GroupByApplied()){
        for (GroupAppliedReportEntity gae : groupAppliedReportEntities) {
             tempamount = gae.Incomes;
                Income += tempamount;

                tempamount = gae.Expenses ;
                Expense += tempamount;

        }

        }
        else {

            for (Expense exp : Expenses) {
                // Rows marked IgnoreInBalance are left out of both totals.
                if(exp.IgnoreInBalance){continue;}

                if(exp.IsPositive){
                    tempamount = exp.Amount;
                    Income += tempamount;
                }
                else {
                    // Expense amounts are negated before adding: an amount of -12.5 adds 12.5 to
                    // the expense total.
                    tempamount = exp.Amount*-1;
                    Expense += tempamount;
                }
            }
        }

        // Always two decimals with no grouping separator, so 1234.5 shows as 1234.50; the decimal
        // mark follows the device locale.
        DecimalFormat decim = new DecimalFormat("0.00");
        String income1 = decim.format(Income);
        String expense1 = decim.format(Expense);
        lbl_income1.setText(income1);
        lbl_expense1.setText(expense1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: ");
        switch (item.getItemId()) {
            case R.id.menu_expenses_refresh:
                menu_expenses_refresh();
                break;
            case R.id.menu_history_export:
                try {
                    // Export works only for the plain list; with grouping active the item does
                    // nothing but is still reported as handled.
                    if(!GroupByApplied()) {
                        MainActivity.LogFirebaseEventSimple("ExpenseExportToExcell");
                        // The export reads Expense.data rather than the Expenses list, so an empty
                        // or missing table shows a message instead.
                        if (Expense.data == null || Expense.data.length == 0) {
                            HelperFunctions.ShowMessage(getActivity(), AppLanguages.Read("msg_no_data_found"));
                        } else {
                            ExportToExcell();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void menu_expenses_refresh() {
        try {
            // Forces LoadExpenses to run even though the list is already cached.
            ExpensesNeedsRefresh=true;
            RerfeshReportData();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu: ");
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Icons are tinted white; mutate gives each icon its own state so the tint does not spread
        // to other uses of the same drawable.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorFlatWhite), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private boolean shouldAskPermission() {
        // True on API 23 and above, where runtime permissions apply.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);


        switch(permsRequestCode){
            case REQUEST_CODE:
                // Only the first result is checked, and a denial just shows a short toast.
                if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){

                    Toast.makeText(getActivity().getApplicationContext(), "PERMISSION_DENIED", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /* Export expense data to Excel */
    private void ExportToExcell() {
        // Fills the static fields of ExcellReport and exportreporttoexcell, runs the writer, then
        // shows a popup to open or share the file it made.
        Log.d(TAG, "ExportToExcell: ");
        // This name is also used for the file name built further down.
        ExcellReport.hesabat_name =  AppLanguages.Read("app_name");

        Date now = new Date();
        SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy",  Locale.ENGLISH);
        String cd = s.format(now);

        ExcellReport.excell_date = cd;

        File filec = null;

        // mkdir creates only this last folder, directly under the external storage root.
        filec =    new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager");
         if (!filec.exists())
        {
            filec.mkdir();
        }

        try
        {
            // Six columns, matching the six header names and six data types given below.
            ExcellReport.columnscount=6;

            Class cls = String.class;
            // Creates a String[rows][6] table through reflection; each row of Expense.data becomes
            // one row.
            Object obj = Array.newInstance(cls,Expense.data.length,ExcellReport.columnscount);

            String[][] intar = (String[][]) obj;

            // Source columns used per row: 2 date, 3 category, 1 amount, 7 amount type, 4
            // currency, 5 narrative, 8 hashtags.
            for(int i=0;i<Expense.data.length;i++)
            {
                String amount_type = Expense.data[i][7];


                intar[i][0] = Expense.data[i][2]; //date

                    if (Expense.data[i][3] != null && !Expense.data[i][3].equals("")) {
                        intar[i][1] = Expense.data[i][3]; //category
                    } else {
                        intar[i][1] = AppLanguages.Read("lbl_uncategorized");// Category name is null in case of uncategorized transactions
                    }

                // A row of type "N" is written as negative: an amount text of "25" becomes -25.0
                // and is written as "-25.0".
                Double amount = Double.valueOf(Expense.data[i][1]);
                if(amount_type.equals("N"))
                {
                   amount = amount*-1;
                }

                intar[i][2] = amount.toString(); //amount

                intar[i][3] = Expense.data[i][4]; //currency

                intar[i][4] = Expense.data[i][5];//narrative

                intar[i][5] = Expense.data[i][8];//hashtags

            }


            // The writer takes its input through these static fields, so all three must be set
            // before main is called.
            ExcellReport.excelltable = intar;
            exportreporttoexcell.ExcellHeaderNames = getHeaderNames();
            exportreporttoexcell.ExcellDataTypes = getExcellDataTypes();
            exportreporttoexcell.main(null);

            // Built from the same folder and ExcellReport.hesabat_name, so it points to the file
            // the writer produced.
            File newfile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/"+ExcellReport.hesabat_name+".xls");
            final File finalNewfile = newfile;

            TextView lbl_expense1 = getActivity().findViewById(R.id.txt_main_expense_ex);
            // The popup is anchored on the expense total label.
            PopupMenu popup = new PopupMenu(getActivity(),lbl_expense1 );

            popup.inflate(R.menu.menu_popup_export_options);
            SetMenuLabels(popup);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.launch_excell:
                            OpenExcellFile(finalNewfile);
                            break;
                        case R.id.share_excell:
                            ShareFile(finalNewfile);
                            break;
                    }
                    // Returning false leaves the click unconsumed; the chosen action has already
                    // been started.
                    return false;
                }
            });
            popup.show();


        } catch (Exception e1) {
            FirebaseCrashlytics.getInstance().recordException(e1);
        }
    }

    /**
     * Types are in the same column order as the table built in ExportToExcell.
     */
    private String[] getExcellDataTypes() {
        String[] ExcellDataTypes =new String[6];

        //column types: date, category, amount, currency, narrative, hashtags
        int col=0;
//Date
        ExcellDataTypes[col] = "Date";
        col++;

//Category Name
        ExcellDataTypes[col] = "String";
        col++;

//Amount
        ExcellDataTypes[col] = "Number";
        col++;

//Currency
        ExcellDataTypes[col] = "String";
        col++;

//Narative
        ExcellDataTypes[col] = "String";
        col++;

//hashtags
        ExcellDataTypes[col] = "String";
        col++;

        return ExcellDataTypes;
    }

    /**
     * Header captions come from the language table, in the same column order as the data types.
     */
    private String[] getHeaderNames() {
        String[] Header_Names=new String[6];

//header list: date, category, amount, currency, narrative, hashtag
        int col=0;
//Date
        Header_Names[col] = AppLanguages.Read("excl_head_date");
        col++;
//Category
        Header_Names[col] = AppLanguages.Read("category");
        col++;
//Amount
        Header_Names[col] = AppLanguages.Read("excl_head_amount");
        col++;
//Currency
        Header_Names[col] = AppLanguages.Read("excl_head_currency");
        col++;
//Narative
        Header_Names[col] = AppLanguages.Read("excl_head_narrative");
        col++;
//hash tag
        Header_Names[col] = AppLanguages.Read("excl_head_hashtag");
        col++;

        return Header_Names;
    }

    private void ShareFile(File dbfile) {
        try{
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());


            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dbfile));
            share.setType("application/vnd.ms-excel");
            share.putExtra(Intent.EXTRA_SUBJECT, "");
            share.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(Intent.createChooser(share, "Share File"));
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            HelperFunctions.ShowMessage(getActivity(),"System error");
        }
    }

    /**
     * Gives the popup's two items captions in the current language.
     */
    private void SetMenuLabels(PopupMenu popup) {
        MenuItem launch_excell = popup.getMenu().findItem(R.id.launch_excell);
        MenuItem share_excell = popup.getMenu().findItem(R.id.share_excell);

        launch_excell.setTitle(AppLanguages.Read("lbl_launch_excell"));
        share_excell.setTitle(AppLanguages.Read("lbl_share_excell"));
    }

    private void OpenExcellFile(File dbfile) {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(dbfile),"application/vnd.ms-excel");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        catch(ActivityNotFoundException e){
            // no application available to view
            HelperFunctions.ShowMessage(getActivity(),AppLanguages.Read("msg_no_excell_app"));
        } catch (Exception e1) {
            FirebaseCrashlytics.getInstance().recordException(e1);
            HelperFunctions.ShowMessage(getActivity(),AppLanguages.Read("msg_no_excell_app"));
        }
    }

    /**
     * Builds a new adapter on each call from whichever static list matches the grouping state, so
     * it must run after LoadReportDBData.
     */
    public void PopulateExpenses() {
        Log.d(TAG, "PopulateExpenses: ");

        try
        {


            if(GroupByApplied()){
                expense_list = getActivity().findViewById(R.id.listview_expenses);
                if(expense_list ==null){
                    return;
                }
                GroupAppliedReportAdapter adapter = new GroupAppliedReportAdapter(getActivity(), groupAppliedReportEntities, 0);
                expense_list.setAdapter(adapter);
            }
            else {
                expense_list = getActivity().findViewById(R.id.listview_expenses);
                if (expense_list == null) {
                    return;
                }
                new ArrayList<Expense>(Expenses);

                // Create the adapter to convert the array to views
                ExpenseAdapter adapter = new ExpenseAdapter(getActivity(), Expenses, 0);
                // Attach the adapter to a ListView

                expense_list.setAdapter(adapter);
            }
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void ShowDialogFilterExpenses(){
        Log.d(TAG, "ShowDialogFilterExpenses: ");
        // Filters are changed in a separate screen; the reload after it relies on the events
        // handled by mMessageReceiver.
        Intent in = new Intent(getActivity(),ExpenseFilterActivity.class);
        startActivity(in);
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Reacts to the local broadcast "custom-event-name" by reading its "action" extra; each event
     * name below sets the refresh flag and reloads.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str_event = intent.getStringExtra("action");
            if (str_event.equals("ExpenseAdded")) {
                ExpensesNeedsRefresh=true;
                RerfeshReportData();
            }
            if (str_event.equals("ExpenseRemoved")) {
                ExpensesNeedsRefresh=true;
                RerfeshReportData();
            }
            if (str_event.equals("ExpenseEdited")) {
                ExpensesNeedsRefresh=true;
                RerfeshReportData();
            }

            if (str_event.equals("ExpenseFiltered")) {
                ExpensesNeedsRefresh=true;
                RerfeshReportData();
            }

            if (str_event.equals("ExpenseFilteredNoSave")) {
                ExpensesNeedsRefresh=true;
                RerfeshReportData();
            }

            if (str_event.equals("AccountChanged")) {
                // Goes through menu_expenses_refresh, which does the same flag-and-reload inside
                // its own try.
                menu_expenses_refresh();
            }


            Log.d("receiver", "Expense Fragment: ");
        }
    };


    /**
     * Returns true, so grouped report data is read again on every refresh, while the plain list
     * stays cached.
     */
    private boolean GroupAppliedReportDataNeedLoading() {
        return true;
    }
}
