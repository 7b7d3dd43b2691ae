/*
 * Draws a bar chart of expense totals for the one category named by the static SelectedCategoryId
 * and SelectedCategoryName, which the caller sets before starting the screen. onCreate binds the
 * layout, sets the toolbar title to the category name and builds the chart. The report query
 * returns rows of label and numeric value. Each row becomes a bar at x = row index + 1, and the
 * x-axis formatter maps that position back to the row's label.
 */
package control.smart.expensemanager.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.R;
import control.smart.expensemanager.databinding.ActivityExpensesForCategoryReportBinding;
import control.smart.expensemanager.databinding.ContentExpensesForCategoryReportBinding;
import control.smart.expensemanager.others.UIFunctions;

import java.util.ArrayList;
import java.util.List;

public class ExpensesForCategoryReportActivity extends AppCompatActivity {
    public static int SelectedCategoryId;
    public static String SelectedCategoryName;
    ActivityExpensesForCategoryReportBinding activityExpensesForCategoryReportBinding;
    ContentExpensesForCategoryReportBinding contentExpensesForCategoryReportBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses_for_category_report);
        activityExpensesForCategoryReportBinding = DataBindingUtil.setContentView(this, R.layout.activity_expenses_for_category_report);
        contentExpensesForCategoryReportBinding = activityExpensesForCategoryReportBinding.includedLayout;
        UIFunctions.SetToolbar(this, "", true);
        getSupportActionBar().setTitle(SelectedCategoryName);
        ShowReport();
    }

    private void ShowReport() {
        try {
            String query = Expense.BuildExpenseForCategoryReportFilterQuery(SelectedCategoryId);
            // Each row is expected to hold a label in column 0 and a number as text in column 1.
            String[][] result = DataBaseFunctions.gettable(query);
            final List<String> xValues = new ArrayList<>();
            BarChart chart = findViewById(R.id.chart);
            chart.setContentDescription("");
            chart.getDescription().setEnabled(false);
            chart.animateY(1000, Easing.EaseInOutSine);
            List<BarEntry> entries = new ArrayList<>();
            // For rows [["A","10"],["B","4.5"]] the bars are (1, 10) and (2, 4.5) and xValues is
            // ["A","B"]. A non-numeric value makes parseFloat throw, and the catch below records
            // the error.
            for (int i = 0; i < result.length; i++) {
                xValues.add(result[i][0]);
                entries.add(new BarEntry(i + 1, Float.parseFloat(result[i][1])));
            }
            BarDataSet set = new BarDataSet(entries, "");
            // These are colour resource ids resolved through this context. The data set cycles
            // through the four colours by bar index.
            set.setColors(new int[]{
                            R.color.colorFlatGreen,
                            R.color.colorFlatRed,
                            R.color.colorFlatBlue,
                            R.color.colorFlatYellow
                    }
                    , this);
            BarData data = new BarData(set);
            chart.setData(data);
            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Bars are centred on 1 to the row count, so a maximum half a step past the count
            // keeps the last bar inside the axis. Two rows give a maximum of 2.5.
            xAxis.setAxisMaximum(xValues.size() + 0.5f);
            // Granularity 1 keeps labels on whole numbers, so each label lines up with exactly one
            // row.
            xAxis.setGranularity(1);
            xAxis.setGranularityEnabled(true);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    try {
                        // Position 1 maps to index 0. Positions with no row, such as 0 or anything
                        // past the count, throw and get an empty label.
                        return xValues.get(((int) value) - 1);
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });
            chart.invalidate();

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
