/*
 * Lists scheduled payments. Each row shows the narrative, the start-to-end period, the localized
 * repeat interval, the amount, the selected account's currency and a tinted category icon. The
 * constructor can sort the list in place before the adapter keeps it, and getView binds rows
 * through a ViewHolder stored in the view tag. Tapping the row or its info icon stores the
 * schedule in ManageScheduleActivity.SelectedSchedule and starts that activity. Like the report
 * adapter, it needs MainActivity.SelectedAccount to be set before rows are drawn.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.Intent;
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

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.ManageScheduleActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Schedule;
import control.smart.expensemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SchedulesAdapter extends BaseAdapter {

    private final Activity context;
    private final List<Schedule> schedules;

    /**
     * The amount and category-name flags are read by the constructor's comparator. Field
     * initializers run before the constructor body, so both flags are still false while that sort
     * runs.
     */
    public boolean SortDirectionAmount = false;
    public boolean SortDirectionCategoryName = false;
    public boolean SortDirectionPaymentDate = false;

    public SchedulesAdapter(Activity context, List<Schedule> _schedules, final int sorttype) {
        this.context = context;
        if(sorttype != 0) {
            // With the flags false, sorttype 1 orders by ascending amount, 2 by descending
            // category name, and any other non-zero value by ascending ID; 0 keeps the caller's
            // order. The sort reorders the caller's list itself.
            Collections.sort(_schedules, new Comparator<Schedule>() {
                @Override
                public int compare(Schedule o1, Schedule o2) {
                    if (sorttype == 1) {
                        if(SchedulesAdapter.this.SortDirectionAmount)
                            return o2.Amount.compareTo(o1.Amount);
                        else
                            return o1.Amount.compareTo(o2.Amount);
                    } else if (sorttype == 2) {
                        if(SchedulesAdapter.this.SortDirectionCategoryName)
                            return o1.CategoryName.compareTo(o2.CategoryName);
                        else
                            return o2.CategoryName.compareTo(o1.CategoryName);
                    }
                    else
                        return o1.ID.compareTo(o2.ID);
                }
            });
        }
        schedules = _schedules;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The schedule's ID is the row id.
        return schedules.get(position).ID;
    }

    /**
     * Scales by the system display density and truncates; at density 2.0, 7 dp returns 14 px.
     */
    public int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides by the same density and truncates; at density 2.0, 7 px gives 3.5 and returns 3 dp.
     */
    public int pxToDp(int px)
    {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View rowView = view;
        LayoutInflater inflater = context.getLayoutInflater();

        ViewHolder holder;
        // Inflate and look up the child views only for a new row; a recycled row already carries
        // its holder in the tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_of_schedules, viewGroup, false);

            holder = new ViewHolder();
            holder.sli_cat_name = rowView.findViewById(R.id.sli_cat_name);
            holder.sli_info = rowView.findViewById(R.id.sli_info);
            holder.sli_cat_icon = rowView.findViewById(R.id.sli_cat_icon);
            holder.sli_period = rowView.findViewById(R.id.sli_period);
            holder.sli_amount = rowView.findViewById(R.id.sli_amount);
            holder.sli_currency = rowView.findViewById(R.id.sli_currency);
            holder.sli_interval = rowView.findViewById(R.id.sli_interval);
            holder.mainlayout = rowView.findViewById(R.id.list_item_schedule_id);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        final Schedule item = (Schedule) getItem(position);
        // A null Narrative is shown as empty text so a recycled row does not keep the old text.
        if(item.Narrative != null)
            holder.sli_cat_name.setText(item.Narrative);
        else
            holder.sli_cat_name.setText("");
        SetPeriod(holder.sli_period, item.StartDate, item.EndDate);
        SetInterval(holder.sli_interval, item.RepeatInterval);
        SetIcon(holder.sli_cat_icon, item.IconPath);
        holder.sli_currency.setText(MainActivity.SelectedAccount.Currency);
        // Amount is unboxed for Double.toString, so 12.5 shows as "12.5", with the currency in its
        // own view.
        holder.sli_amount.setText(Double.toString(item.Amount));

        // Listeners are replaced on each bind, so the item captured here is the one the recycled
        // row now shows. The row and the info icon both open the same screen.
        holder.mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageScheduleActivity.SelectedSchedule = item;
                context.startActivity(new Intent(context, ManageScheduleActivity.class));

            }
        });
        holder.sli_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageScheduleActivity.SelectedSchedule = item;
                context.startActivity(new Intent(context, ManageScheduleActivity.class));
            }
        });
        return rowView;
    }

    /**
     * The stored interval string is used as a key into AppLanguages, so the text shown is its
     * localized label.
     */
    private void SetInterval(TextView view, String interval) {
        view.setText(AppLanguages.Read(interval));
    }

    /**
     * Formats both ends with the dd.MM.yyyy pattern and joins them as "start - end".
     */
    private void SetPeriod(TextView view, Date start_date, Date end_date) {
        view.setText(
          HelperFunctions.DateToString(start_date, "dd.MM.yyyy") + " - " +HelperFunctions.DateToString(end_date, "dd.MM.yyyy")
        );

    }

    /**
     * Unlike the report adapter, the name is not lowercased and there is no fallback; a missing
     * asset clears the icon, so a recycled row does not keep an old image.
     */
    private void SetIcon(ImageView cat_icon_view, String icon_path) {
        // recover an input stream from a static resource
        try (InputStream inputStream = context.getAssets().open("caticons/" + icon_path)) {
            // create a drawable that can be used for display
            Drawable d = Drawable.createFromStream(inputStream, null);
            d = HelperFunctions.ChangeDrawableColor(context, d, R.color.colorFlatBlueDark);
            cat_icon_view.setImageDrawable(d);

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            cat_icon_view.setImageDrawable(null);
        }
        // The fade-in runs after either branch, so a cleared icon view is animated on each bind as
        // well.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        cat_icon_view.startAnimation(animation);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Holds the row's child views, including the root layout that receives the row click.
     */
    private class ViewHolder {
        TextView sli_cat_name;
        ImageView sli_info;
        TextView sli_period;
        TextView sli_amount;
        ImageView sli_cat_icon;
        TextView sli_currency;
        TextView sli_interval;
        ConstraintLayout mainlayout;
    }
}
