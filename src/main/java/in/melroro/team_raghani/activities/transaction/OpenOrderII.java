/*
 * Shows a searchable list of suppliers from the supplier master table, lets the user tick some,
 * and forwards the ticked supplier codes plus the customer id to OpenOrderIII. onCreate reads
 * orderType, customerID and two optional extras: "bundle", the order rows already entered, and
 * "updated", adapter positions to tick again. It then fills arrayList with names and idHolder with
 * name-to-code pairs, and the adapter reads both. On leaving, bundled rows whose supplier is no
 * longer ticked are dropped before the bundle is sent on. The database helpers are opened in
 * onStart and closed in onDestroy.
 */
package in.melroro.team_raghani.activities.transaction;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.l4digital.fastscroll.FastScrollRecyclerView;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.adapter.transaction.OOAdapterII;
import in.melroro.team_raghani.databases.master.CustomerMasterDB;
import in.melroro.team_raghani.databases.master.SupplierMasterDB;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.AlertUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpenOrderII extends AppCompatActivity {
    OOAdapterII adapter;
    ArrayList<String> arrayList;

    ArrayList<String> arrayListID;

    HashMap<String, String> idHolder;

    FastScrollRecyclerView rv;
    SearchView searchView;
    CustomerMasterDB customerDB;
    SupplierMasterDB supplierDB;
    CustomerDB csDB;
    TextView customerName;
    String id;
    ProgressBar pb;
    String orderType;
    /**
     * True only when the launching intent carried a "bundle" extra; openActivity prunes state only
     * in that case.
     */
    boolean hasBundle = false;
    /**
     * Order rows received from OpenOrderIII, handed back to it after pruning.
     */
    ArrayList<OrderGS> state;
    HashMap<String, Integer> map;
    /**
     * Adapter positions received under the "updated" extra.
     */
    ArrayList<Integer> newArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_order_ii);

        arrayList = new ArrayList<>();

        customerDB = new CustomerMasterDB(this);
        supplierDB = new SupplierMasterDB(this);
        csDB = new CustomerDB(this);

        customerName = findViewById(R.id.textOOII);
        customerName.setSelected(true);
        orderType = getIntent().getStringExtra("orderType");

        /*get customer or c/s name from previous activity. Check order type before getting name from db. Retrieve the array if present*/
        String customer;
        id = getIntent().getStringExtra("customerID");

        // Ids for "DAILY ORDER" are looked up in the customer report table and all other ids in
        // the customer master; orderType must be present, or equals throws.
        if (orderType.equals("DAILY ORDER"))
            customer = csDB.getName(id.trim());
        else
            customer = customerDB.getName(id.trim());


        if (getIntent().hasExtra("bundle")) {
            state = getIntent().getParcelableArrayListExtra("bundle");
            hasBundle = true;
        }

        // A looked-up name of "Error" is shown as a blank so the header never shows that text.
        if (customer.equals("Error"))
            customerName.setText(" ");
        else
            customerName.setText(customer);

        pb = findViewById(R.id.progressOOII);
        pb.setVisibility(View.INVISIBLE);

        // setProgressTintList exists only from API 21, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            pb.setProgressTintList(ColorStateList.valueOf(Color.BLACK));

        Toolbar toolbar = findViewById(R.id.toolbarOOII);
        setSupportActionBar(toolbar);

        arrayListID = new ArrayList<>();

        idHolder = new HashMap<>();

        rv = findViewById(R.id.recyclerOOII);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // The adapter holds the same arrayList and idHolder objects that load() fills later, so
        // notifyDataSetChanged after loading is enough to show the rows.
        adapter = new OOAdapterII(arrayList, idHolder, this);

        rv.setAdapter(adapter);

        /*Get dropdown list from db*/
        map = supplierDB.getMap();

        /*If positions were passed back, add them one by one to the adapter. */
        if (getIntent().hasExtra("updated")) {
            newArray = getIntent().getIntegerArrayListExtra("updated");

            // Each stored position is marked with addPos; notifyDataSetChanged runs once per
            // element, null ones included.
            if (newArray.size() > 0) {
                for (int k = 0; k < newArray.size(); k++) {
                    // A row whose supplier is not in the Supplier Master has no position.
                    if (newArray.get(k) != null)
                        adapter.addPos(newArray.get(k));
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // The back arrow and the proceed button both go forward to OpenOrderIII with the current
        // selection rather than closing the screen.
        findViewById(R.id.backOOII).setOnClickListener(view -> selectSuppliers());
        findViewById(R.id.buttonOOII).setOnClickListener(view -> selectSuppliers());

        load();
    }

    /**
     * Builds the list handed to OpenOrderIII. Supplier codes come first and the customer id is
     * always the last element, because OpenOrderIII reads the last entry as the customer code.
     * With nothing ticked but suppliers present, an alert is shown and only the id is sent.
     */
    private void selectSuppliers() {
        if (adapter.getCodes() != null) {
            ArrayList<String> list = new ArrayList<>(adapter.getCodes());
            list.add(id);
            openActivity(list);
        } else if (supplierDB.getCount() > 0) {
            new AlertUtil().showCustomAlert(this,"Please select supplier(s)", Toast.LENGTH_SHORT);
            ArrayList<String> temp = new ArrayList<>();
            temp.add(id);
            openActivity(temp);
        } else {
            new AlertUtil().showCustomAlert(this," Please sync list from Supplier Master");
        }
    }

    private void openActivity(ArrayList<String> list) {
        Intent intent = new Intent(OpenOrderII.this, OpenOrderIII.class);
        // Supplier codes first, customer id last, as built by selectSuppliers.
        intent.putStringArrayListExtra("array", list);

        // Each bundled row's supplier name is mapped to a code; if list lacks that code, the row
        // is removed and i is decremented so the row that shifts into index i is checked too.
        // Example: state [A,B,C] with only C ticked: A is removed at i=0, B then sits at 0 and is
        // removed, C is kept.
        if (hasBundle) {
            for (int i = 0; i < state.size(); i++) {
                String spCode = supplierDB.getCode(state.get(i).getName());

                if (!list.contains(spCode)) {
                    state.remove(state.get(i));
                    i--;
                }
            }
        }
        intent.putExtra("orderType", orderType);
        intent.putParcelableArrayListExtra("bundle", state);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // finish keeps this screen off the back stack, so OpenOrderIII returns through its own
        // navigation.
        finish();
    }

    /*Load all the records in the recyclerview. If no record is found, show alert*/
    private void load() {
        if (supplierDB.getCount() > 0) {
            Cursor cursor = supplierDB.getNames();
            if (cursor.moveToFirst()) {
                do {
                    // Names are keyed in idHolder, so duplicate names keep only the last code
                    // while arrayList keeps every entry.
                    arrayList.add(cursor.getString(cursor.getColumnIndex("spName")));
                    idHolder.put(cursor.getString(cursor.getColumnIndex("spName")), cursor.getString(cursor.getColumnIndex("spCode")));
                } while (cursor.moveToNext());
                cursor.close();

                rv.scrollToPosition(0);
                adapter.notifyDataSetChanged();
            }
        } else
            new AlertUtil().showCustomAlert(this," Please sync list from Supplier Master");
    }

    //create search menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.oo_menu, menu);

        searchView = (SearchView) menu.findItem(R.id.search_oo).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The filter always starts from the full arrayList, so deleting characters brings
                // rows back; an empty query matches every name, and contains alone already covers
                // the startsWith test.
                s = s.toLowerCase();
                List<String> newList = new ArrayList<>();
                for (String str : arrayList)
                    if (str.trim().toLowerCase().startsWith(s) || str.trim().toLowerCase().contains(s))
                        newList.add(str);

                adapter.filter(newList);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        customerDB.openDB();
        supplierDB.openDB();
        csDB.openDB();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        customerDB.closeDB();
        supplierDB.closeDB();
        csDB.closeDB();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the buttons: it proceeds to OpenOrderIII with the current selection.
        selectSuppliers();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }
}
