/*
 * Extends the progress contract with a way to hand over a ProgressBar.
 */
package control.smart.expensemanager.Interfaces;

import android.widget.ProgressBar;

public interface IProgressBarShower extends IProcessShower {
    void InitProgressBar(ProgressBar bar);
}
