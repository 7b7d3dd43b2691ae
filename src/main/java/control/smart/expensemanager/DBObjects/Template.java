/*
 * Saves, edits, deletes and loads payment templates from the Templates table, each tied to a
 * category and an account. A template's sign is stored as type P when positive and N otherwise,
 * and IsPositive is read back as true only when the column equals P. LoadTemplates and Get join
 * CATEGORY_INFO to supply the category name and icon. SpinnerQuery returns SQL whose rows pair a
 * template id with a display label. The raw rows of the latest LoadTemplates or Get call are also
 * kept in the shared static data field.
 */
package control.smart.expensemanager.DBObjects;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Template {

    public Integer ID=0;
    public int CategoryId=0;
    public String CategoryName;
    public String Currency;
    public Double Amount = 0.0;
    public String IconPath;
    public String Narrative = "";
    public static String[][] data;
    public Date PaymentDate;
    public Boolean IsPositive=false;
    public String HashTags = "";
    public Integer AccountId;

    /**
     * The insert runs first. The category lookup for the analytics event sits inside try, so a
     * non-numeric CatergoryID or a failed lookup is reported to Crashlytics without undoing the
     * insert.
     */
    public static void AddTemplate(String CatergoryID, String Currency, String Amount, String Notes, Boolean IsPositive, String hashtags, int AccountId){
        String type=(IsPositive?"P":"N");
        String sql= "insert into TemplateS (category_id,amount,narrative,currency,type,hashtags,account_id,guid) values ('"+sqlText(CatergoryID)+"','"+sqlText(Amount)+"','"+sqlText(Notes)+"','"+sqlText(Currency)+"','"+type+"','"+sqlText(hashtags)+"','"+AccountId+"','"+ UUID.randomUUID().toString()+"')";
        DataBaseFunctions.ExecuteCommand(sql);
        try {
            Category.CategoryInfo categoryInfo= Category.getCategoryInfo(Integer.valueOf(CatergoryID));
            Bundle bundle = new Bundle();
            bundle.putString("Category", categoryInfo.CategoryName);

            MainActivity.LogFirebaseEvent("AddTemplate", bundle);
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    public static void EditTemplate(Template template){
        String type=(template.IsPositive?"P":"N");
        // Amount is written as Double's text form, so 12.5 is stored as '12.5'. account_id is not
        // changed by an edit.
        String sql= "update TemplateS set category_id='"+template.CategoryId+"',amount='"+template.Amount+"',narrative='"+sqlText(template.Narrative)+"',currency='"+sqlText(template.Currency)+"',type='"+type+"',hashtags='"+sqlText(template.HashTags)+"'"+
                " where id='"+template.ID+"'";
        DataBaseFunctions.ExecuteCommand(sql);
        MainActivity.LogFirebaseEventSimple("EditTemplate");
    }

    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    public static void DeleteTemplate(Template template){
        String sql= "delete from Templates where id="+template.ID;
        DataBaseFunctions.ExecuteCommand(sql);
        MainActivity.LogFirebaseEventSimple("DeleteTemplate");
    }

    public static String SpinnerQuery(){
        // Each row gives the template id and a label made of the category name, a spaced dash, the
        // amount and the currency. SelectedAccount must be non-null when this is called.
        return "select t1.id,t3.name||'  -  '||t1.amount||' '||t1.currency  " +
                "  from Templates t1, CATEGORY_INFO t3 where t1.account_id='"+MainActivity.SelectedAccount.ID+"' and  t3.id=t1.category_id order by t1.id desc";
    }

    public static ArrayList<Template> LoadTemplates(){
        ArrayList<Template> result=new ArrayList<Template>();
        String query="";
        if(MainActivity.SelectedAccount==null) return result;
        Log.d("query", "Query Is Default");
        // The inner join leaves out templates whose category no longer exists.
        query= "select t1.id,t1.amount,t3.name,t1.currency,t1.narrative,t3.icon_path,t1.type,t1.hashtags,t3.id  " +
                "  from Templates t1, CATEGORY_INFO t3 where t1.account_id='"+MainActivity.SelectedAccount.ID+"' and  t3.id=t1.category_id order by t1.id desc";
        data = DataBaseFunctions.gettable(query);
        Log.d("query", query);
        for (String[] s : data) {
            Template modal=new Template();
            modal.ID=Integer.valueOf(s[0]);
            try {
                // An amount that does not parse as a number is read as 0.0.
                modal.Amount = Double.valueOf(s[1]);
            }
            catch (Exception ex){
                modal.Amount = 0.0;
            }
            modal.CategoryName =s[2];
            modal.Currency = s[3];
            modal.Narrative=s[4];
            modal.IconPath= s[5];
            // Any type other than P, including N, gives false.
            modal.IsPositive = (s[6].equals("P")?true:false);
            modal.HashTags = s[7];
            modal.CategoryId = Integer.valueOf(s[8]);
            result.add(modal);
        }
        return result;
    }

    public static Template Get(Integer templateId){
        String query="";
        Log.d("query", "Query Is Default");
        query= "select t1.id,t1.amount,t3.name,t1.currency,t1.narrative,t3.icon_path,t1.type,t1.hashtags,t3.id ,t1.account_id " +
                "  from Templates t1, CATEGORY_INFO t3 where t1.id='"+templateId+"' and  t3.id=t1.category_id order by t1.id desc";
        data = DataBaseFunctions.gettable(query);
        Log.d("query", query);
        // Returns null when no template matches; otherwise only the first row is used.
        if(data.length<=0) return null;
        String[] s = data[0];
        Template modal=new Template();
        modal.ID=Integer.valueOf(s[0]);
        try {
            modal.Amount = Double.valueOf(s[1]);
        }
        catch (Exception ex){
            modal.Amount = 0.0;
        }
        modal.CategoryName =s[2];
        modal.Currency = s[3];
        modal.Narrative=s[4];
        modal.IconPath= s[5];
        modal.IsPositive = (s[6].equals("P")?true:false);
        modal.HashTags = s[7];
        modal.CategoryId = Integer.valueOf(s[8]);
        // Unlike LoadTemplates, Get also reads the account id, from column 9.
        modal.AccountId = Integer.valueOf(s[9]);
        return modal;
    }



}
