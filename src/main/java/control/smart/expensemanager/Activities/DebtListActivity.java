/*
 * Shows all debts in a list and opens DebtListManagementActivity to add a new one. onCreate sets
 * the toolbar, finds the list, wires the add button, registers a local receiver and draws the
 * list. After that, the list is rebuilt only when a custom-event-name broadcast carries an action
 * containing RefreshDebtList. Changes made elsewhere therefore appear only when such a broadcast
 * is sent.
 */
package control.smart.expensemanager.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.DebtListAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.DBObjects.Debt;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.util.ArrayList;

public class DebtListActivity extends CustomAppConcatActivity {

    //region Controllers
    ListView lst_view_debt_list;
    //endregion

    //region BroadCaster
    @Override
    public void onDestroy() {
        // Matches the registration in onCreate so the receiver stops referring to this activity
        // once it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");

            if (action.contains("RefreshDebtList")) {
                RefreshDebtList();
            }

            Log.d("receiver", "DebtList Activity: " + action);
        }
    };

    /**
     * Builds a new adapter from the full Debt.GetDebtList result each time; on any failure the
     * error is recorded and the list keeps its previous adapter.
     */
    private void RefreshDebtList() {
        try {
            ArrayList<Debt> debtlist = Debt.GetDebtList();
            DebtListAdapter adapter = new DebtListAdapter(DebtListActivity.this, debtlist, 0);
            lst_view_debt_list.setAdapter(adapter);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion

    //region Activity Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debt_list);

        SetToolbar();
        FindViews();
        FloatingActionButton fab_add_debt = findViewById(R.id.fab_add_debt);
        fab_add_debt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands a new Debt to the next screen through the static CurrentDebt field before
                // starting it, replacing any debt left there from an earlier use.
                DebtListManagementActivity.CurrentDebt=new Debt();
                Intent intent = new Intent(DebtListActivity.this, DebtListManagementActivity.class);
                startActivity(intent);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));

        // FindViews has already filled lst_view_debt_list; calling this earlier would hit a null
        // field, which is caught and recorded, and the list would stay empty.
        RefreshDebtList();
    }

    private void FindViews() {
        lst_view_debt_list=findViewById(R.id.lst_view_debt_list);
    }

    private void SetToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(AppLanguages.Read("lbl_debt_list"));
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try{
            Drawable background=getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(background);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    //endregion
}
