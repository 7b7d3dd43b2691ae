/*
 * Binds shopping-list items that are not yet completed to rows with a checkbox labeled by the
 * item's narrative and a delete button. When the ShowBuyListPrice setting is on, the row also
 * shows a price that can be tapped to edit it. Each action writes through a static BuyList method
 * and then calls HelperFunctions.sendNotification with an event name. The adapter never removes or
 * reorders entries in its own list. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.BuyList;
import control.smart.expensemanager.R;

import java.util.Date;
import java.util.List;

public class BuyListActiveAdapter extends BaseAdapter {
    private final Activity context;
    private final List<BuyList> actives;

    public BuyListActiveAdapter(Activity context, List<BuyList> actives, int type) {
        this.context = context;
        this.actives = actives;
    }
    private class ViewHolder {
        CheckBox chb_buycompleted;
        ImageView img_buypriority;
        ImageView img_buylist_delete;
        TextView txt_buylist_price;
    }

    @Override
    public int getCount() {
        return actives.size();
    }

    @Override
    public Object getItem(int i) {
        return actives.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the item's database ID, so a row's id stays with its item when the list changes.
        return  actives.get(i).ID;
    }

    /**
     * Converts with the system display density and truncates, so 10 dp at a density of 2.75 gives
     * 27 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Also truncates, so 27 px at a density of 2.75 gives 9 dp, not 10.
     */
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
            view = layoutInflater.inflate(R.layout.list_item_of_active_buylist, viewGroup, false);
            holder = new ViewHolder();
            // The checkbox is looked up under the id chb_hashtag in this layout.
            holder.chb_buycompleted = view.findViewById(R.id.chb_hashtag);
            holder.txt_buylist_price = view.findViewById(R.id.txt_buylist_price);
            holder.img_buylist_delete = view.findViewById(R.id.img_buylist_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final BuyList item = (BuyList) getItem(i);

        holder.chb_buycompleted.setText(item.Narrative);

        holder.img_buylist_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuyList.DeleteBuyList(item);
                HelperFunctions.sendNotification(context,"BuyListDeleted");
            }
        });


        // The setting is read on every bind, so a change to it shows once the rows are drawn
        // again.
        if(AppSettings.GetBooleanSetting("ShowBuyListPrice")){
            holder.txt_buylist_price.setVisibility(View.VISIBLE);
            // The amount is followed by the currency of the account selected in MainActivity, for
            // example "12.5" and then that currency text.
            holder.txt_buylist_price.setText(item.Amount + " " + MainActivity.SelectedAccount.Currency);

            // A positive price gets one color; zero or a negative price gets the other.
            if(item.Amount>0) {
                holder.txt_buylist_price.setTextColor(Color.parseColor("#e74c3c"));
            }
            else {
                holder.txt_buylist_price.setTextColor(Color.parseColor("#3b7cfc"));
            }

            holder.txt_buylist_price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    final EditText input = new EditText(context);
                    // A numeric keypad with a decimal point; the signed flag is not set, so no
                    // minus sign can be typed.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    input.setHint(item.Amount.toString() + " " + MainActivity.SelectedAccount.Currency);

                    // The field is prefilled only for a positive price; otherwise it stays empty
                    // and shows the hint.
                    if(item.Amount>0){
                        input.setText(item.Amount.toString());
                    }
                    alertDialogBuilder.setMessage(item.Narrative);
                    alertDialogBuilder.setTitle("");
                    alertDialogBuilder.setView(input);
                    alertDialogBuilder.setPositiveButton(AppLanguages.Read("lbl_yes"),
                            new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,int id) {

                            Editable text = input.getText();
                            // An empty or unparsable entry becomes 0.0 (see GetPrice).
                            item.Amount=GetPrice(text);
                            BuyList.AddPriceBuyList(item);
                            // Only the text is updated here; the price color is set again on the
                            // next bind.
                            holder.txt_buylist_price.setText(item.Amount + " " + MainActivity.SelectedAccount.Currency);
                            HelperFunctions.sendNotification(context,"PriceChanged");
                        }
                    });

                    alertDialogBuilder.setNegativeButton(AppLanguages.Read("lbl_no"),new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,int id) {

                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
        else {
            holder.txt_buylist_price.setVisibility(View.GONE);
        }
        // An active item shows unchecked; the recycled row's old listener is taken off first so
        // clearing the box does not fire it. Any change of check state marks the item completed
        // with the current time.
        holder.chb_buycompleted.setOnCheckedChangeListener(null);
        holder.chb_buycompleted.setChecked(false);
        holder.chb_buycompleted.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The completion time is set to now before the item is saved as completed.
                item.CompleteDate=new Date();
                BuyList.CompleteBuyList(item);
                HelperFunctions.sendNotification(context,"BuyListCompleted");
            }
        });

        return view;
    }
    /**
     * An empty string returns 0.0 without parsing. Text such as "4.75" returns 4.75. A comma
     * decimal such as "4,75" fails to parse, is reported to Crashlytics and also returns 0.0.
     */
    private Double GetPrice(Editable price){

        Double amount =0.0;
        String strPrice= price.toString();
        if(!strPrice.isEmpty()){
            try{
                amount=Double.parseDouble(strPrice);
            }
            catch (Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return amount;
    }
}
