/*
 * Holds expense filter criteria; clone is Object's shallow copy, so a clone shares the HashTags
 * and groupbyfilters lists and the Date objects with its source.
 */
package control.smart.expensemanager.others;

import control.smart.expensemanager.Enums.GroupByEnum;
import control.smart.expensemanager.Enums.PhotoFilterEnum;

import java.util.ArrayList;
import java.util.Date;

public class ExpenseFilter implements Cloneable {
    /**
     * Starts as an empty string, not null, unlike the other text fields.
     */
    public String CategoryId = "";

    public Date PaymentStartDate;
    public Date PaymentEndDate;
    public String Narrative;
    public Double MaximumAmount;
    public Double MinimumAmount;
    public String Currency;
    public PhotoFilterEnum photoFilterEnum = PhotoFilterEnum.All;

    public String ExpenseType;

    public ArrayList<String> HashTags;
    public ArrayList<GroupByEnum> groupbyfilters = new ArrayList<>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
