/*
 * Mutable holder for one grouped report row: income, expense and balance totals, transaction
 * count, and the category or date grouping key.
 */
package control.smart.expensemanager.Entities;

public class GroupAppliedReportEntity {
    public int ID = 0;
    public Double Incomes = 0.0;
    public Double Expenses = 0.0;
    public Double Balance = 0.0;
    public String IconPath = "";
    public String CategoryName = "";
    public String ReportDate;
    public int TransactionCount = 0;
    public int CategoryID = -5;
    public String ExpenseType;

    public GroupAppliedReportEntity(){

    }
}
