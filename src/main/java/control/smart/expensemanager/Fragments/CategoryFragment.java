/*
 * Shows the selected account's categories as a vertical list of main categories, each with a
 * wrapping grid of subcategory tiles, and routes a tap on a category to the payment, budget or
 * template screen. ReadAllCategoriesData queries the category tables, builds CategoryInfo objects
 * with their subcategories plus an "Other" group, and publishes them in the static allcategories
 * list. RefreshCategories draws that list from a worker thread, rereading it when it is null or
 * flagged stale, and posts every view change to the UI thread. Drawing starts the first time the
 * page becomes visible, and again on swipe-to-refresh or on local broadcasts carrying an "action"
 * extra. Other screens are fed through their static fields before they are started, rather than
 * through Intent extras.
 */
package control.smart.expensemanager.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.BudgetManagement;
import control.smart.expensemanager.Activities.ExpensesForCategoryReportActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.ManageCategory;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.TemplateManagement;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Category;
import control.smart.expensemanager.Enums.CategoryCaller;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.MyApp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so the swipe layout wired in ShowCategoryTab
 * calls onRefresh on this fragment.
 */
public class CategoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    String TAG="MyLogs";
    /**
     * Shared by every instance and by the worker threads; it stays null until the first read and
     * is replaced as a whole by ReadAllCategoriesData, never filled in place.
     */
    public static ArrayList<Category.CategoryInfo> allcategories;
    /**
     * Set by other screens before they show this one; null or Payment sends a picked category to
     * PaymentActivity, and ProcessCaller resets it to null after each pick.
     */
    public static CategoryCaller categoryCaller;
    private OnFragmentInteractionListener mListener;
    /**
     * Saved by onViewCreated and read later by the delayed post in LoadFragmentData, because
     * visibility can be reported before the view exists.
     */
    View FragmentView;
    /**
     * Lets only one refresh pass run at a time; set before the worker starts and cleared in its
     * finally block.
     */
    private boolean PopulatingCategoriesStarted=false;
    SwipeRefreshLayout swipeLayout;
    /**
     * Static, so any screen can mark the cached list stale; the next refresh pass then rereads it,
     * and ReadAllCategoriesData clears it again.
     */
    public static boolean AllCategoriesNeedsRefresh;
    /**
     * Makes the first visible moment the only one that triggers LoadFragmentData; later visibility
     * changes draw nothing.
     */
    boolean loadedonce=false;
    public CategoryFragment() {}
    /**
     * The two parameters are not stored; the fragment gets an empty arguments bundle.
     */
    public static CategoryFragment newInstance(String param1, String param2) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);

        // Loads only on the first switch to visible; the flag is set before the load so a repeat
        // call cannot schedule a second one.
        if (!this.loadedonce && isFragmentVisible_) {
            this.loadedonce = true;
            LoadFragmentData(FragmentView);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentView = view;
    }

    /**
     * Delays the first draw by 250 ms and checks isAdded() when the post runs, because the
     * fragment may be detached by then. The view saved in onViewCreated is read when the post
     * runs: the page can be made visible before its view exists (MainActivity opened on this page
     * by call_category). A view still missing then is skipped rather than retried.
     */
    private void LoadFragmentData(View view) {
        // The try covers only scheduling the post; an exception thrown later inside run() is not
        // caught here.
        try {
            // A Handler built with no arguments uses the calling thread's looper, the main thread
            // in these lifecycle callbacks, so run() executes on the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isAdded()) {
                        if (FragmentView != null)
                            ShowCategoryTab(FragmentView);
                    }
                }
            }, 250);


        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (Throwable throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_category, container, false);
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    /**
     * The framework calls this after setHasOptionsMenu(true); each menu icon is tinted white after
     * inflation.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_category, menu);
        super.onCreateOptionsMenu(menu, inflater);

        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // Drawables loaded from the same resource share state, so mutate() keeps the white
                // tint from changing other users of that icon.
                drawable.mutate();
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: ");
        // Returns true for the two handled items; any other id goes to the superclass, which
        // decides whether it was consumed.
        switch (item.getItemId()) {
            case R.id.menu_category_edit:
                menu_category_edit();
                break;
            case R.id.menu_category_chart:
                menu_category_chart();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Offers the account's categories in a dialog and opens the expense report for the chosen one,
     * passing the choice through the report activity's static fields.
     */
    private void menu_category_chart() {
        try {
            final List<String> categories = Category.getCategoriesByAccount();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setTitle(AppLanguages.Read("lbl_edit_category"));
            // The array keeps list order, so the index "which" given to the click listener also
            // indexes the categories list.
            final CharSequence items[] = categories.toArray(new CharSequence[categories.size()]);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dialog entries are "id:name" strings. The text before the first colon is the
                    // id and all after it is the name, which may hold colons itself.
                    ExpensesForCategoryReportActivity.SelectedCategoryId = Integer.valueOf(categories.get(which).split(":")[0]);
                    // For an entry "12:Food:Out", split(":")[0] yields 12 and split(":", 2)[1]
                    // yields "Food:Out", so a colon inside the name is kept.
                    ExpensesForCategoryReportActivity.SelectedCategoryName = categories.get(which).split(":", 2)[1];
                    startActivity(new Intent(getActivity(), ExpensesForCategoryReportActivity.class));
                }
            });
            builder.setNegativeButton(AppLanguages.Read("close"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });

            builder.create().show();


        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Same "id:name" dialog as the chart menu, but a pick opens ManageCategory with the category's
     * stored details.
     */
    private void menu_category_edit() {
        try {
            final List<String> categories = Category.getCategoriesByAccount();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setTitle(AppLanguages.Read("lbl_edit_category"));
            final CharSequence items[] = categories.toArray(new CharSequence[categories.size()]);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the id before the first colon is used; EditCategoryAction(int) reads
                    // the rest from the database.
                    int category_id = Integer.valueOf(categories.get(which).split(":")[0]);
                    EditCategoryAction(category_id);
                }
            });
            builder.setNegativeButton(AppLanguages.Read("close"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });

            builder.create().show();


        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Marks the cache stale before redrawing, so the pass rereads the database instead of reusing
     * allcategories.
     */
    private void menu_category_refresh() {
        AllCategoriesNeedsRefresh = true;
        RefreshCategories();
    }

    @Override
    public void onAttach(Context context) {
        // Registered here and unregistered in onDetach, so broadcasts reach this fragment only
        // while it is attached; the receiver is picked by the "custom-event-name" action.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Uses getContext() before super.onDetach(), while the fragment still has its host.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        menu_category_refresh();

        // Looks the layout up through the activity, not the swipeLayout field, and skips it when
        // the id is not found there.
        SwipeRefreshLayout swiperefresh_category = getActivity().findViewById(R.id.swiperefresh_category);
        if (swiperefresh_category != null)
            swiperefresh_category.setRefreshing(false);
    }

    /**
     * Starts a refresh and wires the swipe layout and the add button; it must run after the view
     * exists, since both lookups use it or the activity.
     */
    private void ShowCategoryTab(View view) {

        // The isAdded() check also guards the lookups below, because RefreshCategories returns
        // early when the fragment is detached.
        if (isAdded()) RefreshCategories();

        swipeLayout = view.findViewById(R.id.swiperefresh_category);
        swipeLayout.setOnRefreshListener(this);
        // The four colours are cycled by the refresh spinner in this order.
        swipeLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.colorFlatBlue),
                getActivity().getResources().getColor(R.color.colorFlatGreen),
                getActivity().getResources().getColor(R.color.colorFlatYellow),
                getActivity().getResources().getColor(R.color.colorFlatRed));

        // The add button is found in the activity's layout, not in the fragment's view.
        FloatingActionButton fab_add_category = getActivity().findViewById(R.id.fab_add_category);
        fab_add_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ResetAll is called before ManageCategory starts, unlike the edit paths below,
                // which fill its static fields with a category's values.
                ManageCategory.ResetAll();
                Intent manage_category = new Intent(getActivity(), ManageCategory.class);
                startActivity(manage_category);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scales by the system display density and truncates, e.g. dpToPx(10) at density 2.0 gives 20
     * and dpToPx(5) at density 1.5 gives 7.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    /**
     * Inverse of dpToPx with the same truncation, e.g. 25 px at density 2.0 gives 12, not 12.5.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int dp = (int) (px / (displayMetrics.density));
        return dp;
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    /**
     * Every broadcast on this filter must carry a string extra "action"; its value is compared
     * with each known action in turn.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");

            // Added, removed and edited events redraw from the cached list unless
            // AllCategoriesNeedsRefresh is already set; each then shows its own message.
            if (action.equals("CategoryAdded")) {
                RefreshCategories();
                HelperFunctions.ShowMessage(getActivity(), AppLanguages.Read("msg_category_added"));
            }
            if (action.equals("CategoryRemoved")) {
                RefreshCategories();
                HelperFunctions.ShowMessage(getActivity(), AppLanguages.Read("msg_category_removed"));
            }
            if (action.equals("CategoryEdited")) {
                RefreshCategories();
                HelperFunctions.ShowMessage(getActivity(), AppLanguages.Read("msg_category_edited"));
            }

            // Reloads the categories for the new account here, then menu_category_refresh marks
            // the list stale and redraws it.
            if (action.equals("AccountChanged")) {
                ReadAllCategoriesData();
                menu_category_refresh();
            }
            Log.d("receiver", "Category Fragment: ");

        }
    };

    /**
     * Returns at once and draws in a background thread; each view change is posted with
     * runOnUiThread, and posts run in order, so the list is cleared before rows are added and each
     * row is added before its parts are set.
     */
    public synchronized void RefreshCategories() {
        if (!isAdded()) return;
        try {
            // A call made while a pass is running is dropped, not queued, so its changes appear
            // only on the next refresh.
            if (PopulatingCategoriesStarted) {
                //don't let user to start refresh categoties multiple times
                return;
            }
            // Set before the thread starts, so a second call arriving before the worker runs is
            // still turned away.
            PopulatingCategoriesStarted = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every way out of the pass, an early return or a throw, clears the flag:
                    // otherwise every later refresh would be dropped.
                    try {
                        // The fragment can be detached between scheduling and running the thread;
                        // each of these returns still passes through the finally block.
                        if (!isAdded()) return;
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        final LinearLayout categoryList = activity != null ? (LinearLayout) activity.findViewById(R.id.list_category_items) : null;
                        if (categoryList == null) {
                            return;
                        }
                        if (!isAdded()) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The clear is posted before any row, so old rows never mix with
                                // the new ones.
                                categoryList.removeAllViews();
                            }
                        });
                        // Rereads only when nothing is cached yet or the list was marked stale;
                        // otherwise the rows are rebuilt from the cached objects.
                        if (allcategories == null || AllCategoriesNeedsRefresh) {
                            ReadAllCategoriesData();
                        }
                        // One list for the whole pass: an account change may publish a new one
                        // meanwhile.
                        final ArrayList<Category.CategoryInfo> categories = allcategories;
                        if (categories != null && !categories.isEmpty()) {

                            // The activity is fetched again for each category, so the pass stops
                            // as soon as the fragment loses its host.
                            for (int i = 0; i < categories.size(); i++) {
                                activity = getActivity();
                                if (activity == null) return;
                                final Category.CategoryInfo info = categories.get(i);
                                if (info != null) {
                                    // Retrieve the layout from the xml and inflate it
                                    final int categoryid = info.ID;
                                    final String categoryname = info.CategoryName;
                                    final String type = info.Type;
                                    final String main_icon_path = info.IconPath;
                                    final boolean ignoreinbalance = info.IgnoreInBalance;
                                    LayoutInflater inflater = LayoutInflater.from(activity);
                                    // Inflated with the list as parent so the row gets its layout
                                    // params, but not attached; it is added later on the UI
                                    // thread.
                                    final View childView = inflater.inflate(R.layout.list_item_of_categories, categoryList, false);

                                    if (!isAdded()) return;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            categoryList.addView(childView);
                                        }
                                    });

                                    final ImageView img_main_cat_edit = childView.findViewById(R.id.img_main_cat_edit);
                                    if (img_main_cat_edit != null) {
                                        // Categories with Editable false, such as the "Other"
                                        // group with id -10, get their edit icon hidden.
                                        if (!info.Editable) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    img_main_cat_edit.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                img_main_cat_edit.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The row's values were copied into final locals
                                                        // above so this listener uses the values from when
                                                        // the row was drawn.
                                                        ManageMainCategory(type, categoryname, categoryid, main_icon_path, ignoreinbalance);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    final TextView txt_MainCategoryName = childView.findViewById(R.id.categore_name_id);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txt_MainCategoryName.setText(categoryname);
                                            txt_MainCategoryName.setTextColor(Color.parseColor("#3b7cfc"));
                                            txt_MainCategoryName.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Taps on categories with PaymentAllowed false do
                                                    // nothing, e.g. the "Other" group built in
                                                    // ReadAllCategoriesData.
                                                    if (info.PaymentAllowed) {

                                                        ProcessCaller(info);
                                                        categoryCaller = null;

                                                    }
                                                }
                                            });

                                            txt_MainCategoryName.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View view) {
                                                    if (info.Editable)
                                                        ManageMainCategory(type, categoryname, categoryid, main_icon_path, ignoreinbalance);
                                                    // Returns false, so the long press is reported as
                                                    // not consumed.
                                                    return false;
                                                }
                                            });
                                        }
                                    });


                                    // The subcategory grid gets a top margin of 10 dp, e.g. 20 px
                                    // at density 2.0; the changed params are applied on the UI
                                    // thread.
                                    final FlexboxLayout lnlsubs = childView.findViewById(R.id.list_sub_groups);
                                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lnlsubs.getLayoutParams();
                                    p.topMargin = dpToPx(10);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lnlsubs.setLayoutParams(p);
                                        }
                                    });
                                    // One post per subcategory; addsubcategories runs on the UI
                                    // thread, where it inflates and adds the tile.
                                    for (int r = 0; r < info.sub_categories.size(); r++) {
                                        try {
                                            if (!isAdded()) return;
                                            final int finalR = r;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addsubcategories(info.ID, lnlsubs, info.sub_categories.get(finalR));
                                                }
                                            });
                                        } catch (Exception ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        } catch (Throwable throwable) {
                                            FirebaseCrashlytics.getInstance().recordException(throwable);
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        // Runs on every path out of run(), including the early returns above.
                        PopulatingCategoriesStarted = false;
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (Throwable throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }

    }

    /**
     * Builds the whole category list for the selected account and publishes it at the end; the
     * stale flag is cleared first, even when no account is found.
     */
    private synchronized void ReadAllCategoriesData() {
        AllCategoriesNeedsRefresh = false;
        // Without an account nothing is read and allcategories keeps its previous value.
        if (HelperFunctions.AccountIsNotFound()) return;
        // Reset here and filled by this pass and by GetSubCategories, so it holds the ids shown by
        // this read only.
        showedcategories = new ArrayList<>();
        // Main rows are those with parent_id 0 or -1, or whose parent has parent_id -1; rows with
        // the uncategorized icon are kept only when their guid starts with a fixed prefix, and one
        // fixed guid is left out.
        final String sql = "select t2.id,t2.name,t2.type,t2.icon_path,t1.parent_id,t1.guid,t2.ignoreinbalance from category_tree t1,CATEGORY_INFO t2 " +
                "where   t1.account_id='" + MainActivity.SelectedAccount.ID + "'" +
                " and (t2.icon_path<>'uncategorized.png' or (t2.icon_path='uncategorized.png' and t1.guid like '96d97b1e-216d-46c0-b96a-00000%')) " +
                "and t1.guid<>'96d97b1e-216d-46c0-b96a-00000000000' " +
                "and t1.id=t2.id " +
                "and (parent_id=0 or parent_id=-1 or  parent_id in (select id from category_tree where parent_id=-1))";
        String[][] data = DataBaseFunctions.gettable(sql);
        // Built apart and published whole at the end, so a worker pass never reads a list being
        // filled.
        ArrayList<Category.CategoryInfo> categories = new ArrayList<>();
        ArrayList<Category.CategoryInfo> uncategorized = new ArrayList<>();
        // A row that fails, such as one whose id is not a number, is recorded and skipped, so the
        // other rows still load.
        for (String[] entry : data) {
            try {
                Category.CategoryInfo info = new Category.CategoryInfo();
                info.ID = Integer.valueOf(entry[0]);
                info.CategoryName = entry[1];
                info.Type = entry[2];
                info.IconPath = entry[3];
                info.Icon = GetDrawableByIconPath(info.IconPath);
                info.IgnoreInBalance = GetIgnoreInBalance(entry[6]);
                info.sub_categories = GetSubCategories(info.ID);
                // Rows with subcategories become main entries; rows with none wait in the
                // uncategorized list and may end up in the "Other" group.
                if (info.sub_categories.size() > 0) {
                    categories.add(info);
                    showedcategories.add(info.ID);
                } else {
                    uncategorized.add(info);
                }

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        try {
            // Drops any waiting row whose id was already shown. Example: A (id 1, subs 5 and 6), B
            // (id 5, no subs) and C (id 7, no subs) give showed ids [1, 5, 6], so B is removed and
            // only C reaches "Other".
            Iterator<Category.CategoryInfo> iterator = uncategorized.iterator();
            while (iterator.hasNext()) {
                Category.CategoryInfo entry = iterator.next();
                for (int i = 0; i < showedcategories.size(); i++) {
                    if (showedcategories.get(i).equals(entry.ID)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // The "Other" group is added only when rows remain; it is always last, has id -10 and type
        // "N", is neither editable nor payable, and lists the leftover rows as its subcategories.
        if (uncategorized.size() > 0) {
            Category.CategoryInfo info = new Category.CategoryInfo();
            info.ID = -10;
            info.CategoryName = AppLanguages.Read("lbl_other");
            info.Type = "N";
            info.Editable = false;
            info.PaymentAllowed = false;
            info.IconPath = "uncategorized.png";
            info.Icon = GetDrawableByIconPath(info.IconPath);
            info.sub_categories = uncategorized;
            categories.add(info);
        }
        // Assigned in one step, so a running pass keeps the list it already took while later
        // passes see the new one.
        allcategories = categories;
    }

    /**
     * Ids of main categories that have subcategories, and of every subcategory, from the latest
     * read; ReadAllCategoriesData uses them to keep rows out of "Other".
     */
    public ArrayList<Integer> showedcategories = new ArrayList<>();

    /**
     * Reads the direct children of one category for the selected account, records each child's id
     * in showedcategories and loads its icon.
     */
    private ArrayList<Category.CategoryInfo> GetSubCategories(int categoryid) {
        final String sql = "select t2.id,t2.name,t2.type,t2.icon_path,t2.ignoreinbalance from category_tree t1,CATEGORY_INFO t2 " +
                "where  t1.account_id='" + MainActivity.SelectedAccount.ID + "' and  t1.id=t2.id and parent_id='" + categoryid + "'";
        String[][] data = DataBaseFunctions.gettable(sql);
        ArrayList<Category.CategoryInfo> sub_categories = new ArrayList<>();
        // There is no per-row catch here, so a failing row ends the whole call and the caller's
        // per-row catch skips that main category.
        for (String[] entry : data) {
            Category.CategoryInfo info = new Category.CategoryInfo();
            info.ID = Integer.valueOf(entry[0]);
            showedcategories.add(info.ID);
            info.CategoryName = entry[1];
            info.Type = entry[2];
            info.IconPath = entry[3];
            info.Icon = GetDrawableByIconPath(info.IconPath);
            info.IgnoreInBalance = GetIgnoreInBalance(entry[4]);
            sub_categories.add(info);
        }
        return sub_categories;
    }

    /**
     * Only null and "N" mean false; any other value, e.g. "Y" or "1", means true.
     */
    private boolean GetIgnoreInBalance(String val) {
        if (val == null) return false;
        if (val.equals("N")) return false;
        return true;
    }

    /**
     * Loads the icon from the app's assets under "caticons/", closes the stream, and returns null
     * when the file is missing or unreadable.
     */
    private Drawable GetDrawableByIconPath(String iconPath) {
        Drawable icon = null;
        try (InputStream stream = MyApp.getContext().getAssets().open("caticons/" + iconPath)) {
            icon = Drawable.createFromStream(stream, null);
        } catch (Exception e) {
            Log.e(TAG, "RefreshCategories: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (icon != null) {
            // mutate() before tinting, so the blue tint stays on this drawable and does not change
            // others loaded from the same asset.
            icon.mutate();
            icon.setColorFilter(Color.parseColor("#3673ff"), PorterDuff.Mode.SRC_ATOP);
        }
        return icon;
    }

    /**
     * Opens ManageCategory for a main category; MainCategoryID is set to -1 here, while
     * subcategory edits pass the parent's id.
     */
    private void ManageMainCategory(String maincategorytype, String maincategoryname, int mainCategoryID, String maincategoryiconpath, boolean ignoreinbalance) {
        // Only type "P" counts as positive; any other type, such as "N", opens as not positive.
        ManageCategory.IsPositive = maincategorytype.equals("P");
        ManageCategory.CategoryName = maincategoryname;
        ManageCategory.CategoryID = mainCategoryID;
        ManageCategory.MainCategoryID = -1;
        ManageCategory.IconPath = maincategoryiconpath;
        ManageCategory.ignoreinbalance = ignoreinbalance;
        startActivity(new Intent(getActivity(), ManageCategory.class));

    }

    /**
     * Runs on the UI thread, posted from RefreshCategories; it builds one 110 by 90 dp tile and
     * adds it to the grid.
     */
    private void addsubcategories(final int main_cat_id, final FlexboxLayout lnlsubs, final Category.CategoryInfo subcat) {
        final int SubCatID = subcat.ID;
        final int MainCatID = main_cat_id;
        final String SubCatName = subcat.CategoryName;
        // Type must be non-null here; "P" selects the income icon and anything else the expense
        // icon.
        final Boolean IsPositive = subcat.Type.equals("P");
        final Drawable SubCatIcon = subcat.Icon;
        String icon_path = subcat.IconPath;
        final boolean ignoreinbalance = subcat.IgnoreInBalance;
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View subChildView = inflater.inflate(R.layout.category_item, lnlsubs, false);
        FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                dpToPx(110), dpToPx(90)
        );
        dpToPx(5);
        dpToPx(15);
        subChildView.setLayoutParams(lp);
        final TextView tv_cat_name = subChildView.findViewById(R.id.lbl_category_name);
        final ImageView tv_cat_icon_type = subChildView.findViewById(R.id.img_expense_type);
        final ImageView tv_cat_icon = subChildView.findViewById(R.id.img_cat_icon);
        final ImageView img_cat_edit = subChildView.findViewById(R.id.cgl_exp_count);
        tv_cat_icon.setImageDrawable(SubCatIcon);
        // The icon fades in each time the tile is drawn, so a redraw animates every tile again.
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        tv_cat_icon.startAnimation(fadeIn);
        tv_cat_name.setText(SubCatName);
        lnlsubs.addView(subChildView);
        subChildView.setLayoutParams(lp);
        if (IsPositive)
            tv_cat_icon_type.setImageResource(R.drawable.ic_income);
        else
            tv_cat_icon_type.setImageResource(R.drawable.ic_expense);
        // The edit icon opens ManageCategory with this tile's values and its main category's id.
        img_cat_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditCategoryAction(IsPositive, SubCatName, SubCatID, MainCatID, icon_path, ignoreinbalance);
            }
        });


        // A long press opens the expense report for this subcategory through the report activity's
        // static fields.
        subChildView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ExpensesForCategoryReportActivity.SelectedCategoryId = SubCatID;
                ExpensesForCategoryReportActivity.SelectedCategoryName = SubCatName;
                startActivity(new Intent(getActivity(), ExpensesForCategoryReportActivity.class));
                return false;
            }
        });
        // A tap hands the subcategory to ProcessCaller, which opens the screen chosen by
        // categoryCaller and resets it.
        subChildView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessCaller(subcat);
                Bundle params = new Bundle();
                params.putString("Caller", String.valueOf(categoryCaller));
                categoryCaller = null;
            }
        });


    }


    /**
     * Picks the target screen from categoryCaller, copies the category into that screen's static
     * object and starts it; for any other value no branch runs.
     */
    private void ProcessCaller(Category.CategoryInfo catitem) {
        // A null caller counts as Payment, so a tap with no caller set opens the payment screen.
        if (categoryCaller == null || categoryCaller.equals(CategoryCaller.Payment)) {
            categoryCaller = null;
            PaymentActivity.currentExpense.CategoryId = catitem.ID;
            PaymentActivity.currentExpense.CategoryName = catitem.CategoryName;
            PaymentActivity.currentExpense.IsPositive = catitem.Type.equals("P");
            PaymentActivity.currentExpense.IgnoreInBalance = catitem.IgnoreInBalance;
            startActivity(new Intent(getActivity(), PaymentActivity.class));
        } else if (categoryCaller == CategoryCaller.Budget) {
            categoryCaller = null;
            BudgetManagement.CategoryID = catitem.ID;
            BudgetManagement.currentbudget.CategoryId = catitem.ID;
            BudgetManagement.currentbudget.CategoryName = catitem.CategoryName;
            startActivity(new Intent(getActivity(), BudgetManagement.class));
        } else if (categoryCaller == CategoryCaller.Template) {
            categoryCaller = null;
            TemplateManagement.currentTemplate.CategoryId = catitem.ID;
            TemplateManagement.currentTemplate.CategoryName = catitem.CategoryName;
            startActivity(new Intent(getActivity(), TemplateManagement.class));
        }

    }

    /**
     * Reads the full category record so MainCategoryId and the other fields come from stored data,
     * not from a dialog entry.
     */
    private void EditCategoryAction(int catid) {

        Category.CategoryInfo catInfo = Category.getCategoryInfo(catid);
        ManageCategory.IsPositive = catInfo.Type.equals("P");
        ManageCategory.CategoryName = catInfo.CategoryName;
        ManageCategory.CategoryID = catInfo.ID;
        ManageCategory.MainCategoryID = catInfo.MainCategoryId;
        ManageCategory.IconPath = catInfo.IconPath;
        ManageCategory.ignoreinbalance = catInfo.IgnoreInBalance;
        startActivity(new Intent(getActivity(), ManageCategory.class));
    }

    /**
     * Takes the values straight from a drawn tile, so no database read is needed before
     * ManageCategory opens.
     */
    private void EditCategoryAction(boolean isPositive, String catname, int ICategoryID, int MainCatID, String icon_path, boolean ignoreinbalance) {
        ManageCategory.IsPositive = isPositive;
        ManageCategory.CategoryName = catname;
        ManageCategory.CategoryID = ICategoryID;
        ManageCategory.MainCategoryID = MainCatID;
        ManageCategory.IconPath = icon_path;
        ManageCategory.ignoreinbalance = ignoreinbalance;
        startActivity(new Intent(getActivity(), ManageCategory.class));
    }


}
