/*
 * Shows backup progress in a horizontal ProgressDialog owned by a BackupActivity, then swaps it
 * for a success alert. Each method posts its work to the activity's UI thread, so a worker thread
 * can drive the shower. InitShower should run first because it sets the style and max and shows
 * the dialog.
 */
package control.smart.expensemanager.ProcessShowers;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import control.smart.expensemanager.Activities.BackupActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.Interfaces.IProcessShower;
import control.smart.expensemanager.others.Backuper;

public class DoBackupShower implements IProcessShower {
    /**
     * The caller passes this dialog in; this class configures, updates and dismisses it but never
     * creates it.
     */
    public final ProgressDialog progress;
    BackupActivity context;
    public DoBackupShower(ProgressDialog prgProgress, BackupActivity context) {
        progress = prgProgress;
        this.context = context;
    }

    @Override
    public void InitShower() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setMessage(AppLanguages.Read("lbl_account_backup"));
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The bar shows the finished steps; the max of 8 matches the step count used by the
                // notification shower.
                progress.setIndeterminate(false);
                progress.setProgress(0);
                // With the max at Backuper.StepsCount, a counter sent to ShowMessage sets the bar
                // position within that count.
                progress.setMax(Backuper.StepsCount);
                progress.show();
            }
        });
    }

    @Override
    public void ShowMessage(final String Message, final int progress) {
        // The parameter named progress hides the dialog field, so the field is copied into a final
        // local for the Runnable.
        final ProgressDialog prg = this.progress;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 changes only the message; any other value sets the bar position.
                if(progress == -1) {
                    prg.setMessage(Message);
                } else prg.setProgress(progress);
            }
        });
    }

    @Override
    public void CloseShower() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The alert can't be cancelled, so the user must press OK, whose empty listener
                // just lets the dialog close.
                builder.setMessage(AppLanguages.Read("msg_success_backup"))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }
        });
    }
}
