/*
 * Home-screen widget provider that shows the selected account's balance, income and expense for
 * one period and offers shortcut buttons into the app. Every refresh redraws all instances of this
 * widget from the period kept in the static LastFilterAction, and also copies that period into
 * MainActivity.balanceType. Taps come back to onReceive as broadcasts to this class. The period
 * button cycles daily, monthly, yearly and redraws, while the other buttons start SplashActivity
 * with the button's action name. The enable, delete and disable callbacks only log.
 */
package control.smart.expensemanager.others;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.SplashActivity;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.Enums.BalanceType;
import control.smart.expensemanager.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetBalance extends AppWidgetProvider {
    final String LOG_TAG = "myLogs";

    /**
     * Current period. Because it is static, all widget instances and broadcasts share it while the
     * process lives, and it starts again at "daily" in a new process.
     */
    private static String LastFilterAction = "daily";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(LOG_TAG, "onEnabled");
    }

    /**
     *
     * @param context current context
     * @param appWidgetManager current context's appWidgetManager
     * @param appWidgetIds ids of all appWidgetIds created
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));
        String activeAction = "new";
        RefreshWidgetBalance(context, appWidgetManager, activeAction);
    }

    /**
     * Refresh widget components
     * @param context
     * @param appWidgetManager
     * @param activeAction the action performed
     */
    private void RefreshWidgetBalance(Context context, AppWidgetManager appWidgetManager, String activeAction) {
        // Figures are read for the account currently chosen in the app settings.
        int acc = AppSettings.GetSelectedAccountID();
        // Get all ids
        ComponentName thisWidget = new ComponentName(context, WidgetBalance.class);
        // Every placed instance of this provider is redrawn, not only the ids a caller was given.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_balance);

            DataBaseFunctions db =  new DataBaseFunctions();

            String balance = "";
            String income = "";
            String expense = "";

            // Copies the widget's period into the static MainActivity.balanceType; any value other
            // than the three names counts as daily.
            switch (LastFilterAction)
            {
                case "daily":
                    MainActivity.balanceType = BalanceType.Daily;
                    break;
                case "monthly":
                    MainActivity.balanceType = BalanceType.Monthly;
                    break;
                case "yearly":
                    MainActivity.balanceType = BalanceType.Yearly;
                    break;
                default:
                    MainActivity.balanceType = BalanceType.Daily;
                    break;
            }

            DataBaseFunctions.WidgetBalanceInfo info = db.GetWidgetBalanceInfo(acc);

            // A null result returns from the whole method, so this instance and any later ones
            // keep what they last showed.
            if (info == null)
                return;

            // Picks that period's figures from the info and rewrites LastFilterAction, which turns
            // an unknown value into "daily".
            switch (LastFilterAction)
            {
                case "daily":
                {
                    income = info.daily.Income;
                    expense = info.daily.Expense;
                    balance = info.daily.Balance;
                    LastFilterAction = "daily";
                    break;
                }
                case "monthly":
                {
                    income = info.monthly.Income;
                    expense = info.monthly.Expense;
                    balance = info.monthly.Balance;
                    LastFilterAction = "monthly";
                    break;
                }
                case "yearly":
                {
                    income = info.yearly.Income;
                    expense = info.yearly.Expense;
                    balance = info.yearly.Balance;
                    LastFilterAction = "yearly";
                    break;
                }
                default:
                {
                    income = info.daily.Income;
                    expense = info.daily.Expense;
                    balance = info.daily.Balance;
                    LastFilterAction = "daily";
                    break;
                }
            }

            remoteViews.setTextViewText(R.id.txt_main_balance, balance + " ");
            remoteViews.setTextViewText(R.id.txt_main_income, income + " ");
            remoteViews.setTextViewText(R.id.txt_main_expense, expense + " ");

            // The period button shows the current period and, when tapped, broadcasts that name as
            // its action; onReceive treats any of the three names as a request to move to the next
            // period.
            remoteViews.setTextViewText(R.id.toggle_interval, LastFilterAction);
            remoteViews.setOnClickPendingIntent(R.id.toggle_interval,
                    getPendingSelfIntent(context, LastFilterAction));

            // Register an onClickListener
            remoteViews.setOnClickPendingIntent(R.id.wg_bal_category,
                    getPendingSelfIntent(context, "call_category"));

            remoteViews.setOnClickPendingIntent(R.id.wg_bal_budget,
                    getPendingSelfIntent(context, "call_budget"));

            remoteViews.setOnClickPendingIntent(R.id.wg_bal_report,
                    getPendingSelfIntent(context, "call_report"));

            remoteViews.setOnClickPendingIntent(R.id.wg_bal_schedule,
                    getPendingSelfIntent(context, "call_schedule"));

            remoteViews.setOnClickPendingIntent(R.id.wg_bal_template,
                    getPendingSelfIntent(context, "call_template"));

            remoteViews.setOnClickPendingIntent(R.id.lin_wg_balance,
                    getPendingSelfIntent(context, "call_main"));

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Builds a broadcast aimed back at this provider that carries only an action. Request code and
     * flags are 0 for every button, so the pending intents differ only by their action string; two
     * buttons given the same action would share one PendingIntent.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Main method that handles all events generated on the widget
     * @param context current context
     * @param intent current intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first routes the standard widget broadcasts to onUpdate, onDeleted and
        // the other callbacks; the checks below then handle only this widget's own action names.
        super.onReceive(context, intent);

        // Action names of the shortcut buttons that open the app.
        ArrayList<String> opens = new ArrayList<String>();

        opens.add("call_main");
        opens.add("call_category");
        opens.add("call_budget");
        opens.add("call_report");
        opens.add("call_schedule");
        opens.add("call_template");

        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            Log.d(LOG_TAG, action);

            // The next period comes from the stored LastFilterAction, not from the clicked
            // action's name. It is stored before the redraw so that RefreshWidgetBalance reads it;
            // from "monthly" the widget moves to "yearly".
            if (action.equals("daily") || action.equals("monthly") || action.equals("yearly")) {
                String activeAction = GetNewAction(LastFilterAction);

                LastFilterAction = activeAction;
                // Refresh all widget instances
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                RefreshWidgetBalance(context, appWidgetManager, activeAction);
            } else if (opens.indexOf(action) > -1)
            {
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a receiver context
                // rather than an activity. The button's action name is passed on to
                // SplashActivity.
                Intent openActivity = new Intent(context, SplashActivity.class);
                openActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openActivity.setAction(action);
                context.startActivity(openActivity);
            }
        }
    }
    /**
     * Cycles daily to monthly to yearly; yearly and any other value go back to daily.
     */
    private String GetNewAction(String lastAction)
    {
        String result = "";
        switch (lastAction)
        {
            case "daily":
                result = "monthly";
                break;
            case "monthly":
                result = "yearly";
                break;
            default:
                result  = "daily";
                break;
        }
        return result;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled");
    }
}
