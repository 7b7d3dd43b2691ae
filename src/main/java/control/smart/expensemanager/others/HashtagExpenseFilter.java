/*
 * Plain data holder pairing a hashtag's id and text with its filter type.
 */
package control.smart.expensemanager.others;

import control.smart.expensemanager.Enums.HashTagExpenseFilterEnum;

public class HashtagExpenseFilter {
    public int ID;
    public String HashTagText;
    public HashTagExpenseFilterEnum CurrentType;
}
