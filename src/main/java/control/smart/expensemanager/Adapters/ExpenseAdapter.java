/*
 * Builds ListView rows for expenses, and the constructor can first sort the given list in place
 * before holding it. Each row shows a tinted category icon, category name, date string, amount
 * with currency, hashtags and narrative, and the info icon is tinted green or red by IsPositive.
 * Tapping the row or the info icon puts the expense into PaymentActivity's static currentExpense
 * field and starts that activity. An attachment icon shows only when ExpenseImages returns an
 * image path for the expense's GUID, and tapping it opens that file from external storage in an
 * image viewer.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.DBObjects.ExpenseImages;
import control.smart.expensemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExpenseAdapter extends BaseAdapter
{
    /**
     * Caches one row's child views; one instance is stored as each row's tag.
     */
    private class ViewHolder
    {
        ImageView eli_cat_icon;
        TextView eli_cat_name;
        TextView eli_payment_date;
        TextView eli_amount;
        TextView eli_narrative;
        TextView eli_hashtag;
        ImageView eli_info;
        ImageView eli_img_has_attach;
        View layout;
    }

    /**
     * The same list object the caller passed in, after any sort in the constructor.
     */
    private final List<Expense> expenses;
    private final Activity context;

    public ExpenseAdapter(Activity context, List<Expense> expenses, final int sorttype)
    {
        super();
        this.context = context;

        // Sort type 0 keeps the given order; 1 sorts by amount, 2 by category name, 3 by payment
        // date, any other value by ID. The direction flags are read at sort time, before any
        // caller can change them, so they are always false then: amount, category name and date
        // sort ascending.
        if(sorttype!=0) {
            // Collections.sort reorders the caller's list itself, so other holders of that list
            // see the new order; the sort is stable, so equal keys keep their relative order, for
            // example amounts 5a, 2, 5b become 2, 5a, 5b.
            Collections.sort(expenses, new Comparator<Expense>() {
                public int compare(Expense p1, Expense p2) {
                    // sorttype is captured as final and checked on every comparison; the field
                    // being compared must be non-null on every expense, since compareTo is called
                    // on it.
                    if (sorttype == 1) {
                        if (SortDirectionAmount == true)
                            return p2.Amount.compareTo(p1.Amount);
                        else
                            return p1.Amount.compareTo(p2.Amount);
                    }
                    else if (sorttype == 2)
                    {
                        if (SortDirectionCategoryName == true)
                            return p2.CategoryName.compareTo(p1.CategoryName);
                        else
                            return p1.CategoryName.compareTo(p2.CategoryName);
                    }
                    else if (sorttype == 3)
                    {
                        if (SortDirectionPaymentDate == true)
                            return p2.PaymentDate.compareTo(p1.PaymentDate);
                        else
                            return p1.PaymentDate.compareTo(p2.PaymentDate);
                    }
                    else
                        return p1.ID.compareTo(p2.ID);
                }
            });
        }

        // Assigned after sorting, so the held list is already in its final order.
        this.expenses = expenses;
    }

    public boolean SortDirectionAmount = false;
    public boolean SortDirectionCategoryName = false;
    public boolean SortDirectionPaymentDate = false;

    @Override
    public int getCount() {
        return expenses.size();
    }

    @Override
    public Object getItem(int position) {
        return expenses.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The ID is narrowed with intValue before being widened to long, so an ID above
        // Integer.MAX_VALUE would wrap to a negative row ID.
        return expenses.get(position).ID.intValue();
    }

    /**
     * Truncating conversion by system density, for example 8 dp at density 1.5 gives 12 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Truncating inverse, for example 13 px at density 1.5 gives 8.67, which becomes 8.
     */
    public int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = context.getLayoutInflater();

        Drawable cat_icon=null;
        Drawable info_icon;
        ViewHolder viewHolder;

        // Inflate and cache views when there is nothing to recycle; otherwise read the holder back
        // from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_of_expenses, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.layout= convertView.findViewById(R.id.list_item);
            viewHolder.eli_amount = convertView.findViewById(R.id.eli_amount);
            viewHolder.eli_cat_icon = convertView.findViewById(R.id.eli_cat_icon);
            viewHolder.eli_cat_name = convertView.findViewById(R.id.eli_cat_name);
            viewHolder.eli_payment_date = convertView.findViewById(R.id.eli_payment_date);
            viewHolder.eli_narrative= convertView.findViewById(R.id.eli_narrative);
            viewHolder.eli_info= convertView.findViewById(R.id.eli_info);
            viewHolder.eli_hashtag= convertView.findViewById(R.id.eli_hashtag);
            viewHolder.eli_img_has_attach= convertView.findViewById(R.id.eli_img_has_attach);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so the listeners below capture this expense; both are replaced on every bind, so a
        // recycled row opens the expense it now shows.
        final Expense item = (Expense) getItem(position);

        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Set before startActivity, since the intent carries no data.
                PaymentActivity.currentExpense =item;
                context.startActivity(new Intent(context.getApplicationContext(), PaymentActivity.class));

            }
        });

        viewHolder.eli_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                PaymentActivity.currentExpense=item;
                context.startActivity(new Intent(context.getApplicationContext(), PaymentActivity.class));
            }
        });

        try
        {
                // IconPath must not be null, because equals is called on it and only IOException
                // is caught; the rename is written back to the expense object itself.
                if (item.IconPath.equals("lbl_uncategorized.png"))
                    item.IconPath="uncategorized.png";

                // The name is lowercased before the lookup, so an IconPath of Food.PNG opens
                // caticons/food.png.
                try (InputStream stream = context.getAssets().open("caticons/" + item.IconPath.toLowerCase())) {
                    cat_icon = Drawable.createFromStream(stream, null);
                }
          cat_icon = HelperFunctions.ChangeDrawableColor(context,cat_icon, R.color.colorFlatBlueDark);
        }catch (IOException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            try
            {
                // If this fallback also throws, cat_icon keeps its last value, possibly null or
                // untinted.
                cat_icon = context.getResources().getDrawable(R.drawable.uncategorized);
                cat_icon = HelperFunctions.ChangeDrawableColor(context, cat_icon, R.color.colorFlatBlueDark);
            }catch (Exception ex)
            {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        // For a recycled row this is the drawable set on the previous bind.
        info_icon = viewHolder.eli_info.getDrawable();

       // Both branches set the info icon, so a recycled row never keeps the previous expense's
       // colour.
       if (item.IsPositive)
       {
           viewHolder.eli_info.setImageDrawable(HelperFunctions.ChangeDrawableColor(context,info_icon, R.color.colorFlatGreen));
       }
       else
       {
           viewHolder.eli_info.setImageDrawable(HelperFunctions.ChangeDrawableColor(context,info_icon, R.color.colorFlatRed));
       }

        viewHolder.eli_hashtag.setText(item.HashTags);
        viewHolder.eli_payment_date.setText(item.DateString);
        viewHolder.eli_cat_name.setText(item.CategoryName);
        viewHolder.eli_amount.setText(item.Amount.toString()+" "+item.Currency);
        viewHolder.eli_cat_icon.setImageDrawable(cat_icon);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        viewHolder.eli_cat_icon.startAnimation(animation);

        String tmp_narrative ="";
        // A null narrative is shown as empty text.
        if (item.Narrative!=null)
            tmp_narrative = item.Narrative;

        viewHolder.eli_narrative.setText(tmp_narrative);

        try
        {
            // An empty path means no attachment: the attach icon is hidden, so a recycled row does
            // not keep the icon and click handler from an earlier expense.
            String path = ExpenseImages.GetImagePath(Expense.GetGuid(item.ID.toString()));
            if (!path.equals("")) {
                viewHolder.eli_img_has_attach.setVisibility(View.VISIBLE);
                // Only rows with an attachment get this listener; path is effectively final, so
                // the listener captures this row's file name.
                viewHolder.eli_img_has_attach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/ExpenseImages/" + path), "image/*");
                            context.startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }

                    }
                });
            } else
                viewHolder.eli_img_has_attach.setVisibility(View.GONE);
        }catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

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
