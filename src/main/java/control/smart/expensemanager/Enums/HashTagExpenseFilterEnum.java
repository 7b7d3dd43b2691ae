/*
 * Lists the fields and groupings available for filtering hashtag expenses.
 */
package control.smart.expensemanager.Enums;

public enum HashTagExpenseFilterEnum {
    CategoryName,
    Date,
    Narrative,
    HashTag,
    ExpenseType,
    GroupByDate,
    GroupByCategory,
    GroupByExpenseType
}
