/*
 * Shows a list of icons with their names, sorted by name, in rows that reuse their child views
 * through a ViewHolder. Each item's key travels on the name TextView's tag, so code holding a
 * row's view can tell which icon it shows.
 */
package control.smart.expensemanager.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import control.smart.expensemanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IconAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflter;
    ArrayList<IconItem> icon_items;
    public static class IconItem
    {
        public String Name = "";
        public String key;
        public Drawable d;
    }

    public IconAdapter(Context applicationContext, ArrayList<IconItem> _icon_items) {
        this.context = applicationContext;
        this.icon_items = _icon_items;
        // Sorts the caller's list in place, so the caller sees the new order too. Name defaults to
        // an empty string, which sorts ahead of any named item.
        Collections.sort(_icon_items, new Comparator<IconItem>() {
            // Sort icons by name
            @Override
            public int compare(IconItem o1, IconItem o2) {
                return o1.Name.compareTo(o2.Name);
            }
        });
        inflter = (LayoutInflater.from(applicationContext));
    }
    @Override
    public int getCount() {
        return icon_items.size();
    }
    @Override
    public Object getItem(int i) {
        return null;
    }
    @Override
    public long getItemId(int i) {
        return 0;
    }
    private class ViewHolder {
        ImageView icon;
        TextView names;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflter.inflate(R.layout.list_item_of_icon, viewGroup, false);

            holder = new ViewHolder();
            holder.icon = view.findViewById(R.id.cci_cat_icon);
            holder.names = view.findViewById(R.id.cci_cat_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.icon.setImageDrawable(icon_items.get(i).d);
        holder.names.setText(icon_items.get(i).Name);
        // The tag is rewritten on every bind, so a recycled row never carries the previous item's
        // key.
        holder.names.setTag(icon_items.get(i).key);

        return view;
    }
}
