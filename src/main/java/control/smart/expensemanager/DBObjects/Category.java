/*
 * Lookups for categories. One builds "id: name" labels for the selected account's category tree,
 * and the other returns one category's details with fallback values. getCategoryInfo never returns
 * null: an unknown id still yields an object with the uncategorized label and icon, and Budget
 * relies on this when it logs an account-wide budget.
 */
package control.smart.expensemanager.DBObjects;

import android.graphics.drawable.Drawable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

import java.util.ArrayList;
import java.util.List;

public class Category {



    /**
     * Any value other than null or "N" counts as ignored in the balance.
     */
    private static boolean GetIgnoreInBalance(String ignore) { return (ignore!=null && !ignore.equals("N"));}

    public static List<String> getCategoriesByAccount() {

        // Each label joins id and name, for example "12: Food". Tree rows with the one listed guid
        // are left out.
        String query = "select t2.id||': '||t2.name from category_tree t1,CATEGORY_INFO t2 where   t1.account_id='"+MainActivity.SelectedAccount.ID+"' and t1.guid<>'96d97b1e-216d-46c0-b96a-00000000000' and t1.id=t2.id ";
        List<String> categories = new ArrayList<>();
        for (String[] row : DataBaseFunctions.gettable(query)
        ) {
            try {
                categories.add(row[0]);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return categories;
    }


    public static CategoryInfo getCategoryInfo(int categoryId) {

        // Column 5 is the tree's parent_id, which becomes MainCategoryId.
        String dbQuery = "select t2.id,t2.name,t2.type,t2.icon_path,t2.IgnoreInBalance,t1.parent_id  from  CATEGORY_INFO t2,CATEGORY_TREE t1 where t2.id='" + categoryId + "' and t2.id=t1.id";
        String[][] data = DataBaseFunctions.gettable(dbQuery);

        CategoryInfo category = new CategoryInfo();
        if (data.length > 0) {
            try {
                category.ID = Integer.valueOf(data[0][0]);
                category.CategoryName = data[0][1];

                category.Type = data[0][2];
                category.IconPath = data[0][3];
                // A stored category with a null name or icon still gets the uncategorized label or
                // icon.
                if (category.CategoryName == null)
                    category.CategoryName = AppLanguages.Read("lbl_uncategorized");
                if (category.IconPath == null)
                    category.IconPath = "uncategorized.png";

                category.IgnoreInBalance = GetIgnoreInBalance(data[0][4]);

                // With no parent, MainCategoryId stays at 0.
                if(data[0][5]!=null&&!data[0][5].equals("")){
                    category.MainCategoryId = Integer.valueOf(data[0][5]);
                }


            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // An id with no matching row keeps its id but shows as uncategorized.
            category.ID = categoryId;
            category.CategoryName = AppLanguages.Read("lbl_uncategorized");
            category.IconPath = "uncategorized.png";
        }

        return category;
    }


    /**
     * Plain holder. Icon, sub_categories, Editable and PaymentAllowed are not filled by
     * getCategoryInfo.
     */
    public static class CategoryInfo {
        public int ID;
        public String CategoryName;
        public String IconPath;
        public Drawable Icon;
        public String Type;
        public int MainCategoryId;
        public ArrayList<CategoryInfo> sub_categories = new ArrayList<>();

        public boolean Editable = true, PaymentAllowed = true;
        public boolean IgnoreInBalance = false;

    }

}
