/*
 * Shows the customer names stored in CustomerMasterDB in a fast-scroll list with a toolbar search,
 * and opens OpenOrderIII for a tapped customer. load reads the names once in onCreate. If the
 * table is empty, it only alerts the user to sync from the customer master screen. The search
 * filters the full list into the adapter and keeps a copy in filterList, which is cleared when a
 * customer is opened. The database is opened in onStart and closed in onDestroy.
 */
package in.melroro.team_raghani.activities.transaction;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScrollStateChangeListener;
import com.l4digital.fastscroll.FastScroller;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.adapter.transaction.OOAdapter;
import in.melroro.team_raghani.databases.master.CustomerMasterDB;
import in.melroro.team_raghani.utils.AlertUtil;

import java.util.ArrayList;
import java.util.List;

public class OpenOrder extends AppCompatActivity {
    FastScrollRecyclerView rv;
    ProgressBar pb;
    /**
     * Full, unfiltered list of names. Search results go to the adapter through filter and never
     * replace this list.
     */
    ArrayList<String> arrayList;
    OOAdapter adapter;
    /**
     * While true, back presses are refused with an alert instead of leaving.
     */
    boolean busy;
    CustomerMasterDB customerDB;
    SearchView searchView;
    /**
     * Copy of the latest search result. It is cleared when a customer is opened.
     */
    List<String> filterList;
    /**
     * Set when the customer table has no rows at load time.
     */
    boolean noData = false;
    String url="https://erp.example/api/requestpost/gethttp?dbName=ERP&PN=Mobile_CustomerMaster_P&JSONUser={\"mb_code\":\"USER_CODE_PLACEHOLDER\",\"pwd\":\"PASSWORD_PLACEHOLDER\",\"id\":\"DEVICE_ID_PLACEHOLDER\"}&JSONData={}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_order);
        arrayList = new ArrayList<>();
        busy = false;
        customerDB = new CustomerMasterDB(OpenOrder.this);

        pb = findViewById(R.id.progressOO);
        pb.setVisibility(View.INVISIBLE);

        // setProgressTintList exists only from Lollipop on, so older devices keep the default
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pb.setProgressTintList(ColorStateList.valueOf(Color.BLACK));
        }


        Toolbar toolbar = findViewById(R.id.toolbarOO);
        setSupportActionBar(toolbar);


        filterList = new ArrayList<>();

        rv = findViewById(R.id.recyclerOO);
        rv.setLayoutManager(new LinearLayoutManager(OpenOrder.this));
        // The tapped name is mapped back to a customer code through CustomerMasterDB. The search
        // is then collapsed and its result dropped, so returning shows the view without a filter.
        adapter = new OOAdapter(arrayList, OpenOrder.this, customerName -> {

            Intent intent = new Intent(OpenOrder.this, OpenOrderIII.class);
            intent.putExtra("customerID", customerDB.getCode(customerName));
            intent.putExtra("orderType", "OPEN ORDER");

            startActivity(intent);
            searchView.setIconified(true);
            filterList.clear();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        rv.setAdapter(adapter);
        rv.setFastScrollStateChangeListener(new FastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart(FastScroller fastScroller) {

            }

            @Override
            public void onFastScrollStop(FastScroller fastScroller) {


            }
        });
        findViewById(R.id.backOO).setOnClickListener(view -> onBackPressed());


        load();

    }

    private void load() {

        // The read runs on the UI thread, and busy is true only while it runs.
        if (customerDB.getCount() > 0) {

            busy = true;

            Cursor cursor=customerDB.getDetails();

            if (cursor.moveToFirst()) {
                do {
                    arrayList.add(cursor.getString(cursor.getColumnIndex("CS_NAME")));

                } while (cursor.moveToNext());

                cursor.close();
                busy = false;
                // The list returns to the top before the adapter is told about the new names.
                rv.scrollToPosition(0);
                adapter.notifyDataSetChanged();

            }
        }
        else {
            noData = true;

                new AlertUtil().showCustomAlert(OpenOrder.this," Please sync list from Customer Master");

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.oo_menu, menu);
        MenuItem item = menu.findItem(R.id.search_oo);
        searchView = (SearchView) item.getActionView();


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Matching ignores case because both sides are lowered. Since contains already
                // covers startsWith, a name matches when the query appears anywhere in it; for
                // example, "ore" matches "Main Store". An empty query matches every name and
                // restores the full list.
                String Q = newText.toLowerCase();

                List<String> list = new ArrayList<>();

                for (String listName : arrayList) {
                    // Names are trimmed before matching but the query is not, so leading or
                    // trailing spaces in the query must appear inside the name.
                    if (listName.trim().toLowerCase().startsWith(Q) || listName.trim().toLowerCase().contains(Q)) {
                        list.add(listName);
                    }
                }

                adapter.filter(list);
                filterList.clear();
                filterList.addAll(list);

                // Returning false lets the SearchView also run its default handling of the change.
                return false;


            }
        });
        // Returning true makes the inflated menu, with its search item, visible.
        return true;
    }




    @Override
    public void onStart() {
        super.onStart();
        customerDB.openDB();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        customerDB.closeDB();
    }

    @Override
    public void onBackPressed() {

        // busy is raised only during the read in load, so this alert shows only if back is pressed
        // during that read.
        if (busy) {
            new AlertUtil().showCustomAlert(OpenOrder.this, "Sync in progress...please wait ");
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        }

    }

}
