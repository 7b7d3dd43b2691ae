/*
 * Binds group-applied report entries to list rows. Each row shows a category icon and name, the
 * report date, the operation count, and the income, expense and balance amounts with the selected
 * account's currency. Rows are recycled through a ViewHolder kept in the view tag, so getView
 * inflates the layout only when no old view is passed in. Amount text reads the currency from
 * MainActivity.SelectedAccount, so that static account must be set before the list draws. Icons
 * come from the caticons asset folder and are tinted one color, and a bundled uncategorized
 * drawable is used when the asset cannot be opened.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.res.Resources;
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

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.Entities.GroupAppliedReportEntity;
import control.smart.expensemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GroupAppliedReportAdapter extends BaseAdapter {

    /**
     * The activity supplies the layout inflater, the assets and the resources used while binding
     * rows.
     */
    private final Activity context;
    /**
     * The list is kept as passed, neither copied nor sorted, so rows appear in the caller's order
     * and positions index straight into it.
     */
    private final List<GroupAppliedReportEntity> expenses;

    public GroupAppliedReportAdapter(Activity context, List<GroupAppliedReportEntity> expenses, int sorttype) {
        this.context = context;
        this.expenses = expenses;
    }

    @Override
    public int getCount() {
        return expenses.size();
    }

    @Override
    public Object getItem(int position) {
        return expenses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The entity's ID becomes the row id reported to the list view.
        return expenses.get(position).ID;
    }

    /**
     * Multiplies by the system display density and truncates toward zero; at density 1.5, 3 dp
     * gives 4.5 and returns 4 px.
     */
    public int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides by the same system density, also truncating; at density 1.5, 5 px gives 3.33 and
     * returns 3 dp.
     */
    public int pxToDp(int px)
    {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View rowView = view;
        LayoutInflater inflater = context.getLayoutInflater();

        ViewHolder holder;
        // A null view means there is nothing to recycle, so a row is inflated and its child views
        // are looked up once and stored in the tag. A reused view gets its holder back from the
        // tag instead.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_of_groupappliedreport, viewGroup, false);

            holder = new ViewHolder();
            holder.eli_cat_icon = rowView.findViewById(R.id.eli_cat_icon);
            holder.eli_cat_name = rowView.findViewById(R.id.eli_cat_name);
            holder.eli_report_date = rowView.findViewById(R.id.eli_report_date);
            holder.eli_income = rowView.findViewById(R.id.eli_income);
            holder.eli_expenses = rowView.findViewById(R.id.eli_expenses);
            holder.eli_balance = rowView.findViewById(R.id.eli_balance);
            holder.eli_transaction_count = rowView.findViewById(R.id.eli_transaction_count);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        final GroupAppliedReportEntity item = (GroupAppliedReportEntity) getItem(position);
        holder.eli_report_date.setText(item.ReportDate);
        // -5 marks the summary row covering all categories
        if(item.CategoryID == -5)
            item.CategoryName = AppLanguages.Read("lbl_all_categories");
        holder.eli_transaction_count.setText(AppLanguages.Read("lbl_operations_count") + ": "+item.TransactionCount);
        // A null ExpenseType shows all three amounts; "N" shows only expenses and any other value
        // shows only incomes. Each branch sets the visibility of all three, so a recycled row
        // does not keep fields hidden by an earlier item.
        if(item.ExpenseType == null) {
            holder.eli_income.setVisibility(View.VISIBLE);
            holder.eli_expenses.setVisibility(View.VISIBLE);
            holder.eli_balance.setVisibility(View.VISIBLE);
            holder.eli_income.setText(item.Incomes.toString() + " " + MainActivity.SelectedAccount.Currency);
            holder.eli_expenses.setText(item.Expenses.toString() + " " + MainActivity.SelectedAccount.Currency);
            holder.eli_balance.setText(item.Balance.toString() + " " + MainActivity.SelectedAccount.Currency);
        } else {
            if(item.ExpenseType.equals("N")) {
                holder.eli_income.setVisibility(View.INVISIBLE);
                holder.eli_expenses.setText(item.Expenses.toString() + " " + MainActivity.SelectedAccount.Currency);
                holder.eli_expenses.setVisibility(View.VISIBLE);
                holder.eli_balance.setVisibility(View.INVISIBLE);
            } else {
                holder.eli_income.setText(item.Incomes.toString() + " " + MainActivity.SelectedAccount.Currency);
                holder.eli_income.setVisibility(View.VISIBLE);
                holder.eli_expenses.setVisibility(View.INVISIBLE);
                holder.eli_balance.setVisibility(View.INVISIBLE);
            }
        }
        // d stays null when IconPath is empty, so the icon view is cleared rather than keeping a
        // recycled row's image.
        Drawable d = null;
        try {
            if (!item.IconPath.equals("")) {
                // The rewritten name is stored back into the entity, so later binds of the same
                // item open the new name directly. Asset names are lowercased before opening, so
                // "Food.png" and "food.png" load the same file.
                if (item.IconPath.equals("lbl_uncategorized.png"))
                    item.IconPath = "uncategorized.png";
                try (InputStream stream = context.getAssets()
                        .open("caticons/"+item.IconPath.toLowerCase())) {
                    d = Drawable.createFromStream(stream, null);
                }
                d = HelperFunctions.ChangeDrawableColor(context, d, R.color.colorFlatBlueDark);
            }
        } catch (IOException ex) {
            // A missing or unreadable asset is recorded and replaced with the bundled
            // uncategorized drawable, tinted the same color. If that also fails, the failure is
            // only recorded and d stays null.
            FirebaseCrashlytics.getInstance().recordException(ex);
            try {
                d = context.getResources().getDrawable(R.drawable.uncategorized);
                d = HelperFunctions.ChangeDrawableColor(context, d, R.color.colorFlatBlueDark);
            } catch (Exception exInner) {
                FirebaseCrashlytics.getInstance().recordException(exInner);
            }
        }

        holder.eli_cat_name.setText(item.CategoryName);
        holder.eli_cat_icon.setImageDrawable(d);
        // The fade-in restarts on every bind, including when a recycled row comes back into view
        // while scrolling.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        holder.eli_cat_icon.startAnimation(animation);

        return rowView;
    }

    /**
     * A single view type lets getView treat every recycled row as carrying this adapter's
     * ViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        return 1;
    }


    /**
     * Caches the row's child views so that binding does not repeat findViewById on each scroll.
     */
    private class ViewHolder {
        ImageView eli_cat_icon;
        TextView eli_cat_name;
        TextView eli_report_date;
        TextView eli_income;
        TextView eli_expenses;
        TextView eli_balance;
        TextView eli_transaction_count;
    }
}
