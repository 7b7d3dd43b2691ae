/*
 * Plain data holder for one entry of a category group; ExpenseID starts at 0.
 */
package control.smart.expensemanager.others;

public class CategoryGroupItems {
    public double amount ;
    public String date;
    public boolean ispositive;
    public Integer ExpenseID = 0;
}
