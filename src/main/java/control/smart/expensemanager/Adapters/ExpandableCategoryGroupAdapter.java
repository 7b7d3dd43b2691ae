/*
 * Feeds an ExpandableListView with category groups as parent rows and each group's items as child
 * rows, all read from the CategoryGroups list given to the constructor. Group rows show the
 * category name, item count, icon and balance, and child rows show one amount and date coloured by
 * sign. Both row kinds take their currency label from the static MainActivity.SelectedAccount,
 * which must be set before the list is drawn. Tapping a child loads its expense by ID and hands it
 * to PaymentActivity through a static field before starting that activity.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CategoryGroupItems;
import control.smart.expensemanager.others.CategoryGroups;

import java.util.ArrayList;

public class ExpandableCategoryGroupAdapter extends BaseExpandableListAdapter {

    private final Activity context;
    /**
     * Group positions index this list, and each group's items list supplies that group's children
     * by child position.
     */
    private ArrayList<CategoryGroups> groups;

    /**
     * Holds the views of one group row; it is stored in the row tag when the row is first
     * inflated.
     */
    private class ViewHolder
    {
        TextView cgl_cat_name;
        ImageView cgl_img_cat_icon;
        TextView cgl_exp_count;
        TextView cgl_currency;
        TextView cgl_amount;
    }

    /**
     * A separate holder because child rows inflate a different layout with different views.
     */
    private class ViewHolderSub
    {
        TextView cgil_amount;
        TextView cgil_currency;
        LinearLayout cgil_type_sign;
        TextView cgil_date;
    }

    public ExpandableCategoryGroupAdapter(Activity context,ArrayList<CategoryGroups> groups) {
        super();
        this.context = context;
        this.groups=groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return groups.get(i).items.size();
    }

    @Override
    public Object getGroup(int i) {
        return null;
    }

    @Override
    public Object getChild(int i, int i1) {
        return null;
    }

    @Override
    public long getGroupId(int i) {
        return 0;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        ViewHolder viewHolder;
        // A null convertView means nothing to recycle, so a group row is inflated and its views
        // cached; otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.category_group_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cgl_cat_name = convertView.findViewById(R.id.cgl_cat_name);
            viewHolder.cgl_img_cat_icon = convertView.findViewById(R.id.cgl_img_cat_icon);
            viewHolder.cgl_exp_count = convertView.findViewById(R.id.cgl_exp_count);
            viewHolder.cgl_currency = convertView.findViewById(R.id.cgl_currency);
            viewHolder.cgl_amount = convertView.findViewById(R.id.cgl_amount);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CategoryGroups catgroup = groups.get(i);
        viewHolder.cgl_cat_name.setText(catgroup.CategoryName);
        viewHolder.cgl_exp_count.setText(Integer.toString(catgroup.Count));
        viewHolder.cgl_img_cat_icon.setImageDrawable(HelperFunctions.GetDrawableByIconPath(catgroup.IconPath,null));
        // The currency comes from the selected account and not from the group, so every group
        // shows the same label.
        viewHolder.cgl_currency.setText(MainActivity.SelectedAccount.Currency);
        viewHolder.cgl_amount.setText(String.valueOf(catgroup.Balance));
        // Only a balance above zero is green; 0 and -15 both show red, 0.01 shows green.
        String color =catgroup.Balance>0?"#2ecc71":"#e74c3c";
        viewHolder.cgl_amount.setTextColor(Color.parseColor(color));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastchild,View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        ViewHolderSub viewHolderSub;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.category_group_items_layout, parent, false);
            viewHolderSub = new ViewHolderSub();
            viewHolderSub.cgil_amount = convertView.findViewById(R.id.cgil_amount);
            viewHolderSub.cgil_currency = convertView.findViewById(R.id.cgil_currency);
            viewHolderSub.cgil_type_sign = convertView.findViewById(R.id.cgil_type_sign);
            viewHolderSub.cgil_date= convertView.findViewById(R.id.cgil_date);
            convertView.setTag(viewHolderSub);
        }
        else {
            viewHolderSub = (ViewHolderSub) convertView.getTag();
        }

        // Child data is read straight from the group's items list by the two positions.
        final CategoryGroupItems currentitem = groups.get(groupPosition).items.get(childPosition);
        viewHolderSub.cgil_amount.setText(String.valueOf(currentitem.amount));
        viewHolderSub.cgil_currency.setText(MainActivity.SelectedAccount.Currency);

        // One flag drives the amount colour, the currency colour and the sign strip background;
        // all three are set on every bind, so a recycled row takes the new sign.
        String color=currentitem.ispositive?"#2ecc71":"#e74c3c";

        viewHolderSub.cgil_amount.setTextColor(Color.parseColor(color));
        viewHolderSub.cgil_currency.setTextColor(Color.parseColor(color));

        if(currentitem.ispositive){
            viewHolderSub.cgil_type_sign.setBackgroundResource(R.drawable.layout_shadow_green);
        }else{
            viewHolderSub.cgil_type_sign.setBackgroundResource(R.drawable.layout_shadow_red);
        }
        viewHolderSub.cgil_date.setText(currentitem.date);

        // The listener covers the whole child row and is replaced on every bind; currentitem is
        // final so it captures this child.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The expense is loaded by ID only when tapped; if the lookup or the start
                    // throws, the error goes to Crashlytics and nothing opens.
                    PaymentActivity.currentExpense = Expense.GetExpense(currentitem.ExpenseID);
                    context.startActivity(new Intent(context.getApplicationContext(), PaymentActivity.class));

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

            }
        });

        return convertView;
    }

    /**
     * Children are reported as not selectable; opening an expense relies on the click listener set
     * on the row itself.
     */
    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }
}
