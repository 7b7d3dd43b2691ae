/*
 * Names three balance periods: daily, monthly and yearly, as constants.
 */
package control.smart.expensemanager.Enums;

public enum BalanceType {
    Daily,
    Monthly,
    Yearly,
}
