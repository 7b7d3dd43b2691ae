/*
 * Shows an indeterminate spinner while a task runs; ShowMessage ignores the counter and only
 * changes the text.
 */
package control.smart.expensemanager.ProcessShowers;

import android.app.ProgressDialog;
import android.content.Context;

import control.smart.expensemanager.Interfaces.IProcessShower;

public class RestoreBackupProgressShower implements IProcessShower {
    ProgressDialog progress;
    Context context;

    public RestoreBackupProgressShower(ProgressDialog p, Context context){
        progress = p;
        this.context = context;
    }
    @Override
    public void ShowMessage(String aMessage, int counter) {
        progress.setMessage(aMessage);
    }

    @Override
    public void InitShower() {
        // Replaces the dialog given to the constructor, so later calls act on this new spinner. No
        // call here switches threads, so callers must already be on the UI thread.
        progress = new ProgressDialog(context);
        progress.setMessage("...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

    }

    @Override
    public void CloseShower() {
        progress.dismiss();
    }
}
