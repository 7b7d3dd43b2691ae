/*
 * Screen that computes a fixed-rate loan's payment, total interest and total repayment from three
 * text inputs. onCreate fills the labels and default values, runs one calculation, and only then
 * attaches the listeners. After that, each edit of amount, rate or term, and each choice in the
 * two period popups, reruns Calculate. The two boolean flags are the only state that the popups
 * share with Calculate: one says the entered term is in years, the other says the shown payment is
 * per year. Results are written back into the bound layout as text, and any parse failure blanks
 * them.
 */
package control.smart.expensemanager;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.databinding.ActivityCreditCalculatorBinding;
import control.smart.expensemanager.databinding.ContentCreditCalculatorBinding;
import control.smart.expensemanager.others.CustomAppConcatActivity;

public class CreditCalculatorActivity extends CustomAppConcatActivity implements TextWatcher {
    /**
     * Root binding of the screen; form is its included content layout, where every input and
     * output view lives.
     */
    ActivityCreditCalculatorBinding creditCalculatorBinding;
    private ContentCreditCalculatorBinding form;
    /**
     * When true, the entered term is in years and Calculate converts it to months; when false, it
     * is already in months.
     */
    boolean termisyearly = false;
    /**
     * When true, the shown payment is twelve monthly payments; the totals are not affected.
     */
    boolean paymentisyearly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_calculator);
        creditCalculatorBinding = DataBindingUtil.setContentView(this, R.layout.activity_credit_calculator);
        form=creditCalculatorBinding.includedLayout;

        SetToolbar();

        SetLanguages();
        // Defaults are set before SetViewEvents attaches the watchers, so these setText calls do
        // not each trigger Calculate on partly filled input; the single explicit call below
        // computes the first result.
        SetDefaultData();

        Calculate();
        SetViewEvents();
    }


    private void SetLoanTermLabel(){
        String txt=termisyearly ? AppLanguages.Read("yearly") :  AppLanguages.Read("monthly");
        form.lblTermPeriod.setText(txt);
    }

    private void SetPaymentLabel(){
        String txt=paymentisyearly ? AppLanguages.Read("yearly") :  AppLanguages.Read("monthly");
        form.lblPaymentPeriod.setText(txt);
    }

    private void SetViewEvents() {
        form.edtLoanAmount.addTextChangedListener(this);
        form.edtLoanTerm.addTextChangedListener(this);
        form.edtLoanInterestRate.addTextChangedListener(this);

        // Both popups inflate the same menu and retitle its items through AppLanguages, so a
        // choice only flips the matching flag, refreshes its label and recalculates.
        form.termview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(CreditCalculatorActivity.this, form.termview);
                popup.inflate(R.menu.menu_popup_time_period);
                popup.getMenu().findItem(R.id.yearly).setTitle(AppLanguages.Read("yearly"));
                popup.getMenu().findItem(R.id.monthly).setTitle(AppLanguages.Read("monthly"));

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.monthly:
                                termisyearly=false;
                                SetLoanTermLabel();
                                Calculate();
                                break;

                            case R.id.yearly:
                                termisyearly=true;
                                SetLoanTermLabel();
                                Calculate();
                                break;
                        }
                        return false;
                    }
                });
                popup.show(); //showing popup menu
            }
        });


        form.paymentview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(CreditCalculatorActivity.this, form.paymentview);
                popup.inflate(R.menu.menu_popup_time_period);
                popup.getMenu().findItem(R.id.yearly).setTitle(AppLanguages.Read("yearly"));
                popup.getMenu().findItem(R.id.monthly).setTitle(AppLanguages.Read("monthly"));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.monthly:
                                paymentisyearly=false;
                                SetPaymentLabel();
                                Calculate();
                                break;

                            case R.id.yearly:
                                paymentisyearly=true;
                                SetPaymentLabel();
                                Calculate();
                                break;
                        }
                        return false;
                    }
                });
                popup.show(); //showing popup menu
            }
        });


    }

    /**
     * Rounds to two decimals, half up: 842.3887 becomes 84238.87, rounds to 84239, then becomes
     * 842.39.
     */
    double round(double yourValue) {
        return Math.round(yourValue * 100) / 100.0;
    }

    /**
     * An empty or non-numeric field makes Double.valueOf throw, and the catch clears all three
     * outputs instead of leaving stale numbers. With the defaults 10000, 2 and 12 months, the
     * results are 842.39, 108.68 and 10108.68.
     */
    private void Calculate() {
        try {
            double amount =Double.valueOf(form.edtLoanAmount.getText().toString());
            double interest_rate =Double.valueOf(form.edtLoanInterestRate.getText().toString());
            double term =Double.valueOf(form.edtLoanTerm.getText().toString());

            // A term of 3 years becomes 36 months, since the formula counts monthly periods.
            if(termisyearly)
                term*=12;

            // Converts the annual percent to a monthly fraction: 2 becomes 0.02 / 12, about
            // 0.0016667.
            interest_rate=interest_rate/100/12;
            // A zero rate would make the formula 0/0, so an interest-free loan is the amount
            // split evenly over the months.
            double result=interest_rate == 0 ? amount / term : amount * interest_rate / (1 - Math.pow((1 + interest_rate), -term));
            // The payment is rounded before the totals are derived, so total interest comes from
            // the shown monthly figure: 12 * 842.39 - 10000 = 108.68.
            result=round(result);
            double totalinterest=round(term * result - amount);
            // Yearly display only scales the already rounded monthly payment, 842.39 * 12 =
            // 10108.68; total interest was already taken from the monthly figure.
            if(paymentisyearly)
                result=round(result * 12);

            // edtLoanPayment has no text watcher attached here, so writing the result does not
            // call Calculate again.
            form.edtLoanPayment.setText(Double.toString(result));
            form.txtTotalInterest.setText(Double.toString(totalinterest));
            form.txtTotalRepayment.setText(Double.toString(round(amount + totalinterest)));
        }
        catch (Exception e){
            form.edtLoanPayment.setText("");
            form.txtTotalInterest.setText("");
            form.txtTotalRepayment.setText("");
        }
    }



    /**
     * The currency label is filled only when MainActivity has a selected account; otherwise it
     * keeps its layout text. Any failure is recorded to Crashlytics instead of stopping the
     * screen.
     */
    private void SetDefaultData() {
        try {
            if(MainActivity.SelectedAccount !=null)
                form.txtCurrency.setText(MainActivity.SelectedAccount.Currency);

            form.edtLoanAmount.setText("10000");
            form.edtLoanInterestRate.setText("2");
            form.edtLoanTerm.setText("12");

            SetLoanTermLabel();
            SetPaymentLabel();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void SetLanguages() {
        creditCalculatorBinding.includedLayout.lblLoanAmount.setText(AppLanguages.Read("lbl_loan_amount"));
        creditCalculatorBinding.includedLayout.lblInterestRate.setText(AppLanguages.Read("lbl_interest_rate"));
        creditCalculatorBinding.includedLayout.lblLoanTerm.setText(AppLanguages.Read("lbl_loan_term"));
        creditCalculatorBinding.includedLayout.lblPayment.setText(AppLanguages.Read("lbl_payment"));
        creditCalculatorBinding.includedLayout.lblTotalInterest.setText(AppLanguages.Read("lbl_total_interest"));
        creditCalculatorBinding.includedLayout.lblTotalRepayment.setText(AppLanguages.Read("lbl_total_repayment"));

    }

    /**
     * The title is set on the toolbar found by id. If loading the app bar drawable fails, the
     * failure is only recorded to Crashlytics and the background is never replaced.
     */
    private void SetToolbar() {
        Toolbar topToolBar = findViewById(R.id.toolbar);
        topToolBar.setTitle(AppLanguages.Read("lbl_credit_calculator"));
        setSupportActionBar(this.creditCalculatorBinding.toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try{
            Drawable drawable = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(drawable);
        } catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recalculates after each edit of amount, rate or term, since this activity is the watcher
        // for all three.
        Calculate();
    }
}
