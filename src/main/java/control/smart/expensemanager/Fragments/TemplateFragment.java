/*
 * Shows the saved templates in a list tab, using the same deferred first load, cached list and
 * broadcast-driven refresh as the budget tab. The first time the tab becomes visible, a 250 ms
 * delayed post runs ShowTemplateTab, which loads and shows the list, wires the add-template button
 * and sets up pull-to-refresh. Templates is static, so the cache is shared by every instance and
 * outlives any one fragment; Template.LoadTemplates runs only when it is null or
 * TemplatesNeedsRefresh is set. Template events from the local broadcast receiver redraw the list,
 * while an account change sets the flag first to force a reread.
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
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.TemplateManagement;
import control.smart.expensemanager.Adapters.TemplateAdapter;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.R;

import java.util.ArrayList;

public class TemplateFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    //Templates
    public static boolean TemplatesNeedsRefresh = false;
    /**
     * Static cache shared across instances; a newly created fragment reuses it without querying
     * the database until the flag is set.
     */
    public static ArrayList<Template> Templates;



    /**
     * Guards the one-time first load so showing the tab again does not schedule another delayed
     * load.
     */
    boolean loadedonce = false;
    /**
     * Root view saved in onViewCreated. The delayed first load reads it when it runs, which finds
     * the swipe layout in it: the page can be made visible before its view exists (MainActivity
     * opened on this page by call_template).
     */
    View FragmentView;
    SwipeRefreshLayout swipeLayout;
    /**
     * Assigned only in ShowTemplateTab, so it stays null until the first delayed load has run.
     */
    public FragmentActivity activity;

    public TemplateFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored; the attached Bundle is always empty.
     */
    public static TemplateFragment newInstance(String param1, String param2) {
        TemplateFragment fragment = new TemplateFragment();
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
        // Lets this fragment add its refresh item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_template, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        //Load data first.
        if (!loadedonce && isVisibleToUser) {
            // Set before the load is posted, so later visibility changes skip this block even
            // while the load is pending.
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
     * Posts the tab setup 250 ms later on the current thread's looper; isAdded skips it if the
     * fragment was detached meanwhile, because the setup needs getActivity().
     */
    private void LoadFragmentData(final View view) {

        try {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        ShowTemplateTab(FragmentView);
                    }
                }
            }, 250L);

        }
        catch (Exception e) {
            // Only exceptions thrown while posting are caught; anything thrown inside run happens
            // later, outside this try.
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void ShowTemplateTab(View view) {
        activity = getActivity();
        // Fills the list and wires the add button before the swipe layout is configured from the
        // saved root view.
        PrepareTemplates();

        //Set swipe layout to refresh templates.
        swipeLayout = view.findViewById(R.id.swiperefresh_template);
        swipeLayout.setOnRefreshListener(this);

        // Scheme colors for animation
        swipeLayout.setColorSchemeColors(
                getActivity().getResources().getColor(R.color.colorFlatBlue),
                getActivity().getResources().getColor(R.color.colorFlatGreen),
                getActivity().getResources().getColor(R.color.colorFlatYellow),
                getActivity().getResources().getColor(R.color.colorFlatRed)
        );
    }

    private void PrepareTemplates() {
        RefreshTemplates();
        // Click of add new template button on main activity.
        FloatingActionButton fab_main_add_template = getActivity().findViewById(R.id.fab_main_add_template);
        // The button sits in the activity layout and opens TemplateManagement for a new template:
        // a template opened earlier and left unsaved stays in its static fields otherwise.
        fab_main_add_template.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TemplateManagement.currentTemplate = new Template();
                TemplateManagement.IsPositive = false;
                startActivity(new Intent(getActivity(), TemplateManagement.class));
            }
        });
    }

    public void RefreshTemplates() {
        Log.d(MainActivity.TAG, "RefreshTemplates: ");
        // With the flag clear and Templates already loaded, this only rebuilds the adapter from
        // the cached list.
        LoadDBData();
        FilterTemplates();
    }

    private void LoadDBData() {
        // Load templates only if required
        if (Templates == null || TemplatesNeedsRefresh) {
            // Cleared before loading; unlike the budget tab, loading does not depend on a selected
            // account.
            TemplatesNeedsRefresh = false;
            Templates = Template.LoadTemplates();
        }
    }

    public void FilterTemplates() {

        // Any exception here, such as copying a null Templates list, is recorded to Crashlytics
        // and the list keeps its previous adapter.
        try {
            //Ensure that listview is OK
            ListView listview_templates_ = getActivity().findViewById(R.id.listview_templates);
            // Returns quietly when the list view is not in the activity's current layout.
            if (listview_templates_ == null)
                return;

            ArrayList<Template> Templates_Temp = new ArrayList<>(Templates);
            // The adapter gets a copy, so its data stays separate from the shared static cache.
            TemplateAdapter TemplatesListadp = new TemplateAdapter(getActivity(), Templates_Temp, 0);
            listview_templates_.setAdapter(TemplatesListadp);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_template, menu);
        super.onCreateOptionsMenu(menu, inflater);

        //Set the color of the menu icons to white.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the white tint does not affect
                // other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorFlatWhite), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_template_refresh) {
            menu_template_refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void menu_template_refresh() {
        try {
            // Setting the flag makes LoadDBData reread the database rather than reuse the shared
            // cache.
            TemplatesNeedsRefresh = true;
            RefreshTemplates();
        } catch (Exception e) {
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
        // Paired with the unregister in onDetach so the receiver only gets events while attached.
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

    /**
     * Add, remove and edit events redraw through RefreshTemplates, which rereads only if the flag
     * is already set; an account change sets the flag first so the templates are always reloaded.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("action");

            if (action.equals("TemplateAdded")) {
                RefreshTemplates();
            }
            if (action.equals("TemplateRemoved")) {
                RefreshTemplates();
            }
            if (action.equals("TemplateEdited")) {
                RefreshTemplates();
            }
            if(action.equals("AccountChanged")) {
                menu_template_refresh();
            }

            Log.d("receiver", "Budget Fragment: ");
        }
    };

    @Override
    public void onRefresh() {
        // The reload runs synchronously, so the spinner is stopped right after; the null check
        // covers the layout being absent from the activity.
        menu_template_refresh();
        SwipeRefreshLayout s = getActivity().findViewById(R.id.swiperefresh_template);
        if(s != null) {
            s.setRefreshing(false);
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
