/*
 * Three values distinguishing the payment, budget and template callers here.
 */
package control.smart.expensemanager.Enums;

public enum CategoryCaller {
    Payment,
    Budget,
    Template
}
