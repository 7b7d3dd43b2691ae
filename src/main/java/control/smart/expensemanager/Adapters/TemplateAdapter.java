/*
 * Lists saved transaction templates. Each row shows the category icon and name, the amount with
 * the template's own currency, the narrative and hashtags, and an info icon tinted green for
 * positive templates and red otherwise. As in SchedulesAdapter, the constructor may sort the
 * caller's list in place, and rows reuse child views through a ViewHolder in the view tag. Tapping
 * the row hands the template to UIFunctions.RunTemplate. Tapping the info icon opens
 * TemplateManagement, with the template passed through static fields.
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

import control.smart.expensemanager.Activities.TemplateManagement;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.UIFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TemplateAdapter extends BaseAdapter {

    private final Activity context;
    private final List<Template> Templates;

    /**
     * The amount and category-name flags are read by the constructor's comparator, and they are
     * still false while it runs because field initializers run before the constructor body.
     */
    public boolean SortDirectionAmount = false;
    public boolean SortDirectionCategoryName = false;
    public boolean SortDirectionPaymentDate = false;

    public TemplateAdapter(Activity context, List<Template> _templates, final int sorttype) {
        this.context = context;
        if(sorttype != 0) {
            // With the flags false, sorttype 1 gives ascending amount, 2 gives descending category
            // name, and any other non-zero value gives ascending ID; 0 keeps the caller's order.
            // The caller's list is reordered in place.
            Collections.sort(_templates, new Comparator<Template>() {
                @Override
                public int compare(Template o1, Template o2) {
                    if (sorttype == 1) {
                        if(TemplateAdapter.this.SortDirectionAmount)
                            return o2.Amount.compareTo(o1.Amount);
                        else
                            return o1.Amount.compareTo(o2.Amount);
                    } else if (sorttype == 2) {
                        if(TemplateAdapter.this.SortDirectionCategoryName)
                            return o1.CategoryName.compareTo(o2.CategoryName);
                        else
                            return o2.CategoryName.compareTo(o1.CategoryName);
                    }
                    else
                        return o1.ID.compareTo(o2.ID);
                }
            });
        }
        this.Templates = _templates;
    }

    @Override
    public int getCount() {
        return Templates.size();
    }

    @Override
    public Object getItem(int position) {
        return Templates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Templates.get(position).ID;
    }

    /**
     * Scales by the system display density and truncates; at density 3.0, 5 dp returns 15 px.
     */
    public int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides by the same density and truncates; at density 3.0, 10 px gives 3.33 and returns 3
     * dp.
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
        // Inflate and look up the child views only for a new row; a recycled row brings its holder
        // in the tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_of_templates, viewGroup, false);

            holder = new ViewHolder();
            holder.eli_amount = rowView.findViewById(R.id.eli_amount);
            holder.eli_cat_icon = rowView.findViewById(R.id.eli_cat_icon);
            holder.eli_cat_name = rowView.findViewById(R.id.eli_cat_name);
            holder.eli_payment_date = rowView.findViewById(R.id.eli_payment_date);
            holder.eli_narrative = rowView.findViewById(R.id.eli_narrative);
            holder.eli_info = rowView.findViewById(R.id.eli_info);
            holder.eli_hashtag = rowView.findViewById(R.id.eli_hashtag);
            holder.mainlayout = rowView.findViewById(R.id.list_item_template_id);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        final Template item = (Template) getItem(position);
        // Both listeners are set again on each bind, so a recycled row acts on the template it now
        // shows rather than the one bound before.
        holder.mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIFunctions.RunTemplate(context, item);
            }
        });
        holder.eli_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The template is handed over through static fields that TemplateManagement reads
                // after it starts; its sign goes into IsPositive, which the screen shows and saves.
                TemplateManagement.currentTemplate = item;
                TemplateManagement.IsPositive = item.IsPositive;
                context.startActivity(new Intent(context.getApplicationContext(),
                        TemplateManagement.class));
            }
        });
        // d stays null when the asset cannot be opened, and setting it on the icon view then
        // clears any image left from a recycled row.
        Drawable d = null;
        // recover an input stream from a static resource
        try (InputStream inputStream = context.getAssets().open("caticons/"+item.IconPath)) {
            // create a drawable that can be used for display
            d = Drawable.createFromStream(inputStream, null);
            d = HelperFunctions.ChangeDrawableColor(context, d, R.color.colorFlatBlueDark);
        } catch (IOException e) {
           FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The info icon is recolored from whatever drawable the view holds now, which on a
        // recycled row is the one tinted by the previous bind. The template's sign picks green or
        // red.
        Drawable bd = holder.eli_info.getDrawable();
        if(item.IsPositive)
            holder.eli_info.setImageDrawable(HelperFunctions.ChangeDrawableColor(context, bd, R.color.colorFlatGreen));
        else
            holder.eli_info.setImageDrawable(HelperFunctions.ChangeDrawableColor(context, bd, R.color.colorFlatRed));

        holder.eli_hashtag.setText(item.HashTags);
        holder.eli_cat_name.setText(item.CategoryName);
        // Unlike schedule rows, the currency comes from the template itself, not the selected
        // account; an Amount of 20.0 with currency USD reads "20.0 USD".
        holder.eli_amount.setText(item.Amount.toString() + " " + item.Currency);
        holder.eli_cat_icon.setImageDrawable(d);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        holder.eli_cat_icon.startAnimation(animation);
        // A null narrative becomes an empty string, so a recycled row's old note is cleared.
        String note = "";

        if(item.Narrative != null)
            note = item.Narrative;

        holder.eli_narrative.setText(note);

        return rowView;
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
     * Caches the row's child views, including the root layout that takes the row click and the
     * info icon that is tinted per template.
     */
    private class ViewHolder {
        TextView eli_cat_name;

        TextView eli_payment_date;
        TextView eli_amount;
        ImageView eli_cat_icon;
        ConstraintLayout mainlayout;
        TextView eli_narrative;
        ImageView eli_info;
        TextView eli_hashtag;
    }
}
