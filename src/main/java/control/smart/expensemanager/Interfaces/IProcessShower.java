/*
 * Reports a long task's progress: set up, show messages, then close.
 */
package control.smart.expensemanager.Interfaces;

public interface IProcessShower {
    void InitShower();
    void ShowMessage(String Message,int counter);
    void CloseShower();
}
