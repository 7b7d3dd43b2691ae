/*
 * Builds ListView rows for expense accounts, each showing a tinted icon from the caticons assets,
 * the account name and its currency. Rows are recycled through a ViewHolder kept in the row tag.
 * The info button puts the account into AccountManagement's static currentAccount field and then
 * starts that activity. When the account's icon cannot be loaded, the bundled uncategorized
 * drawable is tinted and used instead.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.AccountManagement;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.R;

import java.io.InputStream;
import java.util.List;

public class ExpenseAccountAdapter extends BaseAdapter {

    /**
     * Caches one row's child views so a recycled row skips the lookups.
     */
    private class ViewHolder
    {
        ImageView acc_cat_icon;
        TextView acc_cat_name;
        ImageView acc_info;
        TextView acc_currency;
    }

    /**
     * Held without copying; positions index straight into it.
     */
    private final List<ExpenseAccount> ExpenseAccounts;
    private final Activity context;

    public ExpenseAccountAdapter(Activity context, List<ExpenseAccount> ExpenseAccounts, int by) {
        super();
        this.context = context;
        this.ExpenseAccounts=ExpenseAccounts;
    }

    static boolean SortDirectionAmount = false;
    static boolean SortDirectionCategoryName = false;
    static boolean SortDirectionPaymentDate = false;

    @Override
    public int getCount() {
        return ExpenseAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return ExpenseAccounts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return ExpenseAccounts.get(position).ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = context.getLayoutInflater();

        ViewHolder viewHolder;

        // Inflate and cache on first use; a recycled row brings its holder in the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_of_accounts, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.acc_cat_icon = convertView.findViewById(R.id.acc_cat_icon);
            viewHolder.acc_cat_name = convertView.findViewById(R.id.acc_cat_name);
            viewHolder.acc_currency = convertView.findViewById(R.id.acc_currency);
            // acc_info is bound to the view with ID bck_delete in list_item_of_accounts; both
            // names must match for the click handler to attach.
            viewHolder.acc_info = convertView.findViewById(R.id.bck_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so the info listener can capture it; the listener is replaced on every bind, so a
        // recycled row opens its current account.
        final ExpenseAccount item = (ExpenseAccount) getItem(position);
        Drawable cat_icon=null;

        viewHolder.acc_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Set before startActivity, since the intent carries no data and the activity
                // reads this static field instead.
                AccountManagement.currentAccount =item;
                context.startActivity(new Intent(context.getApplicationContext(), AccountManagement.class));
            }
        });

        // Any exception while opening, decoding or tinting the asset falls through to the bundled
        // drawable, and the stream is closed by try-with-resources either way.
        try (InputStream stream = context.getAssets().open("caticons/" + item.IconPath))
        {
            cat_icon = Drawable.createFromStream(stream, null);
            cat_icon = HelperFunctions.ChangeDrawableColor(context,cat_icon, R.color.colorFlatBlueDark);
        }catch (Exception ignored)
        {
            FirebaseCrashlytics.getInstance().recordException(ignored);
            try
            {
                // If this fallback also throws, cat_icon keeps whatever it last held, which may be
                // null or an untinted drawable.
                cat_icon = context.getResources().getDrawable(R.drawable.uncategorized);
                cat_icon = HelperFunctions.ChangeDrawableColor(context, cat_icon, R.color.colorFlatBlueDark);
            }catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }


        viewHolder.acc_currency.setText(item.Currency);
        viewHolder.acc_cat_name.setText(item.Name);
        viewHolder.acc_cat_icon.setImageDrawable(cat_icon);


        // A fresh fade-in runs on each bind, including recycled rows.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        viewHolder.acc_cat_icon.startAnimation(animation);
        return convertView;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    /**
     * One view type, so any recycled row fits any position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
