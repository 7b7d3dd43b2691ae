package control.smart.expensemanager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.RegisterActivity;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.Fragments.CategoryFragment;
import control.smart.expensemanager.Fragments.HomeFragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a new user would: each test starts from the launcher on a fresh install. The
 * app keeps state in statics, which outlive a Robolectric test in the same JVM (surefire forks a
 * JVM per test class); the ones a later test would trip over are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetStatics() throws Exception {
        // LocalBroadcastManager's singleton would still deliver to the screens of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        MainActivity.SelectedAccount = null;
        MainActivity.expenseAccounts = null;
        PaymentActivity.currentExpense = new Expense();
        PaymentActivity.SelectedImage = null;
        CategoryFragment.categoryCaller = null;
        CategoryFragment.AllCategoriesNeedsRefresh = true;
        HomeFragment.currentCategoryGroupReportInfoNeedsRefresh = true;
        HomeFragment.WidgetBalanceInfoNeedsRefresh = true;
    }

    /** Fresh install: the launcher opens SplashActivity, which sends the user to RegisterActivity. */
    protected RegisterActivity openRegister() throws InterruptedException {
        Launcher.launch();
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof RegisterActivity);
        return (RegisterActivity) next;
    }

    /** Registers with the register screen's choices and returns the MainActivity it opens. */
    protected MainActivity register() throws InterruptedException {
        RegisterActivity register = openRegister();
        register.findViewById(R.id.btn_register).performClick();
        Activity main = Launcher.next(15000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** Lets posted work and short delays run, as time passing on the device would. */
    protected static void idle(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(millis));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lets the app's worker threads finish and post back to the main thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The text of a dialog's message, "" when there is none. */
    protected static String message(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** A date as the app stores it: yyyy-MM-dd. */
    protected static String sql(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
    }

    /** Today plus offset days, as the app stores it. */
    protected static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return sql(c);
    }

    /** The bounds, as dd.MM.yyyy, that a date template other than "no filter" stands for, counted from today. */
    protected static String[] dateTemplateRange(int itemId) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        if (itemId == R.id.dft_today || itemId == R.id.dft_yesterday || itemId == R.id.dft_tomorrow) {
            // a one-day template starts and ends on its day
            start.add(Calendar.DAY_OF_MONTH, itemId == R.id.dft_yesterday ? -1 : itemId == R.id.dft_tomorrow ? 1 : 0);
            end = start;
        } else if (itemId == R.id.dft_thismonth || itemId == R.id.dft_lastmonth || itemId == R.id.dft_nextmonth) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            start.add(Calendar.MONTH, itemId == R.id.dft_lastmonth ? -1 : itemId == R.id.dft_nextmonth ? 1 : 0);
            end = (Calendar) start.clone();
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            start.add(Calendar.YEAR, itemId == R.id.dft_lastyear ? -1 : 0);
            start.set(Calendar.DAY_OF_YEAR, 1);
            end = (Calendar) start.clone();
            end.set(Calendar.MONTH, Calendar.DECEMBER);
            end.set(Calendar.DAY_OF_MONTH, 31);
        }
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return new String[]{f.format(start.getTime()), f.format(end.getTime())};
    }
}
