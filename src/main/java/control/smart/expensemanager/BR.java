/*
 * Holds a single binding variable id, _all, numbered 0.
 */
package control.smart.expensemanager;

public class BR {
  public static final int _all = 0;
}
