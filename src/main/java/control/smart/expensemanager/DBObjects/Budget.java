/*
 * Budget limits for the selected account and currency, each loaded together with how much has been
 * spent in its current period. LoadBudgets reads the budget rows and then runs one sum query per
 * budget, built from a period filter from GetBudgetDateFilter plus a category filter when the
 * budget is not account-wide. Add, edit and delete build SQL strings against BUDGETS and log an
 * analytics event. LoadBudgets reads MainActivity.SelectedAccount, so that account must be set
 * before it is called.
 */
package control.smart.expensemanager.DBObjects;

import android.os.Bundle;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

import java.util.ArrayList;
import java.util.UUID;

public class Budget {
    public Integer ID = 0;
    public String Type;
    public int CategoryId = -1;
    public String CategoryName = "";
    public Double Limit = 0d;
    public Double Used;
    public String IconPath;
    public String Currency;
    public int AccountId;
    public boolean BudgetForAllAcc=false;

    public static ArrayList<Budget> LoadBudgets() {

        // Column order matters: 0 budget id, 1 category id (null when the left join finds no
        // category), 2 name, 3 icon, 4 limit, 5 period type, 6 account-wide flag.
        String[][] data = DataBaseFunctions.gettable("select t1.id, t2.id, t2.name, t2.ICON_PATH, t1.LIMIT_VALUE,t1.type,t1.isacc  from budgets t1 left join category_info t2 on (t2.id=t1.category_id) where t1.account_id='" + MainActivity.SelectedAccount.ID + "' and currency='" + MainActivity.SelectedAccount.Currency + "'  ");

        ArrayList<Budget> result = new ArrayList<Budget>();
        for (String[] row : data) {
            Budget budget = new Budget();
            budget.ID = Integer.valueOf(row[0]);
            budget.Type = row[5];
            // An account-wide budget shows the account's own name and icon, and it gets no
            // category filter, so it sums spending across all categories.
            budget.BudgetForAllAcc = (row[6].equals("Y")||row[1]==null);
            String category_filter = "";
            if (budget.BudgetForAllAcc) {
                budget.IconPath = MainActivity.SelectedAccount.IconPath;
                budget.CategoryId = -1;
                budget.CategoryName = MainActivity.SelectedAccount.Name;
            } else {
                budget.IconPath = row[3];
                budget.CategoryId = Integer.valueOf(row[1]);
                budget.CategoryName = row[2];
                category_filter = " and e.category_id=" + budget.CategoryId;
            }

            String date_filter = GetBudgetDateFilter(budget);

            // The where clause keeps only type 'N' rows, so each amount is negated before summing,
            // and abs returns the magnitude. For example, amounts 20 and 30 give -50, which
            // becomes 50. coalesce turns "no rows" into 0.
            String str_sum_used = DataBaseFunctions.ExecuteSelect("select abs(coalesce(sum(case when e.type='P' then e.amount else e.amount*-1 end),0)) from expenses e where e.type='N' and e.account_id='" + MainActivity.SelectedAccount.ID + "'  " + date_filter + category_filter);

            // An empty result is treated as zero so that Double.valueOf does not fail.
            if (str_sum_used.equals("")) {
                str_sum_used = "0";
            }
            budget.Limit = Double.valueOf(row[4]);
            budget.Used = Double.valueOf(str_sum_used);


            result.add(budget);
        }
        return result;
    }

    /**
     * Maps the period code to a payment_date clause: D for today, M for the current month and
     * year, Y for the current year, L for no date limit. Any other code falls back to the monthly
     * clause.
     */
    private static String GetBudgetDateFilter(Budget budget) {
        switch (budget.Type) {
            case "D":
                return " and strftime('%d-%m-%Y',payment_date)=strftime('%d-%m-%Y','now')";
            case "Y":
                return " and strftime('%Y',payment_date)=strftime('%Y','now')";
            case "L":
                return "";
            case "M":
                return " and strftime('%m-%Y',payment_date)=strftime('%m-%Y','now')";

            default:
                return "and strftime('%m-%Y',payment_date)=strftime('%m-%Y','now')";
        }
    }

    public static void DeleteBudget(Budget budget) {
        DataBaseFunctions.ExecuteCommand("delete from budgets where id=" + budget.ID);


        MainActivity.LogFirebaseEventSimple("DeleteBudget");
    }

    /**
     * The account and currency come from the budget object, not from SelectedAccount, and each
     * insert gets a fresh random guid.
     */
    public static void AddBudget(Budget budget) {
        String isAcc_val = budget.BudgetForAllAcc?"Y":"N";
        String cmd_insert_budget = "insert into BUDGETS ( CATEGORY_ID,LIMIT_VALUE,currency,type,account_id,guid,isacc) values (" + budget.CategoryId + "," + budget.Limit + ",'" + budget.Currency + "','" + budget.Type + "','" + budget.AccountId + "','" + UUID.randomUUID().toString() + "','"+isAcc_val+"')";
        DataBaseFunctions.ExecuteCommand(cmd_insert_budget);

        // For an account-wide budget CategoryId is -1, and getCategoryInfo returns the
        // uncategorized label when no category row matches.
        Category.CategoryInfo category = Category.getCategoryInfo(budget.CategoryId);
        Bundle bundle = new Bundle();
        bundle.putString("Category", category.CategoryName);
        MainActivity.LogFirebaseEvent("AddBudget", bundle);

    }

    /**
     * Only the category, limit, currency, period type and flag are rewritten, while account_id and
     * guid stay unchanged.
     */
    public static void EditBudget(Budget budget) {
        String isAcc_val = budget.BudgetForAllAcc?"Y":"N";
        String cmd_insert_budget = "update BUDGETS set  CATEGORY_ID='" + budget.CategoryId + "',LIMIT_VALUE='" + budget.Limit + "',currency='" + budget.Currency + "',type='" + budget.Type + "',isacc='"+isAcc_val+"' " +
                " where id=" + budget.ID;
        DataBaseFunctions.ExecuteCommand(cmd_insert_budget);
        MainActivity.LogFirebaseEventSimple("EditBudget");

    }
}
