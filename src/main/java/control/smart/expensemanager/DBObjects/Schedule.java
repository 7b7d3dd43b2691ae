/*
 * Persists recurring-entry schedules in the Schedules table and works out which ones are due. Each
 * schedule points to a template by template_id, and reads join Templates and CATEGORY_INFO to fill
 * in the amount, category name and icon. GetAllSchdulesToBeNotified picks schedules whose interval
 * has passed since last_scheduled and whose end date is not past. ChangeLastSchedules then stamps
 * last_scheduled with the current time, so the next interval starts from there. Values go into SQL
 * as concatenated text, with free text passed through sqlText.
 */
package control.smart.expensemanager.DBObjects;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Schedule {

    public Integer ID=0;
    public int CategoryId=0;
    public Date StartDate;
    public Date EndDate;
    public String CategoryName;
    public int TemplateId = 0;
    public String RepeatInterval;
    public Double Amount = 0.0;
    public String IconPath;
    public String Comments="";
    public int AccountId;
    public String Narrative = "";
    /**
     * Raw rows of the latest getSchedulesByFilter call, shared by all callers and replaced on each
     * call.
     */
    public static String[][] data;

    public static void AddSchedule(Schedule schedule){
        // last_scheduled starts at the insert time, so the first notice comes one interval after
        // creation, not at StartDate.
        String sql= "insert into Schedules (template_id,start_date,end_date,repeat_interval,comments,narrative,account_id,guid,last_scheduled) values ('"+schedule.TemplateId+"','"+DataBaseFunctions.JavaDateToSQLDate(schedule.StartDate)+"','"+DataBaseFunctions.JavaDateToSQLDate(schedule.EndDate)+"','"+sqlText(schedule.RepeatInterval)+"','"+sqlText(schedule.Comments)+"','"+sqlText(schedule.Narrative)+"','"+schedule.AccountId+"','"+ UUID.randomUUID().toString()+"','"+DataBaseFunctions.SysDate()+"')";
        DataBaseFunctions.ExecuteCommand(sql);
        try {
            MainActivity.LogFirebaseEventSimple("AddSchedule");
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public static void EditSchedule(Schedule schedule){
        // An edit leaves account_id and last_scheduled unchanged.
        String sql= "update Schedules set template_id='"+schedule.TemplateId+"',start_date='"+DataBaseFunctions.JavaDateToSQLDate(schedule.StartDate)+"',end_date='"+DataBaseFunctions.JavaDateToSQLDate(schedule.EndDate)+"',repeat_interval='"+sqlText(schedule.RepeatInterval)+"',comments='"+sqlText(schedule.Comments)+"',narrative='"+sqlText(schedule.Narrative)
                +"' where id='"+schedule.ID+"'";
        DataBaseFunctions.ExecuteCommand(sql);
        MainActivity.LogFirebaseEventSimple("EditSchedule");
    }

    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    public static void DeleteSchedule(Schedule schedule){
        String sql= "delete from Schedules where id="+schedule.ID;
        DataBaseFunctions.ExecuteCommand(sql);
        MainActivity.LogFirebaseEventSimple("DeleteSchedule");
    }

    public static ArrayList<Schedule> GetAllSchdulesToBeNotified(){
        // A schedule is due when today is on or after last_scheduled's date plus the interval; for
        // example, a weekly schedule last run 7 days ago qualifies. Any interval other than daily,
        // weekly or monthly makes the case NULL, so the comparison never holds and such rows are
        // never due. substr keeps the first ten characters of the stored value. The last fragment
        // drops schedules whose end date is before today.
        return getSchedulesByFilter("","" +
                " and   DATE('NOW')>= case  when z1.repeat_interval='daily' then DATE(substr(z1.last_scheduled,1,10),'+1 day')"
                +"  when z1.repeat_interval='weekly' then DATE(substr(z1.last_scheduled,1,10),'+7 day')"
                +"  when z1.repeat_interval='monthly' then DATE(substr(z1.last_scheduled,1,10),'+1 month')"
                +"  end"
                ," and substr(z1.end_date,1,10)>=DATE('NOW')");
    }

    public static ArrayList<Schedule> GetSchdulesbyAccount(){
        // With no selected account there is nothing to filter by, so an empty list is returned.
        if(MainActivity.SelectedAccount==null)return new ArrayList<Schedule>();
        return getSchedulesByFilter(" and z1.account_id='"+ MainActivity.SelectedAccount.ID +"' ","","");
    }

    /**
     * Each fragment must start with and, because it is appended after where 1=1; an empty string
     * adds no condition. The left joins keep schedules whose template or category no longer
     * exists, with those columns null.
     */
    private static ArrayList<Schedule> getSchedulesByFilter(String AccountQuery,String triggerQuery,String endDateQuery){
        ArrayList<Schedule> result=new ArrayList<Schedule>();
        String query="";
        Log.d("query", "Query Is Default");
        query = "select z1.id,z1.start_date,z1.end_date,z1.repeat_interval,t1.amount,t3.name,z1.comments,t3.icon_path,z1.narrative,t1.id "+
                "   from schedules z1 left join Templates t1 on (t1.id=z1.template_id) left join CATEGORY_INFO t3 on (t3.id=t1.category_id) where 1=1 "+
                AccountQuery+triggerQuery+endDateQuery+
                " order by z1.id desc";
        data = DataBaseFunctions.gettable(query);
        Log.d("query", query );
        for (String[] s : data) {
            Schedule modal=new Schedule();
            modal.ID=Integer.valueOf(s[0]);
            modal.CategoryName = s[2];
            modal.StartDate=DataBaseFunctions.SQLDateToJavaDate(s[1]);
            modal.EndDate=DataBaseFunctions.SQLDateToJavaDate(s[2]);
            modal.RepeatInterval=s[3];
            try {
                // A null amount from the left join makes Double.valueOf throw, and the amount
                // falls back to 0.0.
                modal.Amount = Double.valueOf(s[4]);
            }
            catch (Exception ex)
            {
                modal.Amount = 0.0;
            }
            modal.CategoryName =s[5];
            modal.Comments=s[6];
            modal.IconPath=s[7];
            modal.Narrative=s[8];
            // TemplateId stays 0 when the template row is missing.
            if (s[9] != null)
            {
                modal.TemplateId = Integer.valueOf(s[9]);
            }
            result.add(modal);
        }
        return result;
    }

    public static void ChangeLastSchedules(Schedule schedule){
        // Restarts the interval counted by GetAllSchdulesToBeNotified from now. It logs the same
        // analytics event name as EditSchedule.
        String sql= "update Schedules set last_scheduled='"+DataBaseFunctions.SysDate()+"' "+
                " where id='"+schedule.ID+"'";
        DataBaseFunctions.ExecuteCommand(sql);
        MainActivity.LogFirebaseEventSimple("EditSchedule");
    }
}
