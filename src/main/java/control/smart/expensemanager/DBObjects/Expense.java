/*
 * Stores, loads and reports the expense rows of the selected account by building SQL strings that
 * DataBaseFunctions runs. Add, edit and delete also keep an optional photo in step with the
 * expense. They do this by adding or removing its expense_images row by the expense guid and
 * saving or removing the bitmap file, and they set the HomeFragment refresh flags. Reads turn
 * result columns, taken by position, into Expense objects. The list query is built from the static
 * CurrentExpenseFilter, and the grouped report wraps that same query in an aggregate query.
 * MainActivity.SelectedAccount must be set before any account-scoped query is built.
 */
package control.smart.expensemanager.DBObjects;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.Entities.GroupAppliedReportEntity;
import control.smart.expensemanager.Enums.PhotoFilterEnum;
import control.smart.expensemanager.Fragments.HomeFragment;
import control.smart.expensemanager.others.ExpenseFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One expense row; instances come from getExpenseFromDBData and are written back through
 * EditExpense, while all database work happens in the static methods.
 */
public class Expense {

    /**
     * Database id; EditExpense and DeleteExpense locate the row by it, and the image helpers use
     * it to read the expense's guid.
     */
    public Integer ID = 0;
    public int CategoryId = 0;
    public Double  Amount = 0d;
    public String  Narrative = "";
    public String  DateString = "";
    /**
     * True for rows whose type column is 'P'; written back as 'P' or 'N'.
     */
    public Boolean IsPositive = false;
    public String HashTags="";
    /**
     * Raw rows from the last LoadExpenses call, in the column order of BuildExpenseFilterQuery.
     */
    public static String[][] data;
    public String IconPath;
    public String CategoryName;
    public Date  PaymentDate;
    public String Currency;
    /**
     * Stored as 'Y' or 'N'; a 'Y' row still counts toward the transaction count but adds 0 to the
     * expense, income and balance sums of the grouped report.
     */
    public boolean IgnoreInBalance=false;

    /**
     * When null, list queries return every expense of the selected account; when set, its fields
     * add category, date, narrative, hashtag, type and photo conditions, and its groupbyfilters
     * drive the grouped report.
     */
    public static ExpenseFilter CurrentExpenseFilter;
    public static ExpenseFilter old;

    /**
     * Inserts one expense for the selected account: IsPositive becomes type 'P' (else 'N') and
     * IgnoreInBalance becomes 'Y' (else 'N'). A fresh guid is generated here because a photo is
     * linked to the expense by guid, not by id.
     */
    public static void AddExpense(String ExpenseCatID, String ExpenseCurrency, String Amount, String ExpenseDate, String ExpenseDesc,Boolean IsPositive, String HashTags,boolean IgnoreInBalance) {
        String paym_type="N";
        if (IsPositive) paym_type="P";
        String expenseGuid=DataBaseFunctions.NewGuid();

        String IgnoreInBalanceEnum="N";
        if(IgnoreInBalance)
            IgnoreInBalanceEnum="Y";

        String insqry = "insert into EXPENSES (category_id,payment_date,amount,narrative,currency,type,hashtags,account_id,guid,ignoreInBalance) values ('" + escapeSql(ExpenseCatID) + "','" + escapeSql(ExpenseDate) + "','" + escapeSql(Amount) + "','" + HelperFunctions.GetDBSttring(ExpenseDesc) + "','" + escapeSql(ExpenseCurrency) + "','"+paym_type+"','"+escapeSql(HashTags)+"','"+MainActivity.SelectedAccount.ID+"','"+expenseGuid+"','"+IgnoreInBalanceEnum+"')";
        DataBaseFunctions.ExecuteCommand(insqry);
        Log.d(MainActivity.TAG, "AddExpense: ");
        // Set so the home screen recomputes its category report and widget balance after the
        // change.
        HomeFragment.currentCategoryGroupReportInfoNeedsRefresh=true;
        HomeFragment.WidgetBalanceInfoNeedsRefresh=true;
        MainActivity.LogFirebaseEventSimple("AddExpense");
        // The photo comes from PaymentActivity.SelectedImage, not from a parameter; its
        // expense_images row is written synchronously, while the bitmap file is written on a
        // separate thread and may appear after this method returns.
        Bitmap bitmap = PaymentActivity.SelectedImage;
        if(bitmap !=null) {
            AddExpenseImage(expenseGuid,bitmap);
            Thread job=new Thread(new Runnable() {
                @Override
                public void run() {
                    HelperFunctions.SaveBitmapToSD(expenseGuid,bitmap);
                }
            });
            job.start();
        }
    }

    /**
     * Returns the guid stored for an expense id; the image helpers depend on this lookup, so it
     * must run while the expense row still exists.
     */
    public static String GetGuid(String id) {
        String qry="select guid from expenses where id='"+escapeSql(id)+"'";
        return DataBaseFunctions.ExecuteSelect(qry);
    }

    /**
     * Doubles single quotes so the value stays inside its SQL string literal; null is returned as
     * null.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Records the file name as the guid plus '.png'; an insert failure goes to Crashlytics and is
     * not rethrown, so the expense row written before it stays.
     */
    private static void AddExpenseImage(String expenseGuid,Bitmap bitmap) {
        if(bitmap !=null) {
            try {
                ExpenseImages expenseImg=new ExpenseImages();
                expenseImg.Guid=expenseGuid;
                expenseImg.ImagePath=expenseGuid+".png";
                ExpenseImages.Add(expenseImg);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Overwrites every editable column of the row with the given id, then brings the photo in line
     * with PaymentActivity.SelectedImage.
     */
    public static void EditExpense(Expense ex) {
        String paym_type="N";
        if (ex.IsPositive) paym_type="P";

        String IgnoreInBalanceEnum="N";
        if(ex.IgnoreInBalance) IgnoreInBalanceEnum="Y";

        String insqry = "update EXPENSES set category_id='" + ex.CategoryId + "',payment_date='" + escapeSql(ex.DateString) + "',amount='" + ex.Amount + "',narrative='" + HelperFunctions.GetDBSttring(ex.Narrative) + "',currency='" + escapeSql(ex.Currency)+ "',type='"+paym_type+"',hashtags='"+escapeSql(ex.HashTags)+"',IgnoreInBalance='"+IgnoreInBalanceEnum+"' where id='"+ex.ID+"'";
        DataBaseFunctions.ExecuteCommand(insqry);
        Log.d(MainActivity.TAG, "EditExpense: ");
        HomeFragment.currentCategoryGroupReportInfoNeedsRefresh=true;
        HomeFragment.WidgetBalanceInfoNeedsRefresh=true;
        MainActivity.LogFirebaseEventSimple("EditExpense");
        Bitmap bitmap = PaymentActivity.SelectedImage;
        EditExpenseImage(ex, bitmap);
    }

    /**
     * With no selected bitmap any existing photo is deleted; otherwise the old photo is deleted
     * and the new one stored under the same expense guid, read first so the file and row keep that
     * name. Errors go to Crashlytics.
     */
    private static void EditExpenseImage(Expense ex, Bitmap bitmap) {
        try {
            if(bitmap ==null) {
                RemoveExpenseImages(ex);
            } else {
                String expenseGuid=GetGuid(ex.ID.toString());
                RemoveExpenseImages(ex);
                AddExpenseImage(expenseGuid,bitmap);
                Thread job=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HelperFunctions.SaveBitmapToSD(expenseGuid,bitmap);
                    }
                });
                job.start();
            }
        } catch (Exception ex2) {
            FirebaseCrashlytics.getInstance().recordException(ex2);
        }
    }

    /**
     * Deletes both the image file and the expense_images row for the expense's guid.
     */
    private static void RemoveExpenseImages(Expense ex) {
        String expenseGuid=GetGuid(ex.ID.toString());
        RemoveExpenseImageFromSD(expenseGuid);
        ExpenseImages.Remove(expenseGuid);
    }

    private static void RemoveExpenseImageFromSD(String expenseGuid) {
        HelperFunctions.RemoveExpenseImageFromSD(expenseGuid);
    }

    /**
     * Images are removed before the row because RemoveExpenseImages finds the guid through the
     * expenses row by id; after the delete that lookup would find nothing.
     */
    public static void DeleteExpense(Expense ex) {

        RemoveExpenseImages(ex);

        String delqry = "delete from expenses where id="+ex.ID;
        DataBaseFunctions.ExecuteCommand(delqry);
        Log.d(MainActivity.TAG, "DeleteExpense: ");
        HomeFragment.currentCategoryGroupReportInfoNeedsRefresh=true;
        HomeFragment.WidgetBalanceInfoNeedsRefresh=true;
        MainActivity.LogFirebaseEventSimple("DeleteExpense");
    }

    /**
     * Returns null when no row has this id; the left join keeps expenses whose category row is
     * missing, leaving null category columns for getExpenseFromDBData to handle.
     */
    public static Expense GetExpense(Integer ExpenseID) {
        String[][] info = DataBaseFunctions.gettable("select t1.id,t1.amount,t1.payment_date,t3.name,t1.currency,t1.narrative,t3.icon_path,t1.type,t1.hashtags,t3.id, t1.ignoreinbalance " +
                "   from expenses t1 left join CATEGORY_INFO t3 on t3.id=t1.category_id where  t1.id='" + ExpenseID + "'");
            if (info.length > 0) {
                return getExpenseFromDBData(info[0]);
            }
            return null;
    }

    /**
     * Rows that fail to parse are reported to Crashlytics and left out, so the list can be shorter
     * than data.
     */
    public static ArrayList<Expense> LoadExpenses() {

        ArrayList<Expense> expensesArray=new ArrayList<>();

        String quer=BuildExpenseFilterQuery();

        data= DataBaseFunctions.gettable(quer);
        Log.d("query", quer);
        for(String[] item : data) {
            try {
                Expense exp=getExpenseFromDBData(item);
                expensesArray.add(exp);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return expensesArray;
    }

    /**
     * Builds monthly amount totals for one category over the last 12 months, oldest month first.
     * An id of -1 selects uncategorized expenses; any other id matches that category or one whose
     * parent_id in category_tree is that id.
     */
    public static String BuildExpenseForCategoryReportFilterQuery(Integer categoryID ) {
        String catfilter = "";
        if(categoryID == -1)
            catfilter=" and (t1.category_id=0 or t1.guid='96d97b1e-216d-46c0-b96a-00000000000' or t3.icon_path='uncategorized.png' ) ";
        else
            catfilter=" and ( t1.category_id='"+categoryID+"' or t1.category_id in (select z.id from category_tree z where z.parent_id='"+categoryID+"') )";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Log.d("query", "Query Is Custom");
        String quer ="";
        quer ="select strftime('%m-%Y',payment_date),sum(amount)" +
                "    from expenses t1 left join CATEGORY_INFO t3 on t3.id=t1.category_id where  t1.account_id='"+MainActivity.SelectedAccount.ID+"'  " + catfilter+" and payment_date >= DATE('NOW','-12 month') " +
                "group by strftime('%m-%Y',payment_date) order by  payment_date  asc ";
        return quer;
    }

    /**
     * Column order matches the indexes read by getExpenseFromDBData. Each filter helper returns
     * either an empty string or a fragment starting with ' and', so they can follow the account
     * condition in any combination. The aliases category_name and category_id give the grouped
     * report's outer query names to refer to.
     */
    private static String BuildExpenseFilterQuery() {
        String qForLoadExpensesFainal ="";
        if (CurrentExpenseFilter != null) {
            String catfilter = GetCategoryFilter("");
            String datefilter = GetDateFilter();
            String descriptionFilter = GetNarrativeFilter();
            String expenseTypeFilter = GetExpenseTypeFilter();
            String hashtagFilter = GetHashTagFilter();
            String expenseWithPhotoFilter = GetPhotoFilter();
            Log.d("query", "Query Is Custom");
            qForLoadExpensesFainal =
                    "select t1.id,t1.amount,t1.payment_date,t3.name category_name,t1.currency,t1.narrative,t3.icon_path,t1.type,t1.hashtags,t3.id  category_id, t1.ignoreinbalance  " +
                            "   from expenses t1 left join CATEGORY_INFO t3 on t3.id=t1.category_id where  t1.account_id='"+ MainActivity.SelectedAccount.ID+"'  " + catfilter + datefilter + descriptionFilter + hashtagFilter + expenseTypeFilter + expenseWithPhotoFilter +  "  order by payment_date desc" ;
        } else {
            Log.d("query", "Query Is Default");
            qForLoadExpensesFainal =
                    "select t1.id,t1.amount,t1.payment_date,t3.name,t1.currency,t1.narrative,t3.icon_path,t1.type,t1.hashtags,t3.id , t1.ignoreinbalance  " +
                            "   from expenses t1 left join CATEGORY_INFO t3 on t3.id=t1.category_id where  t1.account_id='"+MainActivity.SelectedAccount.ID+"'  order by payment_date desc";
        }
        return qForLoadExpensesFainal;
    }

    /**
     * Missing bounds are replaced by fixed far-past and far-future dates, so an open range gives a
     * very large count. The millisecond difference is divided in long arithmetic before the float
     * conversion, so partial days are dropped: a span of 30.5 days gives 30.
     */
    public static int getDaysCount(Date paymentStartDate, Date paymentEndDate) {
        Date stDate=paymentStartDate;
        if(stDate == null) {
            stDate=HelperFunctions.StringToDate("01.01.1900","dd.MM.yyyy");
        }
        Date endDate=paymentEndDate;
        if(endDate == null) {
            endDate=HelperFunctions.StringToDate("01.01.2100","dd.MM.yyyy");
        }
        long diff = endDate.getTime() - stDate.getTime();
        float dayCount = diff / (24 * 60 * 60 * 1000);
        return (int) dayCount;
    }

    /**
     * Wraps the filtered list query as a subquery and groups it by the filter's groupbyfilters in
     * order, so CurrentExpenseFilter must be set. Columns are: expenses (N amounts, negated),
     * incomes (P amounts), balance (their sum), transaction count, then one column per group key.
     * Example: an N row of 10 and a P row of 25, both flagged 'N', give -10, 25, 15, 2.
     */
    private static String ApplyGroupByFilter(String qForLoadExpensesFainal) {
        StringBuilder groupByValueBuilder=new StringBuilder();
        StringBuilder selectByValueBuilder=new StringBuilder();
        for (int i=0;i<CurrentExpenseFilter.groupbyfilters.size();i++) {
            switch (CurrentExpenseFilter.groupbyfilters.get(i)) {
                // Granularity follows the filter's span: up to 31 days groups by day, up to 366 by
                // month, otherwise by year, so an open-ended filter groups by year. The 'Date'
                // prefix lets LoadGroupAppliedReportData recognize this column.
                case Date: {
                    int dayCount=getDaysCount(CurrentExpenseFilter.PaymentStartDate,CurrentExpenseFilter.PaymentEndDate);
                    if(dayCount <= 31) {
                        groupByValueBuilder.append("strftime('%d-%m-%Y',payment_date)");
                        selectByValueBuilder.append("'Date'||");
                        selectByValueBuilder.append("strftime('%d-%m-%Y',payment_date)");
                    } else if (dayCount <= 366) {
                        groupByValueBuilder.append("strftime('%m-%Y',payment_date)");
                        selectByValueBuilder.append("'Date'||");
                        selectByValueBuilder.append("strftime('%m-%Y',payment_date)");
                    } else {
                        groupByValueBuilder.append("strftime('%Y',payment_date)");
                        selectByValueBuilder.append("'Date'||");
                        selectByValueBuilder.append("strftime('%Y',payment_date)");
                    }
                }
                break;
                case Category: {
                    groupByValueBuilder.append("category_id");
                    // Rows whose category id is null share one group, reported as -1.
                    selectByValueBuilder.append("coalesce(category_id,-1)");
                }
                break;
                case ExpenseType: {
                    groupByValueBuilder.append("type");
                    selectByValueBuilder.append("type");
                }
                break;
                default:
                    break;
            }
            // Commas go between keys but not after the last, so Date then Category gives a key
            // list of the date expression followed by category_id.
            if(i < CurrentExpenseFilter.groupbyfilters.size()-1) {
                groupByValueBuilder.append(",");
                selectByValueBuilder.append(",");
            }
        }

        String qForLoadExpengeses="select sum(case when TYPE='N' and ignoreinbalance='N' then -1*amount else 0 end) expenses,sum(case when TYPE='P' and ignoreinbalance='N'  then amount else 0 end) incomes,sum(case when TYPE='N' and ignoreinbalance='N'  then -1*amount when TYPE='P' and ignoreinbalance='N' then amount else 0 end) balance,count(1) counttransactions ,"+selectByValueBuilder.toString()+ " from ( " + qForLoadExpensesFainal + " ) group by " + groupByValueBuilder.toString();

        return qForLoadExpengeses;
    }

    /**
     * OnlyPhotos keeps expenses with an expense_images row for their guid and WithoutPhotos keeps
     * those without; any other value adds no condition.
     */
    private static String GetPhotoFilter() {
        String photoFilterStr = "";
        if(CurrentExpenseFilter.photoFilterEnum == PhotoFilterEnum.OnlyPhotos)
            photoFilterStr=" and exists (select * from expense_images where guid=t1.guid) ";
        else if(CurrentExpenseFilter.photoFilterEnum == PhotoFilterEnum.WithoutPhotos)
            photoFilterStr=" and not exists (select * from expense_images where guid=t1.guid) ";
        return photoFilterStr;
    }

    /**
     * The value is compared as given with the stored type, which this class only writes as 'N' or
     * 'P'.
     */
    private static String GetExpenseTypeFilter() {
        String expenseTypeFilter = "";
        if (CurrentExpenseFilter.ExpenseType != null)
            expenseTypeFilter = " and t1.TYPE = '" + CurrentExpenseFilter.ExpenseType + "' ";
        return expenseTypeFilter;
    }

    /**
     * Case-insensitive substring match on the narrative; quotes in the search text are doubled,
     * and null or empty text adds no condition.
     */
    private static String GetNarrativeFilter() {
        String descriptionFilter = "";
        if (CurrentExpenseFilter.Narrative != null && !CurrentExpenseFilter.Narrative.equals("")) {
            descriptionFilter = " and lower(t1.narrative) like '%" + CurrentExpenseFilter.Narrative.toLowerCase().replace("'", "''") + "%' ";
        }
        return descriptionFilter;
    }

    /**
     * Each tag adds its own condition joined by and, so every tag must occur: tags food and trip
     * match only rows whose hashtags contain both, in any letter case.
     */
    private static String GetHashTagFilter() {
        StringBuilder hashtagfilterBuilder=new StringBuilder();
            if (CurrentExpenseFilter.HashTags != null && CurrentExpenseFilter.HashTags.size() > 0) {
            for (int i=0;i<CurrentExpenseFilter.HashTags.size();i++) {
                hashtagfilterBuilder.append(" and lower(t1.HashTags) like '%");
                hashtagfilterBuilder.append(CurrentExpenseFilter.HashTags.get(i).toLowerCase().replace("'", "''"));
                hashtagfilterBuilder.append("%' ");
            }
        }
        return hashtagfilterBuilder.toString();
    }

    /**
     * Columns are read by position. Index 0 is the id, 2 is the date with any time part dropped,
     * 9 comes from the joined category and 10 is the expense's own ignoreinbalance flag.
     */
    private static Expense getExpenseFromDBData(String[] item) {
        Expense exp=new Expense();
        exp.ID = Integer.valueOf(item[0]);
        try {
            exp.Amount = Double.valueOf(item[1]);
        } catch (Exception ee) {
            exp.Amount = 0d;
        }
        exp.DateString = item[2].split(" ")[0];
        if(item[3] == null) {
            exp.CategoryName = AppLanguages.Read("lbl_uncategorized");
        } else {
            exp.CategoryName = item[3];
        }
        exp.Currency = item[4];
        exp.Narrative = item[5];
        if(item[6] == null) {
            exp.IconPath ="uncategorized.png";
        } else {
            exp.IconPath = item[6];
        }
        // Only 'P' marks an income; any other type reads as an expense, and a null type throws so
        // the caller skips the row.
        exp.IsPositive = item[7].equals("P");
        exp.HashTags=item[8];
        // A null category id means the left join found no CATEGORY_INFO row; the expense is then
        // rewritten to category 0 in the database, so loading can change stored data.
        if(item[9] == null) {
            exp.CategoryId=0;
            SetCategoryToUncategorized(exp.ID);
        } else {
            exp.CategoryId = Integer.valueOf(item[9]);
        }

        if(item[10] == null) {
            exp.IgnoreInBalance=false;
        } else {
            exp.IgnoreInBalance = item[10].equals("Y");
        }
        return exp;
    }

    private static void SetCategoryToUncategorized(Integer expenseID) {
        String qry="update expenses  set category_id=0 where id='"+expenseID+"'";
        DataBaseFunctions.ExecuteCommand(qry);
    }

    public static String GetCategoryName(Integer categoryID) {
        String catNameQ="select name from CATEGORY_INFO where id='"+categoryID+"'";
        return DataBaseFunctions.ExecuteSelect(catNameQ);
    }

    /**
     * The start compares the full payment_date, the end only its first 10 characters: without
     * substr a value with a time part on the end day would sort after DATE of that day and be left
     * out.
     */
    private static String GetDateFilter() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String datefilter = "";
        if (CurrentExpenseFilter.PaymentStartDate != null)
            datefilter = " and payment_date >= DATE('" + format.format(CurrentExpenseFilter.PaymentStartDate) + "')";
        if (CurrentExpenseFilter.PaymentEndDate != null)
            datefilter += " and substr(payment_date,1,10)  <= DATE('" + format.format(CurrentExpenseFilter.PaymentEndDate) + "')";
        return datefilter;
    }

    /**
     * Returns the passed value unchanged when the filter has no category. '-1' selects
     * uncategorized rows by category id 0, a fixed guid or the uncategorized icon; other ids match
     * the category and its direct children.
     */
    private static String GetCategoryFilter(String catfilter) {
        if (CurrentExpenseFilter.CategoryId != null && !CurrentExpenseFilter.CategoryId.equals("")) {
            if(CurrentExpenseFilter.CategoryId.equals("-1"))
                catfilter=" and (t1.category_id=0 or t1.guid='96d97b1e-216d-46c0-b96a-00000000000' or t3.icon_path='uncategorized.png' ) ";
            else
                catfilter=" and ( t1.category_id='"+ escapeSql(CurrentExpenseFilter.CategoryId)+"' or t1.category_id in (select z.id from category_tree z where z.parent_id='"+ escapeSql(CurrentExpenseFilter.CategoryId)+"') )";
        }
        return catfilter;
    }

    /**
     * Runs the filtered query wrapped by ApplyGroupByFilter and numbers the resulting entities
     * from 1. Columns 0 to 3 hold the sums and the count; the rest are group keys, classified by
     * their content.
     */
    public static ArrayList<GroupAppliedReportEntity> LoadGroupAppliedReportData() {
        ArrayList<GroupAppliedReportEntity> temp=new ArrayList<GroupAppliedReportEntity>();

        String quer=BuildExpenseFilterQuery();
        quer = ApplyGroupByFilter(quer);
        String[][] groupRows = DataBaseFunctions.gettable(quer);
        Log.d("query", quer);
        ArrayList<Integer> emptyGroupValues=new ArrayList<Integer>();
        int rowId=1;
        for (String[] item : groupRows) {
            try {
                GroupAppliedReportEntity entity = getGroupAppliedReportEntityFromDBData(item);
                entity.ID = rowId;
                // the row number advances even if parsing the rest of the row fails
                rowId++;
                entity.Expenses= Double.valueOf(item[0]);
                entity.Incomes=Double.valueOf(item[1]);
                entity.Balance=Double.valueOf(item[2]);
                entity.TransactionCount=Integer.valueOf(item[3]);
                for (int i=4;i<item.length;i++) {
                    String groupByItem=item[i];
                    // A key holding 'Date' becomes ReportDate with that prefix stripped; one
                    // holding N or P is the expense type; anything else is parsed as a category id
                    // and its name and icon are filled from Category.getCategoryInfo.
                    if(groupByItem.contains("Date")) {
                        entity.ReportDate=groupByItem.replace("Date","");
                    } else if(groupByItem.contains("N") || groupByItem.contains("P")) {
                        entity.ExpenseType=groupByItem;
                    } else {
                        entity.CategoryID=Integer.valueOf(groupByItem);
                        Category.CategoryInfo catInfo=Category.getCategoryInfo(entity.CategoryID);
                        entity.CategoryName = catInfo.CategoryName;
                        entity.IconPath = catInfo.IconPath;
                    }
                }

                temp.add(entity);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return temp;
    }

    /**
     * Returns a blank entity; the caller fills every field from the row itself.
     */
    private static GroupAppliedReportEntity getGroupAppliedReportEntityFromDBData(String[] item) {
        return new GroupAppliedReportEntity();
    }
}
