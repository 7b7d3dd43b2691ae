/*
 * Static helpers shared by the app's screens. One turns a saved template into a new expense and
 * opens the payment screen; others handle keyboard hiding and focus listeners, fill a spinner from
 * an SQL query, map stored keys back to spinner positions, and set up the toolbar. PopulateSpinner
 * and GetPositionFromMap work as a pair: the SparseArray returned by the first is keyed by spinner
 * position, and it is what the second and SetSpinnerSelectedByKey search.
 */
package control.smart.expensemanager.others;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.R;

public class UIFunctions {
    /**
     * Copies the template's category, amount, sign, currency, narrative and hash tags into a fresh
     * Expense. The expense reaches PaymentActivity through its static currentExpense field rather
     * than through the intent, so that field is set before the activity starts.
     */
    public static void RunTemplate(Context mContext, Template template)
    {
        Expense expense = new Expense();

        expense.CategoryId = template.CategoryId;
        expense.Amount = template.Amount;
        expense.IsPositive = template.IsPositive;
        expense.Currency = template.Currency;
        expense.CategoryName = template.CategoryName;
        expense.Narrative = template.Narrative;
        expense.HashTags = template.HashTags;

        PaymentActivity.currentExpense = expense;

        Intent intent = new Intent(mContext.getApplicationContext(), PaymentActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Hides the soft keyboard only when hasFocus is false, that is once the view has lost focus.
     * Any failure while hiding is swallowed.
     */
    public static void HideKeyboard(Context mContext, View view, boolean hasFocus)
    {
        if (!hasFocus) {
            try {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }catch (Exception e){
            }
        }
    }
    /**
     * Gives every view passed the same listener; with no views nothing happens.
     */
    public static void SetFocusChanges(View.OnFocusChangeListener fcl, View... views) {
        for (View view : views)
            view.setOnFocusChangeListener(fcl);
    }
    /**
     * Spinner position 0 shows topString and maps to key "-1". Each query row then takes the next
     * position, with column 0 as its key and column 1 as its label. For rows {"5","Food"} and
     * {"9","Rent"} the labels are [topString, Food, Rent] and the map is {0:"-1", 1:"5", 2:"9"}.
     */
    public static SparseArray<String> PopulateSpinner(Spinner spinnerName, String sql, Context context, String topString) {
        SparseArray<String> map = new SparseArray<String>();
        String[][] list = DataBaseFunctions.gettable(sql);
        String[]    LabelsArray = new String[list.length + 1];

        map.put(0, "-1");
        LabelsArray[0] = topString;

        for (int i = 0; i < list.length; ++i) {
            map.put(i + 1, list[i][0]);
            LabelsArray[i + 1] = list[i][1];
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, R.layout.layout_spinner, LabelsArray);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerName.setAdapter(spinnerArrayAdapter);
        return map;
    }
    public static void SetSpinnerSelectedByKey(Spinner spinnerName, int keyOfValue, SparseArray<String> map)
    {
        spinnerName.setSelection(GetPositionFromMap(keyOfValue, map));
    }
    /**
     * Walks positions 0 to size-1 with get(i), which relies on the keys being exactly those
     * positions, as PopulateSpinner builds them. It compares each stored string with the key's
     * decimal text, so with the map above key 9 gives 2 and key 7 gives -1.
     */
    public static Integer GetPositionFromMap(Integer key, SparseArray<String> map) {
        for (int i = 0; i < map.size(); ++i)
            if  (map.get(i).equals(String.valueOf(key)))
                return i;
        return -1;
    }
    public static void SetToolbar(AppCompatActivity mActivity, String toolbarTitle, boolean leftButtonEnabled)
    {
        // The activity's layout must contain a Toolbar with id toolbar. It is installed as the
        // support action bar before getSupportActionBar is called, since that call returns the bar
        // set here.
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        toolbar.setTitle(toolbarTitle);
        mActivity.setSupportActionBar(toolbar);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(leftButtonEnabled);
        // A failure loading or applying the app bar background is only reported to Crashlytics;
        // the title and up button set above stay in place.
        try
        {
            final Drawable background = mActivity.getResources().getDrawable(R.drawable.appbar);
            mActivity.getSupportActionBar().setBackgroundDrawable(background);
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
