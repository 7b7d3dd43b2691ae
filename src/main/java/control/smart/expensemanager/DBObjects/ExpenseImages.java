/*
 * Manages the expense_images table, which links an expense guid to its image file name. Add
 * inserts one link, Remove deletes every link for a guid, and GetImagePath reads the stored file
 * name back.
 */
package control.smart.expensemanager.DBObjects;

import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

public class ExpenseImages {
    public String ImagePath;
    public String Guid;

    public static void Add(ExpenseImages expenseImages) {
        String qry="insert into expense_images (image_path,guid) values ('"+expenseImages.ImagePath+"','"+expenseImages.Guid+"')";
        DataBaseFunctions.ExecuteCommand(qry);
    }

    public static void Remove(String expenseGuid) {
        String qry="delete from expense_images where guid='"+expenseGuid+"'";
        DataBaseFunctions.ExecuteCommand(qry);
    }

    public static String GetImagePath(String guid) {
        String qry="select image_path from expense_images where guid='"+guid+"'";
        return DataBaseFunctions.ExecuteSelect(qry);
    }
}
