/*
 * Declares an empty public class with no fields or methods.
 */
package control.smart.expensemanager;

public class DataBindingTriggerClass {
}
