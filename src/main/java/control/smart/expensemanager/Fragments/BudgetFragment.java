/*
 * Shows the selected account's budgets in a list tab, loading them lazily the first time the tab
 * becomes visible. The first load is deferred 250 ms through a Handler, after which ShowBudgetsTab
 * fills the list, wires the add button and sets up pull-to-refresh. Budgets is cached in the
 * fragment and reloaded from Budget.LoadBudgets only when it is null or the static
 * BudgetsNeedsRefresh flag is set, so every forced refresh sets that flag before calling
 * RefreshBudgets. A local broadcast receiver, registered in onAttach and removed in onDetach,
 * redraws the list on budget events and forces a reload on account or expense changes.
 */
package control.smart.expensemanager.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.BudgetManagement;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Adapters.BudgetAdapter;
import control.smart.expensemanager.DBObjects.Budget;
import control.smart.expensemanager.R;

import java.util.ArrayList;

public class BudgetFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Public and static so any class can mark the cached list stale; LoadDBData clears it as soon
     * as it acts on it.
     */
    public static boolean BudgetsNeedsRefresh = false;
    /**
     * Guards the one-time first load so showing the tab again does not schedule another delayed
     * load.
     */
    boolean loadedonce = false;
    
    //Budgets
    public ArrayList<Budget> Budgets;

    /**
     * Root view saved in onViewCreated. The delayed first load reads it when it runs, and looks up
     * the swipe layout inside it: the page can be made visible before its view exists
     * (MainActivity opened on this page by call_budget).
     */
    View FragmentView;
    private static final String TAG = "myLogs";
    SwipeRefreshLayout swipeLayout;

    public BudgetFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored; the attached Bundle is always empty.
     */
    public static BudgetFragment newInstance(String param1, String param2) {
        BudgetFragment fragment = new BudgetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets this fragment add its refresh item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_budget, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        //Load data first.
        if (!loadedonce && isVisibleToUser) {
            // Set before the load is posted, so later visibility changes skip this block even
            // while the load is still pending.
            loadedonce = true;
            LoadFragmentData(FragmentView);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentView = view;
    }

    /**
     * Posts the tab setup 250 ms later on the current thread's looper; the isAdded check skips it
     * if the fragment was detached meanwhile, since the setup reads getActivity().
     */
    private void LoadFragmentData(final View view) {
        try {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        ShowBudgetsTab(FragmentView);
                    }
                }
            }, 250L);
        }
        catch (Exception e) {
            // Only exceptions thrown while posting land here; anything thrown inside run happens
            // later, outside this try.
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private OnFragmentInteractionListener mListener;

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Paired with the unregister in onDetach so the receiver only gets events while the
        // fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDetach();
        mListener = null;
    }


    public void RefreshBudgets() {
        ShowBudgets();
    }

    /**
     * Budget add, remove, edit and refresh events go through RefreshBudgets, which rereads the
     * database only if the flag is already set; account and expense events go through
     * menu_budget_refresh, which sets the flag first so the list is always reread.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("action");

            if (action.equals("BudgetAdded")) {
                RefreshBudgets();
            }
            if (action.equals("BudgetRemoved")) {
                RefreshBudgets();
            }
            if (action.equals("BudgetEdited")) {
                RefreshBudgets();
            }
            if (action.equals("BudgetRefresh")) {
                RefreshBudgets();
            }
            if (action.equals("AccountChanged")) {
                menu_budget_refresh();
            }
            if(action.equals("ExpenseAdded") || action.equals("ExpenseEdited") || action.equals("ExpenseRemoved")) {
                menu_budget_refresh();
            }
            Log.d("receiver", "Budget Fragment: ");
        }
    };

    @Override
    public void onRefresh() {
        // The reload runs synchronously, so the spinner can be stopped right after; the layout is
        // looked up in the activity and the null check covers it being absent.
        menu_budget_refresh();
        SwipeRefreshLayout s = getActivity().findViewById(R.id.swiperefresh_budget);
        if(s != null) {
            s.setRefreshing(false);
        }
    }


    private void ShowBudgetsTab(View view) {
        // Fills the list before wiring the add button and configuring the swipe layout from the
        // saved root view.
        ShowBudgets();
        OnClickBudgetsMenu();

        //Set swipe layout to refresh budgets.
        swipeLayout = view.findViewById(R.id.swiperefresh_budget);
        swipeLayout.setOnRefreshListener(this);

        // Scheme colors for animation
        swipeLayout.setColorSchemeColors(
                getActivity().getResources().getColor(R.color.colorFlatBlue),
                getActivity().getResources().getColor(R.color.colorFlatGreen),
                getActivity().getResources().getColor(R.color.colorFlatYellow),
                getActivity().getResources().getColor(R.color.colorFlatRed)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: ");
        int id = item.getItemId();

        if (id == R.id.menu_budget_refresh) {
            menu_budget_refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void menu_budget_refresh() {

        try {
            // Setting the flag makes LoadDBData reread the database instead of reusing the cached
            // list.
            BudgetsNeedsRefresh = true;
            RefreshBudgets();
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_budget, menu);
        super.onCreateOptionsMenu(menu, inflater);

        //Set the color of the menu icons to white.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the white tint does not carry
                // over to other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorFlatWhite), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void OnClickBudgetsMenu() {
        // The add button lives in the activity layout, not this fragment's view, so it is found
        // through getActivity().
        FloatingActionButton fab_budget_add = getActivity().findViewById(R.id.fab_budget_add);
        fab_budget_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // BudgetManagement receives a fresh Budget and CategoryID -1 through its static
                // fields, which must be set before the activity starts.
                BudgetManagement.currentbudget = new Budget();
                BudgetManagement.CategoryID = -1;
                startActivity(new Intent(getActivity(), BudgetManagement.class));
            }
        });
    }

    public void ShowBudgets() {
        // Order matters: FilterBudgets copies whatever Budgets holds once LoadDBData has run.
        LoadDBData();
        FilterBudgets();
    }

    private void LoadDBData() {
        //Load from db only if required
        if (Budgets == null || BudgetsNeedsRefresh) {
            // Cleared up front, so it stays cleared even when no account is selected and nothing
            // is loaded.
            BudgetsNeedsRefresh = false;
            // if db account is not null.
            if (MainActivity.SelectedAccount != null) {
                //Budget
                this.Budgets = Budget.LoadBudgets();
            }
        }
    }

    /**
     * Rebuilds a new adapter on every call and replaces the one on the list view.
     */
    public void FilterBudgets() {

        // Any exception here, including copying Budgets while it is still null because no account
        // was selected, is recorded to Crashlytics and the list keeps its previous adapter.
        try {
            //Ensure that listview is OK
            ListView listview_budgets_ = getActivity().findViewById(R.id.listview_budget);
            // Returns quietly when the list view is not in the activity's current layout.
            if (listview_budgets_ == null)
                return;

            //Budget case
            ArrayList<Budget> Budgets_Temp = new ArrayList<>(Budgets);
            // The adapter gets a copy, so its data stays separate from the cached Budgets list.
            BudgetAdapter BudgetsListadp = new BudgetAdapter(getActivity(), Budgets_Temp, 0);
            listview_budgets_.setAdapter(BudgetsListadp);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Callback type held in mListener; onButtonPressed forwards its Uri only when a listener is
     * set.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
