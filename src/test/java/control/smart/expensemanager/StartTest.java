/*
 * Registers a fresh install through the shared test base and checks what it seeds: one account,
 * non-empty category, template and budget tables, and the default account name in the navigation
 * drawer header.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.ExpenseAccount;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallRegistersTheDefaultAccountAndOpensMain() throws Exception {
        MainActivity main = register();

        assertEquals(1, ExpenseAccount.LoadAccounts().size());
        assertTrue(count("category_info") > 0);
        assertTrue(count("templates") > 0);
        assertTrue(count("budgets") > 0);
        NavigationView nav = main.findViewById(R.id.nav_view);
        TextView name = nav.getHeaderView(0).findViewById(R.id.lbl_username);
        // The expected name is looked up through AppLanguages at run time, so the check holds
        // whatever language the app starts in.
        assertEquals(AppLanguages.Read("lbl_dflt_acc_name"), name.getText().toString());
    }

    static int count(String table) {
        // Runs a count(1) query and parses the single cell at [0][0]. The table name is spliced
        // into the SQL text as given.
        return Integer.parseInt(DataBaseFunctions.gettable("select count(1) from " + table)[0][0]);
    }
}
