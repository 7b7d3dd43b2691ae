/*
 * Binds completed shopping-list items to rows that show checked with struck-through text.
 * Unchecking a row clears the item's completion date, saves it through BuyList.UnCompleteBuyList
 * and sends the BuyListUnCompleted notification. When ShowBuyListPrice is on, the price is shown
 * with the same coloring as the active list, but here it cannot be edited. Rows are recycled
 * through a ViewHolder kept in the view's tag.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.BuyList;
import control.smart.expensemanager.R;

import java.util.List;

public class BuyListCompletedAdapter extends BaseAdapter {
    private final Activity context;
    private final List<BuyList> completes;

    public BuyListCompletedAdapter(Activity context, List<BuyList> completes, int type) {
        this.context = context;
        this.completes = completes;
    }
    private class ViewHolder {
        CheckBox chb_buycompleted;
        ImageView img_buypriority;
        TextView txt_buylist_price;
    }

    @Override
    public int getCount() {
        return completes.size();
    }

    @Override
    public Object getItem(int i) {
        return completes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the item's database ID, so a row's id stays with its item.
        return completes.get(i).ID;
    }

    /**
     * Truncating conversion with the system display density, for example 10 dp at 2.75 gives 27
     * px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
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
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        LayoutInflater layoutInflater = context.getLayoutInflater();
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_item_of_completed_buylist, viewGroup, false);
            holder = new ViewHolder();
            holder.chb_buycompleted = view.findViewById(R.id.chb_hashtag);
            holder.img_buypriority = view.findViewById(R.id.img_buylist_priority);
            holder.txt_buylist_price = view.findViewById(R.id.txt_buylist_price);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final BuyList item = (BuyList) getItem(i);

        // The setting is read on every bind, so toggling it shows once the rows are drawn again.
        if(AppSettings.GetBooleanSetting("ShowBuyListPrice")){
            holder.txt_buylist_price.setVisibility(View.VISIBLE);
            holder.txt_buylist_price.setText(item.Amount + " " + MainActivity.SelectedAccount.Currency);
            // A positive price gets one color; zero or a negative price gets the other.
            if(item.Amount>0) {
                holder.txt_buylist_price.setTextColor(Color.parseColor("#e74c3c"));
            }
            else {
                holder.txt_buylist_price.setTextColor(Color.parseColor("#3b7cfc"));
            }
        }
        else {
            holder.txt_buylist_price.setVisibility(View.GONE);
        }
        // The recycled row's old listener is taken off before the check state is set, so setting
        // it does not fire that listener.
        holder.chb_buycompleted.setOnCheckedChangeListener(null);
        holder.chb_buycompleted.setChecked(true);
        holder.chb_buycompleted.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Clearing CompleteDate before saving marks the item as active again.
                item.CompleteDate=null;
                BuyList.UnCompleteBuyList(item);
                HelperFunctions.sendNotification(context,"BuyListUnCompleted");
            }
        });

        // The priority image is shown but disabled on completed rows.
        holder.img_buypriority.setEnabled(false);
        holder.chb_buycompleted.setText(item.Narrative);
        // OR-ing keeps the existing paint flags and adds strike-through. Nothing in this adapter
        // clears the flag, which holds only because every row it binds is a completed item.
        holder.chb_buycompleted.setPaintFlags(holder.chb_buycompleted.getPaintFlags() |
                Paint.STRIKE_THRU_TEXT_FLAG);
        return view;

    }
}
