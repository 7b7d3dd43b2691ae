/*
 * Form for creating, editing or deleting a category of the selected account. Callers pass its
 * state through public static fields before starting it; CategoryID -1 means a new category, and
 * any other value is the id being edited. onCreate fills the icon spinner from the caticons asset
 * folder and the parent spinner from a database query, then preselects the values held in the
 * statics. Saving or deleting writes CATEGORY_TREE and CATEGORY_INFO rows with SQL built from
 * strings. It then sets CategoryFragment.AllCategoriesNeedsRefresh, sends a local broadcast,
 * clears the statics through ResetData and finishes.
 */
package control.smart.expensemanager.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.IconAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Category;
import control.smart.expensemanager.Fragments.CategoryFragment;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class ManageCategory extends CustomAppConcatActivity  implements AdapterView.OnItemSelectedListener ,View.OnFocusChangeListener{


    /**
     * Mirrors the name field through its TextWatcher. Because it is static, it keeps its value
     * across recreations of the activity until ResetData or ResetAll clears it.
     */
    public static String CategoryName = "";

    /**
     * Decides the window title, whether the delete menu item is visible, and whether saving
     * inserts or updates.
     */
    public static Integer CategoryID = -1;
    /**
     * Parent id to preselect in the parent spinner; -1 means no preselection.
     */
    public static Integer MainCategoryID = -1;
    /**
     * Kept in step with the expense-type switch. True is stored as TYPE 'P' and false as 'N'.
     */
    public static boolean IsPositive = false;
    TextView btn_expense, btn_income;
    ImageView img_category_list;
    AppCompatCheckBox add_category_ignore_balance;

    ArrayList<IconAdapter.IconItem> items = new ArrayList<IconAdapter.IconItem>();
    /**
     * Maps a parent spinner position to a category id string. Position 0 holds "-1" for the
     * placeholder label, and positions 1..n hold the ids in the order of the query rows.
     */
    SparseArray<String> spinnerMap = new SparseArray<>();
    Spinner sp_main_cats = null;
    Spinner sp_icons = null;
    EditText edit_category_name;

    public String TAG = "myLog";
    public String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * File name, relative to caticons, of the chosen icon. onItemSelected overwrites it on every
     * icon selection.
     */
    public static String IconPath = "";

    /**
     * Only used to initialise the checkbox; saving reads the checkbox itself.
     */
    public static boolean ignoreinbalance = false;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ResetData();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar was called just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(drawable);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (!IsEditing())
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_new_category"));
        else
            getSupportActionBar().setTitle(AppLanguages.Read("lbl_edit_category"));


        btn_income = findViewById(R.id.rd_add_payment_income);
        btn_expense = findViewById(R.id.rd_add_payment_expense);
        add_category_ignore_balance = findViewById(R.id.add_category_ignore_balance);
        img_category_list= findViewById(R.id.img_category_list);

        SwitchCompat swExpenseType=  findViewById(R.id.add_payment_expensetype);
        swExpenseType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                IsPositive=b;
            }
        });
        swExpenseType.setChecked(IsPositive);
        add_category_ignore_balance.setChecked(ignoreinbalance);
        sp_main_cats = findViewById(R.id.add_category_parent);
        edit_category_name = findViewById(R.id.add_category_newname);
        // Every change to the field updates CategoryName, including the programmatic setText below
        // and the name set by onItemSelected.
        edit_category_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CategoryName = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The icon spinner is filled before the stored name is restored. The first icon selection
        // callback only records IconPath, so it does not replace this name.
        PopulateIconsSpinner();
        edit_category_name.setText(CategoryName);
        edit_category_name.setOnFocusChangeListener(this);

        PopulateParentCategories();
        // Must follow PopulateParentCategories, because the position is looked up in the
        // spinnerMap that method fills.
        if (MainCategoryID != -1)
            sp_main_cats.setSelection(GetPositionFromMap(MainCategoryID));
        // Selects the icon whose file name equals IconPath. With an empty path the spinner stays
        // on its first item, and its first callback stores that item's key in IconPath.
        if (!ManageCategory.IconPath.equals("")) {
            for (int i = 0; i < items.size(); i++) {
                if (ManageCategory.IconPath.equals(items.get(i).key))
                    sp_icons.setSelection(i);
            }
        }

        final FloatingActionButton fab_save_category = findViewById(R.id.fab_save_category);
        fab_save_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    FloattingButtonActionAccept();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }


            }
        });
        LoadLanguages();
        HelperFunctions.ShowAds(AD_UNIT_ID,this);
    }


    private void FloattingButtonActionAccept() {

        // An invalid name shows a message and leaves the activity open with nothing saved.
        if (!CategoryIsValid(CategoryName)) {
            return;
        }
        String IsIncome = "P";
        if (!IsPositive) IsIncome = "N";
        // "0" is saved when the placeholder at position 0 is selected. Otherwise the id comes from
        // spinnerMap; for example, position 2 yields the id from the second query row.
        String ParentID = "0";
        if (sp_main_cats.getSelectedItemPosition() > 0)
            ParentID = spinnerMap.get(sp_main_cats.getSelectedItemPosition());
        // The converted name is written back to the static, so the insert or update receives it.
        ManageCategory.CategoryName = HelperFunctions.GetDBSttring(ManageCategory.CategoryName);
        boolean ignore = add_category_ignore_balance.isChecked();
        if (ManageCategory.CategoryID == -1)
            AddCategory(ParentID, ManageCategory.CategoryName, "", IsIncome, ManageCategory.IconPath, ignore);
        else
            EditCategory(ManageCategory.CategoryID, ParentID, ManageCategory.CategoryName, "", IsIncome, ManageCategory.IconPath, ignore);
        // The statics are cleared before finishing, so the next launch starts from an empty form
        // unless the caller sets them again.
        ResetData();
        finish();
    }

    private boolean CategoryIsValid(String CategoryName) {
        // Null, empty and whitespace-only names are rejected with a localized message.
        if (CategoryName == null || CategoryName.trim().equals("") || CategoryName.length() < 1) {

            HelperFunctions.ShowMessage(this, AppLanguages.Read("msg_add_category_name"));
            return false;
        }
        return true;
    }

    private void LoadLanguages() {

        btn_income.setText(AppLanguages.Read("lbl_income_type"));
        btn_expense.setText(AppLanguages.Read("lbl_expense_type"));
        edit_category_name.setHint(AppLanguages.Read("hint_add_category_name"));

        add_category_ignore_balance.setText(AppLanguages.Read("ignorebalance"));

    }


    /**
     * Returns the entry names under the given assets folder, or null when listing fails with an
     * IOException.
     */
    private String[] listAssetFiles(String path) {

        String[] list;
        try {
            list = getAssets().list(path);
            return list;

        } catch (IOException e) {
            return null;
        }

    }

    private void PopulateIconsSpinner() {
        sp_icons = findViewById(R.id.sp_choose_icon);
        sp_icons.setOnItemSelectedListener(this);
        String filenames[] = listAssetFiles("caticons");
        for (String filename : filenames) {
            Drawable d = null;
            // Each icon stream is closed by try-with-resources. If reading fails, d stays null and
            // the item is still built, without a drawable.
            try (InputStream icon = getAssets().open("caticons/" + filename)) {
                d = Drawable.createFromStream(icon, null);
            } catch (IOException e) {
                Log.e(TAG, "RefreshCategories: " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (d != null) {
                // mutate gives this drawable its own state, so the tint does not reach other
                // drawables loaded from the same resource.
                d.mutate();
                d.setColorFilter(getResources().getColor(R.color.colorFlatBlueDark), PorterDuff.Mode.SRC_ATOP);
            }

            IconAdapter.IconItem p = new IconAdapter.IconItem();
            p.d = d;
            p.key = filename;
            // The label key comes from the file name; for example, "food.png" is looked up as
            // "lbl_food".
            p.Name = AppLanguages.Read("lbl_" + filename.replace(".png", ""));
            // uncategorized.png is never offered. items holds only the added icons, and the
            // adapter is built from items, so a spinner position indexes items directly in
            // onItemSelected.
            if (!p.key.equals("uncategorized.png"))
                items.add(p);
        }


        IconAdapter adapter = new IconAdapter(getApplicationContext(), items);

        sp_icons.setAdapter(adapter);


    }

    private void PopulateParentCategories() {

        // Without a selected account, no adapter is set and spinnerMap stays empty.
        if (MainActivity.SelectedAccount == null)
            return;
        // Returns id and name of the account's categories whose parent_id is 0 or -1, or whose
        // parent itself has parent_id -1. It also drops entries with the uncategorized icon,
        // except those whose guid matches the given prefix, and drops the one listed guid.
        String QueryString = "select t2.id,t2.name from category_tree t1," +
                "CATEGORY_INFO t2  " +
                "where  t1.account_id='" + MainActivity.SelectedAccount.ID + "' " +
                "  and (t2.icon_path<>'uncategorized.png' or (t2.icon_path='uncategorized.png' and t1.guid like '96d97b1e-216d-46c0-b96a-00000%'))  and t1.guid<>'96d97b1e-216d-46c0-b96a-00000000000' " +
                " and t1.id=t2.id " +
                " and  (parent_id=0 or parent_id=-1 or  parent_id in (select id from category_tree where parent_id=-1)) ";
        String a[][] = DataBaseFunctions.gettable(QueryString);
        // The array is one longer than the result, to make room for the placeholder at index 0.
        // For example, 3 rows give 4 entries and spinnerMap keys 0 to 3.
        String Tmp[] = new String[a.length + 1];
        spinnerMap.put(0, "-1");
        Tmp[0] = AppLanguages.Read("lbl_parent_category");
        for (int i = 0; i < a.length; i++) {
            spinnerMap.put(i + 1, a[i][0]);
            Tmp[i + 1] = a[i][1];
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.layout_spinner, Tmp);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_main_cats.setAdapter(adapter);

    }


    /**
     * The add, edit and remove notifications each send the action "custom-event-name" through
     * LocalBroadcastManager and differ only in the "action" extra. Only receivers in this process
     * registered for that action get them.
     */
    private void sendCategoryAddedNotification() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // You can also include some extra data.

        intent.putExtra("action", "CategoryAdded");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendCategoryEditedNotification() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // You can also include some extra data.

        intent.putExtra("action", "CategoryEdited");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendCategoryRemovedNotification() {

        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("custom-event-name");
        // You can also include some extra data.

        intent.putExtra("action", "CategoryRemoved");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void AddCategory(String ParentCategory, String CategoryName, String Desc, String IsIncome, String ICON_PATH, boolean IgnoreInBalance) {
        String ignorebalance = "N";
        if (IgnoreInBalance) ignorebalance = "Y";
        // The new id is one more than the largest existing id. When the select yields an empty
        // string, numbering starts at 1.
        String CatrgoryID = DataBaseFunctions.ExecuteSelect("select max(id)+1 from category_tree");
        if (CatrgoryID.equals(""))
            CatrgoryID = "1";
        // Needs at least one character and turns "fOOD Bill" into "Food bill".
        // FloattingButtonActionAccept calls this only after CategoryIsValid.
        CategoryName = CategoryName.substring(0, 1).toUpperCase() +
                CategoryName.substring(1).toLowerCase();

        // The same GUID is stored in both rows, beside the shared ID.
        String NeWguid = UUID.randomUUID().toString();
        // The tree row takes the parent and the account. The info row below holds the name, icon,
        // type and balance flag.
        DataBaseFunctions.ExecuteCommand("insert into CATEGORY_TREE (ID, PARENT_ID,account_id,guid) values (" + CatrgoryID + "," + ParentCategory + ",'" + MainActivity.SelectedAccount.ID + "','" + NeWguid + "')");
        DataBaseFunctions.ExecuteCommand("insert into CATEGORY_INFO (ID, NAME, DESCRIPTION, ICON_PATH,TYPE,guid,IgnoreInBalance) values (" + CatrgoryID + ",'" + CategoryName + "', '" + Desc + "','" + ICON_PATH + "','" + IsIncome + "','" + NeWguid + "','" + ignorebalance + "')");

        MainActivity.LogFirebaseEventSimple("AddCategory");
        // Sets the refresh flag and notifies listeners, so category lists reload.
        CategoryFragment.AllCategoriesNeedsRefresh = true;

        sendCategoryAddedNotification();

    }


    private void EditCategory(Integer CatrgoryID, String ParentCategory, String CategoryName, String Desc, String IsIncome, String ICON_PATH, boolean IgnoreInBalance) {
        String ignorebalance = "N";
        if (IgnoreInBalance) ignorebalance = "Y";
        CategoryName = CategoryName.substring(0, 1).toUpperCase() +
                CategoryName.substring(1).toLowerCase();
        // The parent is changed in CATEGORY_TREE, while name, icon, type and balance flag are
        // changed in CATEGORY_INFO.
        DataBaseFunctions.ExecuteCommand("update CATEGORY_TREE set PARENT_ID=" + ParentCategory + " where id= " + CatrgoryID);
        DataBaseFunctions.ExecuteCommand("update CATEGORY_INFO set NAME='" + CategoryName + "',DESCRIPTION= '" + Desc + "',ICON_PATH='" + ICON_PATH + "',TYPE='" + IsIncome + "',IgnoreInBalance='" + ignorebalance + "' where id='" + CatrgoryID + "'");
        Bundle params = new Bundle();


        // Logged with an empty parameter bundle.
        MainActivity.LogFirebaseEvent("EditCategory", params);
        CategoryFragment.AllCategoriesNeedsRefresh = true;
        sendCategoryEditedNotification();
    }


    private void RemoveCategory(Integer CatrgoryID) {
        // The info is read before any row is deleted, so its name can still be logged.
        Category.CategoryInfo aInfo = Category.getCategoryInfo(CatrgoryID);


        Bundle params = new Bundle();
        params.putString("Category", aInfo.CategoryName);

        MainActivity.LogFirebaseEvent("DeleteCategory", params);
        // Child info rows go first, because this subselect reads category_tree and the child tree
        // rows are deleted later. Only one level of children is removed, and their expenses move
        // to category 0 as well.
        DataBaseFunctions.ExecuteCommand("update expenses set category_id='0' where category_id in (select z.id from category_tree z where z.parent_id=?)", CatrgoryID);
        DataBaseFunctions.ExecuteCommand("delete from category_info  where id in (select z.id from category_tree z where z.parent_id='" + CatrgoryID + "')");
        DataBaseFunctions.ExecuteCommand("delete from category_info  where id='" + CatrgoryID + "'");
        DataBaseFunctions.ExecuteCommand("delete from category_tree  where parent_id ='" + CatrgoryID + "'");
        DataBaseFunctions.ExecuteCommand("delete from category_tree  where id ='" + CatrgoryID + "'");
        // Expenses of the removed category itself also fall back to category 0.
        DataBaseFunctions.ExecuteCommand("update expenses  set category_id='0' where category_id='" + CatrgoryID + "'");


        CategoryFragment.AllCategoriesNeedsRefresh = true;
        sendCategoryRemovedNotification();
    }


    /**
     * Scans keys 0..size-1 and compares ids as strings, so it relies on the contiguous keys
     * PopulateParentCategories creates. For example, with {0:"-1", 1:"3", 2:"5"}, the value 5
     * gives 2. An id that is not present gives -1.
     */
    public Integer GetPositionFromMap(Integer Value) {
        for (int i = 0; i < spinnerMap.size(); i++)
            if (spinnerMap.get(i).equals(String.valueOf(Value))) return i;
        return -1;
    }


    /**
     * Clears the name and both ids. IconPath, IsPositive and ignoreinbalance keep their values.
     */
    private void ResetData() {
        CategoryName = "";
        CategoryID = -1;
        MainCategoryID = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_managecategory, menu);
        MenuItem item = menu.findItem(R.id.menu_category_delete);
        // Deleting is offered only when an existing category is being edited.
        item.setVisible(IsEditing());
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                // Each menu icon is mutated and then tinted white without changing the shared
                // drawable.
                drawable.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    private boolean IsEditing() {
        return ManageCategory.CategoryID != -1;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Log.d(TAG, "onFocusChange: start");
        // When the name field loses focus, the soft keyboard is hidden. A failure is recorded and
        // logged only.
        if (!hasFocus) {
            InputMethodManager imm;
            try {
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Log.d(TAG, "onFocusChange: KeyboardHidded");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(TAG, "onFocusChange: " + e.getMessage());
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                // finish only schedules closing, so ResetData still runs after it.
                ResetData();
                return true;

            case R.id.menu_category_delete:
                try {
                    // Only the positive button deletes. The negative button reaches the same
                    // listener and does nothing.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActionCategoryDelete();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Deletion needs confirmation through this localized yes/no dialog.
                    builder.setMessage(AppLanguages.Read("msg_sure_delete")).setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                            .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void ActionCategoryDelete() {
        // RemoveCategory must run before ResetData, because ResetData sets CategoryID back to -1.
        RemoveCategory(CategoryID);
        ResetData();
        finish();
    }
    /**
     * False until the first icon selection callback. That first callback, the initial or restored
     * selection, only records IconPath.
     */
    boolean onceselected=false;
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        ManageCategory.IconPath = items.get(i).key;
        if (onceselected) {
            // Later selections replace the typed name with the icon's localized label, which the
            // TextWatcher copies into CategoryName.
            edit_category_name.setText(items.get(i).Name);
        }
        onceselected=true;

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * For callers preparing a new-category launch. Unlike ResetData, it also clears IconPath;
     * IsPositive and ignoreinbalance are left unchanged.
     */
    public static void ResetAll() {

        ManageCategory.CategoryID = -1;
        ManageCategory.CategoryName = "";
        ManageCategory.IconPath = "";
        ManageCategory.MainCategoryID = -1;
    }
}
