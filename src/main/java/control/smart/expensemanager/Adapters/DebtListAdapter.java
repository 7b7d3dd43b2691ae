/*
 * Supplies ListView rows for a list of Debt records, one row per list entry, each inflated from
 * list_item_of_debts. getView reuses a recycled row through a ViewHolder kept in the row's tag. It
 * then fills in the icon, contact, due date, amount and narrative, and tints the info icon and a
 * side line green or red by MyDebt. Tapping a row hands the debt to DebtListManagementActivity
 * through that activity's static CurrentDebt field and then starts it, so the activity gets the
 * debt from that field and not from intent extras.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.DebtListManagementActivity;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Debt;
import control.smart.expensemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DebtListAdapter extends BaseAdapter
{

    /**
     * Caches the child views of one inflated row so a recycled row skips the findViewById lookups;
     * one instance is stored as each row's tag.
     */
    private class ViewHolder
    {
        ImageView dbt_debt_icon;
        TextView dbt_debt_contact;
        TextView dbt_debt_due_date;
        TextView dbt_debt_amount;
        ImageView dbt_info;
        TextView dbt_narrative;
        View dbt_line;
        ConstraintLayout mainlayout;
    }

    /**
     * Held without copying; getCount, getItem and getItemId index straight into this list by
     * position.
     */
    private final List<Debt> Debts;
    private final Activity context;

    public DebtListAdapter(Activity context, List<Debt> debts, int sorttype) {
        super();
        this.context = context;
        Debts = debts;
    }

    public boolean SortDirectionAmount = false;
    public boolean SortDirectionCategoryName = false;
    public boolean SortDirectionPaymentDate = false;

    @Override
    public int getCount() {
        return Debts.size();
    }

    @Override
    public Object getItem(int position) {
        return Debts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return Debts.get(position).ID;
    }

    /**
     * Multiplies by the system display density and truncates, for example 10 dp at density 2.75
     * gives 27.5, cast down to 27.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides by the density and truncates, so 27 px at density 2.75 gives 9.8, which becomes 9; a
     * round trip through dpToPx can lose a unit.
     */
    public int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = context.getLayoutInflater();

        Drawable debt_icon=null;
        Drawable info_icon;
        ViewHolder viewHolder;

        // With no view to recycle, a row is inflated with attachToRoot false, since the ListView
        // adds it itself, and its views are cached; otherwise the holder set as the tag on first
        // inflation is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_of_debts, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.dbt_debt_amount = convertView.findViewById(R.id.dbt_debt_amount);
            viewHolder.dbt_debt_contact = convertView.findViewById(R.id.dbt_debt_contact);
            viewHolder.dbt_debt_due_date = convertView.findViewById(R.id.dbt_debt_due_date);
            viewHolder.dbt_debt_icon = convertView.findViewById(R.id.dbt_debt_icon);
            viewHolder.dbt_info = convertView.findViewById(R.id.dbt_info);
            viewHolder.dbt_line = convertView.findViewById(R.id.dbt_line);
            viewHolder.dbt_narrative = convertView.findViewById(R.id.dbt_narrative);
            viewHolder.mainlayout = convertView.findViewById(R.id.list_item_debt_id);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so the listener below can capture this debt; the listener is replaced on every
        // bind, so a recycled row opens the debt it now shows.
        final Debt item = (Debt) getItem(position);

        viewHolder.mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Must be set before startActivity, because the intent carries no data and the
                // started activity has only this static field to find the debt.
                DebtListManagementActivity.CurrentDebt=item;
                context.startActivity(new Intent(context.getApplicationContext(), DebtListManagementActivity.class));
            }
        });

        viewHolder.dbt_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        try
        {
            // Type 1 gets the goods icon and any other type the money icon, both read from the
            // caticons assets; try-with-resources closes each stream once the drawable is decoded.
            if(item.Type==1)
            {
                try (InputStream stream = context.getAssets().open("caticons/"+"goods.png")) {
                    debt_icon = Drawable.createFromStream(stream, null);
                }
            }else
            {
                try (InputStream stream = context.getAssets().open("caticons/"+"money.png")) {
                    debt_icon = Drawable.createFromStream(stream, null);
                }
            }
            // If opening an asset throws IOException this tint is skipped and debt_icon stays
            // null, so the icon view is cleared below.
            debt_icon = HelperFunctions.ChangeDrawableColor(context,debt_icon, R.color.colorFlatBlueDark);
        }catch (IOException ignored)
        {
            FirebaseCrashlytics.getInstance().recordException(ignored);
        }

        // The drawable read here is whatever the info view holds now, which for a recycled row is
        // the one set on its last bind.
        info_icon = viewHolder.dbt_info.getDrawable();

        // MyDebt equal to 1 gives green, any other value red; both branches set the info icon and
        // the line, so no colour lingers on a recycled row.
        if (item.MyDebt == 1)
        {
            viewHolder.dbt_info.setImageDrawable(HelperFunctions.ChangeDrawableColor(context, info_icon, R.color.colorFlatGreen));
            viewHolder.dbt_line.setBackgroundColor(Color.parseColor("#2ecc71"));
        }
        else
        {
            viewHolder.dbt_info.setImageDrawable(HelperFunctions.ChangeDrawableColor(context, info_icon, R.color.colorFlatRed));
            viewHolder.dbt_line.setBackgroundColor(Color.parseColor("#e74c3c"));
        }

        // Both visibility states are set explicitly because a recycled row may come from a debt of
        // the other type.
        if(item.Type==1)
        {
            viewHolder.dbt_debt_amount.setVisibility( View.GONE );
        }else
        {
            viewHolder.dbt_debt_amount.setVisibility( View.VISIBLE );
        }

        viewHolder.dbt_narrative.setText(item.Narrative);
        viewHolder.dbt_debt_contact.setText(item.Contact);
        // Double.toString formats the amount, so 12.5 with currency EUR shows "12.5 EUR" and 1e7
        // shows "1.0E7 EUR".
        viewHolder.dbt_debt_amount.setText(Double.toString(item.Amount)+" "+item.Currency);
        viewHolder.dbt_debt_due_date.setText(HelperFunctions.DateToString(item.Due_Date,"dd/MM/yyyy"));
        viewHolder.dbt_debt_icon.setImageDrawable(debt_icon);

        // A fresh fade-in is loaded on each bind, so the icon fades in whenever a row is shown or
        // recycled.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        viewHolder.dbt_debt_icon.startAnimation(animation);
        return convertView;



    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    /**
     * With one view type, any recycled view fits any position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
