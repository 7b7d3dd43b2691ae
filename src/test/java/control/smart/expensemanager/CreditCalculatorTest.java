/*
 * Tests the loan calculator opened from the main screen's drawer by reading its payment, total
 * interest and total repayment fields right after each input change, with no button press.
 * Expected values come from annuity and round2, both rounded to cents, and are compared as
 * Double.toString text, so the screen must show the same form, such as "1000.0". The defaults
 * (10000 at 2 % over 12 months) are relied on by the tests that change only one field.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupMenu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.databinding.ContentCreditCalculatorBinding;

public class CreditCalculatorTest extends AppTestBase {

    /** Opens the calculator from the main screen's drawer, as a user would, and returns its form. */
    private ContentCreditCalculatorBinding open() throws InterruptedException {
        MainActivity main = register();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the drawer item's action directly without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_creditcalculator, 0);
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof CreditCalculatorActivity);
        return ((CreditCalculatorActivity) next).creditCalculatorBinding.includedLayout;
    }

    /** Clicks the period view and picks monthly or yearly in the popup it shows. */
    private static void pickPeriod(android.view.View periodView, int itemId) {
        periodView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the chosen item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The annuity payment for a yearly percentage over a number of months. */
    private static double annuity(double amount, double yearlyPercent, int months) {
        // The yearly percentage becomes a monthly rate as a fraction.
        double r = yearlyPercent / 100 / 12;
        // Payment = amount·r / (1 − (1 + r)^−months), rounded to cents; 10000 at 2 % over 12
        // months gives r ≈ 0.0016667 and 842.39, and 12 × 842.39 − 10000 = 108.68. With r = 0 this
        // is 0/0, so the zero-rate test uses fixed numbers instead.
        return Math.round(amount * r / (1 - Math.pow(1 + r, -months)) * 100) / 100.0;
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static void assertResults(ContentCreditCalculatorBinding form, double payment, double interest,
                                      double repayment) {
        // Matches the screen's text exactly, so a trailing zero such as "1000.0" must match too.
        assertEquals(Double.toString(payment), form.edtLoanPayment.getText().toString());
        assertEquals(Double.toString(interest), form.txtTotalInterest.getText().toString());
        assertEquals(Double.toString(repayment), form.txtTotalRepayment.getText().toString());
    }

    @Test
    public void drawerOpensCalculatorWithDefaultsAndRecalculatesOnEdit() throws Exception {
        ContentCreditCalculatorBinding form = open();

        assertEquals(AppLanguages.Read("lbl_loan_amount"), form.lblLoanAmount.getText().toString());
        assertEquals(MainActivity.SelectedAccount.Currency, form.txtCurrency.getText().toString());
        assertEquals(AppLanguages.Read("monthly"), form.lblTermPeriod.getText().toString());
        // 10000 at 2 % over 12 months
        assertResults(form, 842.39, 108.68, 10108.68);

        form.edtLoanAmount.setText("25000");
        form.edtLoanInterestRate.setText("7.5");
        form.edtLoanTerm.setText("36");
        double payment = annuity(25000, 7.5, 36);
        // Total interest is built from the rounded payment times the months, then rounded again.
        double interest = round2(36 * payment - 25000);
        assertResults(form, payment, interest, round2(25000 + interest));
    }

    @Test
    public void yearlyTermCountsYearsAsMonthsAndYearlyPaymentIsTwelveMonths() throws Exception {
        ContentCreditCalculatorBinding form = open();
        form.edtLoanAmount.setText("12000");
        form.edtLoanInterestRate.setText("6");
        form.edtLoanTerm.setText("3");

        // With a yearly term, 3 stands for 36 months.
        pickPeriod(form.termview, R.id.yearly);
        assertEquals(AppLanguages.Read("yearly"), form.lblTermPeriod.getText().toString());
        double monthly = annuity(12000, 6, 36);
        double interest = round2(36 * monthly - 12000);
        assertResults(form, monthly, interest, round2(12000 + interest));

        // A yearly payment is twelve monthly ones; the totals stay as they were.
        pickPeriod(form.paymentview, R.id.yearly);
        assertEquals(AppLanguages.Read("yearly"), form.lblPaymentPeriod.getText().toString());
        // A yearly payment shows twelve monthly payments, while interest and repayment stay as
        // before.
        assertResults(form, round2(monthly * 12), interest, round2(12000 + interest));

        // Back to a monthly term, 3 now means three months, and the payment is still shown yearly.
        pickPeriod(form.termview, R.id.monthly);
        double threeMonths = annuity(12000, 6, 3);
        double shortInterest = round2(3 * threeMonths - 12000);
        assertResults(form, round2(threeMonths * 12), shortInterest, round2(12000 + shortInterest));
    }

    @Test
    public void zeroRateSplitsTheAmountOverTheMonths() throws Exception {
        ContentCreditCalculatorBinding form = open();

        form.edtLoanAmount.setText("12000");
        form.edtLoanInterestRate.setText("0");
        // With the default 12 months, 12000 at 0 % gives 1000 a month and no interest.
        assertResults(form, 1000.0, 0.0, 12000.0);
    }

    @Test
    public void emptyFieldBlanksTheResultsWithoutCrash() throws Exception {
        ContentCreditCalculatorBinding form = open();

        form.edtLoanInterestRate.setText("");
        // An empty rate blanks all three outputs instead of throwing.
        assertEquals("", form.edtLoanPayment.getText().toString());
        assertEquals("", form.txtTotalInterest.getText().toString());
        assertEquals("", form.txtTotalRepayment.getText().toString());

        form.edtLoanInterestRate.setText("2");
        // Bringing the rate back to 2 restores the default results, so the amount and term were
        // kept.
        assertResults(form, 842.39, 108.68, 10108.68);
    }
}
