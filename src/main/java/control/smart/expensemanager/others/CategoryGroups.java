/*
 * Plain data holder for a category summary; its items list starts empty rather than null.
 */
package control.smart.expensemanager.others;

import java.util.ArrayList;

public class CategoryGroups {
    public int ID;
    public String CategoryName;
    public String IconPath;
    public double Balance;
    public int Count;
    public ArrayList<CategoryGroupItems> items=new ArrayList<>();
}
