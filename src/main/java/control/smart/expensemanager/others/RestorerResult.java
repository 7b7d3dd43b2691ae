/*
 * Outcome of one restore: a success flag and a count of inserted rows per table; rows that already
 * existed are not counted.
 */
package control.smart.expensemanager.others;

public class RestorerResult {
    public boolean isSuccess = false;
    public String Code;
    public String Message;
    public int ExpenseImagesAdded = 0;
    public int HashTagsAdded = 0;
    public int BudgetsAdded = 0;
    public int TemplatesAdded = 0;
    public int ExpensesAdded = 0;
    public int CategoryInfoAdded = 0;
    public int CategoryTreeAdded = 0;
    public int AccountAdded = 0;
}
