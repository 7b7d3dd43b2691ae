/*
 * Stores and reads an account's hashtags in the HashTagLIST table through SQL built as strings,
 * and shows them as a checkbox list. GetAllHashTagList turns each row into an object via
 * GetHashTagListFromRow. The nested adapter binds those objects to checkboxes whose state mirrors
 * the shared HashTagListActivity.selectedhashtags collection. Checking or unchecking a box edits
 * that collection and sends a HashTagListChanged notification, while a confirmed long press
 * deletes the row by guid and sends HashTagDeleted. The insert and the list query both scope to
 * MainActivity.SelectedAccount, so an account must be selected before a tag is added or the list
 * is loaded.
 */
package control.smart.expensemanager.DBObjects;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.HashTagListActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class HashTagList {

    /**
     * Row id. equals compares only this, so a freshly loaded object matches one that is already in
     * the selection.
     */
    int ID;
    public String Name = "";
    public String guid;
    public Double Amount = 0.0;
    public Date CreateDate;
    int status;



    /**
     * Equality rests on ID alone, which lets selectedhashtags.contains and remove find an item
     * even after the list has been reloaded into new objects.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof HashTagList)) {
            return false;
        }
        HashTagList p = (HashTagList) obj;
        return p.ID == this.ID;
    }

    public static void AddHashTagList(HashTagList modal) {

        // A new random guid is written on every insert, so this method neither reads nor sets the
        // guid field of modal. The name is quote-escaped by sqlText.
        String sql= "insert into HashTagLIST (create_date,name,account_id,guid) values ('"+DataBaseFunctions.SysDate()+"','"+sqlText(modal.Name)+"','"+MainActivity.SelectedAccount.ID+"','"+ UUID.randomUUID().toString()+"')";
        DataBaseFunctions.ExecuteCommand(sql);
        Log.d(MainActivity.TAG, "AddHashTagList: ");
        MainActivity.LogFirebaseEventSimple("AddHashTagList");
    }

    public static void DeleteHashTagList(HashTagList modal) {

        // Rows are matched by guid, which GetHashTagListFromRow fills from column 5. For an object
        // whose guid is null, sqlText makes the condition compare against the text null.
        String sql= "delete from HashTagLIST where guid='"+sqlText(modal.guid)+"'";
        DataBaseFunctions.ExecuteCommand(sql);
        Log.d(MainActivity.TAG, "DeleteHashTagList: ");
        MainActivity.LogFirebaseEventSimple("DeleteHashTagList");

    }


    public static ArrayList<HashTagList> GetAllHashTagList()
    {
        ArrayList<HashTagList> list = new ArrayList<>();
        // Returns only rows of the selected account with status 0, newest create_date first.
        // SelectedAccount must not be null here.
        String sql = "select * from HashTagLIST where  account_id='"+MainActivity.SelectedAccount.ID+"' and  status=0 order by create_date desc";
        String[][] lstData = DataBaseFunctions.gettable(sql);
        // An empty result gives an empty list.
        for(int i=0;i<lstData.length;i++)
        {
            list.add(GetHashTagListFromRow(lstData[i]));
        }
        return list;
    }
    private static String sqlText(String value) {
        // Doubles each single quote so the value stays inside its SQL string literal; for example,
        // it's becomes it''s. A null value becomes the four letters null.
        return String.valueOf(value).replace("'", "''");
    }

    private static HashTagList GetHashTagListFromRow(String[] data)
    {
        HashTagList modal = new HashTagList();
        // Maps columns by position from select *: column 0 is the id, column 2 the name and column
        // 5 the guid. Amount and CreateDate keep their defaults, and a non-numeric id throws
        // NumberFormatException.
        modal.ID  = Integer.valueOf(data[0]);
        modal.Name= data[2];
        modal.guid=data[5];
        return modal;
    }

    /**
     * Binds a list of hashtags to checkbox rows. The list is held by reference, so the caller's
     * list and the adapter's list are the same object.
     */
    public static class HashTagListActiveAdapter extends BaseAdapter {

        private final Activity context;

        private final List<HashTagList> actives;


        public HashTagListActiveAdapter(Activity context, List<HashTagList> actives,int event) {
            this.context = context;

            this.actives = actives;

        }

        @Override
        public int getCount() {
            return actives.size();
        }

        @Override
        public Object getItem(int position) {
            return actives.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the hashtag's database ID.
            return actives.get(position).ID;
        }
        public int dpToPx(int dp) {
            // Converts using the system display density and truncates the result; for example, 10
            // dp at density 2.0 gives 20 px.
            return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        }

        public int pxToDp(int px) {
            // The inverse of dpToPx, which also truncates: 25 px at density 2.0 gives 12 dp.
            return (int) (px / Resources.getSystem().getDisplayMetrics().density);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder viewHolder;
            // A recycled row reuses the holder stored in its tag, so findViewById runs once per
            // created row.
            if (view == null) {

                view = inflater.inflate(R.layout.list_item_of_hashtag, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.chb_hashtag = view.findViewById(R.id.chb_hashtag);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final HashTagList item=(HashTagList)getItem(position);
            viewHolder.chb_hashtag.setText(item.Name);
            // The check follows the selection, not the recycled row's earlier item.
            viewHolder.chb_hashtag.setOnCheckedChangeListener(null);
            viewHolder.chb_hashtag.setChecked(HashTagListActivity.selectedhashtags.contains(item));


            // Each user toggle adds the item to or removes it from the shared selection, then
            // sends a HashTagListChanged notification through HelperFunctions.
            viewHolder.chb_hashtag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b ==true) {


                        HashTagListActivity.selectedhashtags.add(item);



                    }
                    else
                    {
                        HashTagListActivity.selectedhashtags.remove(item);
                    }

                    HelperFunctions.sendNotification( context,"HashTagListChanged");

                }
            });
            viewHolder.chb_hashtag.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        // Only the positive button deletes; the negative button just closes the
                        // dialog.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked

                                        DeleteHashTag(item);
                                        // The row is removed from the database only; this
                                        // adapter's actives list is left unchanged here.
                                        HelperFunctions.sendNotification(context, "HashTagDeleted");


                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };


                        // Dialog texts come from AppLanguages keys. Any exception while building
                        // or showing the dialog is reported to Crashlytics instead of being
                        // thrown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(AppLanguages.Read("msg_sure_delete")).setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                                .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();
                    }
                    catch (Exception ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    // Returning true consumes the long press, so no click follows to toggle the box.
                    return true;
                }
            });

            return view;
        }
        private class ViewHolder {
            CheckBox chb_hashtag;

            ImageView img_HashTagpriority;
        }
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
        /**
         * Deletes by the item's guid through DeleteHashTagList.
         */
        private void DeleteHashTag(HashTagList modal)
        {
            HashTagList.DeleteHashTagList(modal);

        }






    }
}
