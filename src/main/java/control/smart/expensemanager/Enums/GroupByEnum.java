/*
 * Names the three report groupings: category, date and expense type.
 */
package control.smart.expensemanager.Enums;

public enum GroupByEnum {
    Category,
    Date,
    ExpenseType
}
