/*
 * Binds a list of Backup records to list rows, each showing the backup's name, its size and its
 * creation time, with delete, share and restore buttons. Rows are recycled through a ViewHolder
 * kept in the view's tag, and the click listeners are set again on every bind so they act on the
 * backup now at that position. Restore first asks the user to confirm. It then runs a Restorer on
 * a background thread and posts a dialog with the counts of restored records back to the UI
 * thread. Sharing sends the backup file out through a content URI of the app's FileProvider.
 */
package control.smart.expensemanager.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.ProcessShowers.RestoreBackupProgressShower;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.Backup;
import control.smart.expensemanager.others.Restorer;
import control.smart.expensemanager.others.RestorerResult;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class BackupAdapter extends BaseAdapter {
    private final Activity context;
    private final List<Backup> backups;
    /**
     * Caches the row's child views once per inflated row, so a recycled row needs no findViewById
     * lookups.
     */
    private class ViewHolder{
        TextView acc_backup_name;
        ImageView bck_delete;
        ImageView bck_share;
        ImageView bck_restore;
        TextView bck_size;
        TextView acc_backup_modifydate;
    }
    /**
     * Passed as it stands to the progress shower that is built for each restore.
     */
    ProgressDialog progress;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * once the adapter is notified of them.
     */
    public BackupAdapter(Activity context, List<Backup> backups, int type) {
        this.context = context;
        this.backups = backups;
    }

    @Override
    public int getCount() {
        return backups.size();
    }

    @Override
    public Object getItem(int i) {
        return backups.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow a backup when the list changes.
        return i;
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
        // A row layout is inflated only when the list view has no recycled row to hand over.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_item_of_backups, viewGroup, false);

            holder = new ViewHolder();
            holder.acc_backup_name = view.findViewById(R.id.acc_backup_name);
            holder.bck_delete = view.findViewById(R.id.bck_delete);
            holder.bck_share = view.findViewById(R.id.bck_share);
            holder.bck_restore= view.findViewById(R.id.bck_restore);
            holder.bck_size = view.findViewById(R.id.bck_size);
            holder.acc_backup_modifydate = view.findViewById(R.id.acc_backup_modifydate);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The listeners below capture this final item and replace the ones the recycled row had
        // for its earlier backup.
        final Backup item = (Backup) getItem(i);
        holder.bck_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal goes through Backup.RemoveBackup; this adapter's own list is not touched
                // here.
                Backup.RemoveBackup(item,context);
                MainActivity.LogFirebaseEventSimple("RemoveBackup");
            }
        });
        holder.bck_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareBackup(item,context);
                MainActivity.LogFirebaseEventSimple("ShareBackup");
            }
        });
        holder.bck_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive button starts a restore; the negative button just closes the
                // dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Restore(item);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(AppLanguages.Read("lbl_sure")).setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                        .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener).show();

            }
        });
        // A null Size or Created value throws here. The exception is reported to Crashlytics, and
        // the size or date text keeps whatever the recycled row showed before.
        try {
            holder.bck_size.setText(ConvertLongToAppSize(item.Size.longValue()));
            // Day/month/year with 24-hour time, in the default locale and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            holder.acc_backup_modifydate.setText(dateFormat.format(item.Created));
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        holder.acc_backup_name.setText(item.Name);
        return view;
    }
    /**
     * The restore runs off the UI thread so that Restorer.Restore does not block the UI. The
     * result dialog has to be built on the UI thread, which is why it goes through runOnUiThread.
     */
    private void Restore(Backup backup) {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                RestoreBackupProgressShower progShower = new RestoreBackupProgressShower(progress,context);
                Restorer restorer = new Restorer(backup,context, progShower);
                final RestorerResult result = restorer.Restore();
                MainActivity.LogFirebaseEventSimple("RestoreBackup");
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        String message = AppLanguages.Read("msg_restore_result");
                        // The localized template holds the placeholders {1} to {8}, and each one
                        // is filled with the count of one kind of restored record.
                        message = message.replace("{1}",Integer.toString(result.AccountAdded))
                                .replace("{2}",Integer.toString(result.CategoryTreeAdded))
                                .replace("{3}",Integer.toString(result.CategoryInfoAdded))
                                .replace("{4}",Integer.toString(result.ExpensesAdded))
                                .replace("{5}",Integer.toString(result.TemplatesAdded))
                                .replace("{6}",Integer.toString(result.BudgetsAdded))
                                .replace("{7}",Integer.toString(result.HashTagsAdded))
                                .replace("{8}",Integer.toString(result.ExpenseImagesAdded));
                        // The dialog cannot be cancelled, so the user has to tap OK to close it.
                        alert.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.create().show();
                    }
                });
            }
        });
        thread.start();
    }
    /**
     * Chooses the unit from the whole part of log base 1024 of the value. For example, 1,572,864
     * gives about 2.06, so it uses index 2: 1,572,864 / 1024² = 1.5, which prints as "1.5 MB". A
     * value of zero or less returns "0".
     */
    private String ConvertLongToAppSize(long value) {
        if(value <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(value)/Math.log10(1024));
        // The pattern groups thousands and keeps at most one decimal, so 1500 bytes (1.46 KB)
        // prints as "1.5 KB".
        return new DecimalFormat("#,##0.#").format(value/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    private void ShareBackup(Backup backup,Activity activity){
        // The path is the external storage root, then a fixed Backups folder, then the backup's
        // file name.
        String sourcePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Expense Manager/Backups/" + backup.FileName;

        File backupFile = new File(sourcePath);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // A wildcard MIME type lets any app that accepts a stream appear in the chooser.
        sendIntent.setType("*/*");
        // The file goes out as a content URI of the app's file provider, readable by the app the
        // user picks; Android refuses a file:// URI handed to another app.
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "control.smart.expensemanager.provider", backupFile));
        // Without this flag, the app the user picks could not open the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
        // Wrapping the intent in a chooser makes the user pick a target each time.
        activity.startActivity(Intent.createChooser(sendIntent, "Share File"));
    }
}
