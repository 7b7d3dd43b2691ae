/*
 * Binds Budget records to list rows. Each row shows a category icon and name, the limit and the
 * amount used, a period label, and a progress bar that animates and is tinted by how much of the
 * limit is used. Rows are recycled through a ViewHolder kept in the view's tag. The info button
 * places the row's budget in the static BudgetManagement.currentbudget field before starting that
 * activity, which hands the budget over to it. Icons are read from the caticons assets folder,
 * with a bundled uncategorized drawable as the fallback.
 */
package control.smart.expensemanager.Adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.BudgetManagement;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Budget;
import control.smart.expensemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BudgetAdapter extends BaseAdapter {
    private final Activity context;
    private final List<Budget> budgets;
    /**
     * These are static, so they are shared by every BudgetAdapter instance.
     */
    static boolean SortDirectionCategoryName;
    static boolean SortDirectionAmount;
    static boolean SortDirectionPaymentDate;

    public BudgetAdapter(Activity context, List<Budget> budgets, int type) {
        this.context = context;
        this.budgets = budgets;
    }
    private class ViewHolder{
        TextView bli_used_amount;
        ImageView bli_cat_icon;
        TextView bli_cat_name;
        TextView bli_limit_amount;
        ProgressBar progressbar;
        TextView bli_budget_type;
        ImageView bli_info;
    }
    @Override
    public int getCount() {
        return budgets.size();
    }

    @Override
    public Object getItem(int i) {
        return budgets.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the budget's database ID, so a row's id stays with its budget when the list
        // changes.
        return budgets.get(i).ID.intValue();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        LayoutInflater layoutInflater = context.getLayoutInflater();
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_item_of_budgets, viewGroup, false);

            holder = new ViewHolder();
            holder.bli_used_amount = view.findViewById(R.id.bli_used_amount);
            holder.bli_cat_icon = view.findViewById(R.id.bli_cat_icon);
            holder.bli_cat_name = view.findViewById(R.id.bli_cat_name);
            holder.bli_limit_amount = view.findViewById(R.id.bli_limit_amount);
            holder.progressbar = view.findViewById(R.id.prg_budget);
            holder.bli_budget_type= view.findViewById(R.id.bli_budget_type);
            holder.bli_info= view.findViewById(R.id.bli_info);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Budget item = (Budget) getItem(i);
        holder.bli_info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The static hand-off has to be set before startActivity, so that the new activity
                // finds this budget there.
                BudgetManagement.currentbudget=item;
                context.startActivity(new Intent(context.getApplicationContext(), BudgetManagement.class ));
            }
        });


        Drawable d = null;
        // Try-with-resources closes the asset stream. A missing or unreadable icon file raises an
        // IOException and leads to the fallback below.
        try (InputStream stream = context.getAssets().open("caticons/" + item.IconPath)) {
            d= Drawable.createFromStream(stream, null);
            HelperFunctions.ChangeDrawableColor(context,d,R.color.colorFlatBlueDark);
        }
        catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            try {
                // If the fallback also fails, d stays null and the icon view is cleared.
                d = context.getResources().getDrawable(R.drawable.uncategorized);
                HelperFunctions.ChangeDrawableColor(context,d,R.color.colorFlatBlueDark);
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        SetProgressValue( holder,item);

        // Maps the one-letter period codes to localized labels; any unknown code shows the monthly
        // label.
        switch(item.Type) {

            case "M":
                holder.bli_budget_type.setText(AppLanguages.Read("monthly"));
                break;
            case "Y":
                holder.bli_budget_type.setText(AppLanguages.Read("yearly"));
                break;
            case "D":
                holder.bli_budget_type.setText(AppLanguages.Read("daily"));
                break;
            case "L":
                holder.bli_budget_type.setText(AppLanguages.Read("lifetime"));
                break;
            default:
                holder.bli_budget_type.setText(AppLanguages.Read("monthly"));
                break;
        }


        holder.bli_limit_amount.setText(item.Limit.toString());
        holder.bli_cat_name.setText(item.CategoryName);
        holder.bli_used_amount.setText(item.Used.toString());
        holder.bli_cat_icon.setImageDrawable(d);
        // The fade-in plays again on every bind, recycled rows included.
        Animation startAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        holder.bli_cat_icon.startAnimation(startAnimation);
        return view;
    }
    private void SetProgressValue(ViewHolder holder,Budget item){
        // The used share of the limit times 100, truncated toward zero when cast to int.
        int progress = (int)((item.Used/item.Limit)*100);
        // Animates the bar over one second from its current value to the new one, slowing toward
        // the end.
        ObjectAnimator animation = ObjectAnimator.ofInt(holder.progressbar , "progress", progress);
        animation.setDuration(1000);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        // Below 70 gets the first tint, above 90 the second, and 70 through 90 inclusive the
        // third, so 75 falls in the middle band.
        if(progress<70){
            holder.progressbar.getProgressDrawable().setColorFilter(Color.parseColor("#2fd573"), PorterDuff.Mode.SRC_IN);
        }
        else if(progress>90){
            holder.progressbar.getProgressDrawable().setColorFilter(Color.parseColor("#ff4456"), PorterDuff.Mode.SRC_IN);
        }
        else {
            holder.progressbar.getProgressDrawable().setColorFilter(Color.parseColor("#e67e22"), PorterDuff.Mode.SRC_IN);
        }

    }

}
