/*
 * Lists customer names for the user details held by the application object, lets the user narrow
 * them with a search box, and opens the PVR report in WebReport for the tapped name. loadData
 * fills arrayList from the CustomerDB table when its stored sync date is today, and otherwise
 * calls getCustomerData. getCustomerData downloads on a new thread, rewrites the table and date,
 * and posts the sorted names to the adapter. The search listener builds the matching subset,
 * passes it to the adapter's filter and keeps a copy in filterList, and the click listener uses
 * that copy to map positions to names. The busy flag stops overlapping syncs and holds the back
 * button; the databases open on each start and close in onDestroy.
 */
package in.melroro.team_raghani.activities.report;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.JSONUser;
import in.melroro.team_raghani.adapter.report.CustomerPVRAdapter;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Connectivity;
import in.melroro.team_raghani.utils.Data;
import in.melroro.team_raghani.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerPVR extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView rv;
    SwipeRefreshLayout refresh;
    CustomerPVRAdapter adapter;
    CustomerDB customerDB;
    /**
     * Full name list; per the search comment below, adapter.filter also rewrites it, so it and the
     * adapter share one list.
     */
    ArrayList<String> arrayList;
    /**
     * The names matching the last search; when empty, positions index arrayList directly.
     */
    List<String> filterList;
    TextView emptyText;
    /**
     * date is the stored sync stamp read once in onCreate; currentDate is today as "dd-MM-yyyy".
     * The cache is used only when the two strings are equal.
     */
    String url, date, currentDate;
    boolean busy,connected;
    LoginDB loginDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_pvr);
        arrayList = new ArrayList<>();
        filterList = new ArrayList<>();
        // Starts false; loadData sets it to true right away.
        busy = false;
        currentDate = new SimpleDateFormat("dd-MM-yyyy", new Locale("en", "in")).format(new Date());
        connected=Connectivity.isConnected(CustomerPVR.this);
        emptyText=findViewById(R.id.emptyCPVR);
        rv = findViewById(R.id.recyclerCustomerPVR);
        rv.setLayoutManager(new LinearLayoutManager(this));
        refresh = findViewById(R.id.swipeCustomerPVR);
        // The spinner scales while appearing and rests between 50 and 70 pixels from the top.
        refresh.setProgressViewOffset(true, 50, 70);
        refresh.setOnRefreshListener(this);
        customerDB = new CustomerDB(CustomerPVR.this);
        date=customerDB.getDate();
        // Logs the stored and current dates that decide between cache and download.
        new L().info("date from prefrences:\t"+date+"current date:\t"+currentDate);
        loginDB = new LoginDB(CustomerPVR.this);
        adapter = new CustomerPVRAdapter(this, arrayList, position -> {
            Intent ledger = new Intent(CustomerPVR.this, WebReport.class);
            // After a search the rows shown are filterList, and position counts in it.
            ledger.putExtra("customerCode", customerDB.getCode(filterList.isEmpty() ? arrayList.get(position) : filterList.get(position)));
            // "pn" tells WebReport which report to open for this customer code.
            ledger.putExtra("pn","RptMobilePVR_P");
            startActivity(ledger);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        rv.setAdapter(adapter);
        findViewById(R.id.backCPVR).setOnClickListener(v -> onBackPressed());
        JSONUser customerUser = (JSONUser) getApplicationContext();
        // Request = base GET URL + list procedure + user details + "&JSONData={}", an empty JSON
        // object payload.
        url = getResources().getString(R.string.baseGETURL) + "Mobile_CustomerList_P&" + customerUser.getUserDetails() + "&JSONData={}";
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opened on every start but closed only in onDestroy, so the databases stay open across
        // stop and restart.
        customerDB.openDB();
        loginDB.openDB();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        customerDB.closeDB();
        loginDB.closeDB();
    }


    /**
     * Reads the bundled "customerList.json" asset into a string and returns the same "failed"
     * marker that getCustomerData checks for a failed download. The buffer is sized by available()
     * and filled with a single read, and the bytes are decoded as UTF-8.
     */
    private String getAssetData() {
        String response;
        try {
            InputStream is = getAssets().open("customerList.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            response = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            response = "failed";
        }
        return response;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customer_pvr, menu);
        // The search box is the action view of the menu item; setIconified(true) starts it
        // collapsed to its icon.
        SearchView searchView = (SearchView) menu.findItem(R.id.search_customer_pvr).getActionView();
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle the submit; filtering happens as the
                // text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Matching ignores case: the query is lowercased here and each trimmed name below.
                // For example, "STO" becomes "sto" and matches "Alpha Stores". An empty query is
                // contained in every name, so every name is kept.
                newText = newText.toLowerCase();
                List<String> cs = new ArrayList<>();
                for (String name : arrayList) {
                    if (name.trim().toLowerCase().startsWith(newText) || name.trim().toLowerCase().contains(newText)) {
                        cs.add(name);
                    }
                }
                // The adapter and filterList are updated once, after the loop: the adapter's
                // first filter call changes arrayList, which the loop iterates.
                adapter.filter(cs);
                filterList.clear();
                filterList.addAll(cs);
                return false;
            }
        });
        // Returning true shows the inflated menu.
        return true;
    }


    @Override
    public void finish() {
        super.finish();
        // Closing slides the opposite way to the forward transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void loadData(){
        // Set first so refresh ignores swipes made during this load.
        busy=true;
        // Use the cached list when it was synced today
        if (customerDB.getCount() > 0 && date.equals(currentDate)) {
            new L().info("from DB");
            // Cached names are shown in cursor order; only downloaded names are sorted.
            Cursor cs=customerDB.getNames();
            if(cs.moveToFirst()){
                do {
                    arrayList.add(cs.getString(cs.getColumnIndex("csName")));
                }while(cs.moveToNext());
                adapter.notifyDataSetChanged();
                busy=false;
            }
            cs.close();
        } else {
            // For a stale or empty cache, connectivity is checked now; offline, a snackbar is
            // shown and the list stays empty.
            if (Connectivity.isConnected(CustomerPVR.this)) {
                getCustomerData();
            } else {
                new AlertUtil().noInternetSnackBar(CustomerPVR.this);
                busy=false;
            }
        }
        // Clears a spinner still showing once this synchronous pass returns; a download started
        // above stops its own spinner when it ends.
        if(refresh.isRefreshing()){
            refresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // A swipe during a sync is ignored, and the running sync stops the spinner when it ends.
        if (!busy) {
            if (Connectivity.isConnected(CustomerPVR.this)) {
                // Old names are removed before the download so the new ones are not appended after
                // them.
                arrayList.clear();
                adapter.notifyDataSetChanged();
                // Already on the UI thread via onRefresh, so this runs at once.
                runOnUiThread(() -> refresh.setRefreshing(true));
                getCustomerData();
            } else {
                new AlertUtil().noInternetSnackBar(CustomerPVR.this);
                if (refresh.isRefreshing()) {
                    refresh.setRefreshing(false);
                }
            }
        }
    }

    public void getCustomerData() {
        // Set again because refresh calls this with busy false.
        busy = true;
        new Thread(() -> {
            // Names are gathered here and handed to the adapter on the UI thread
            ArrayList<String> names = new ArrayList<>();
            // Runs on the worker thread. "failed" marks a failed request, and an empty string
            // means no customers.
            String result = new Data().Downloader(url.trim());
            new L().info("customer List:"+url);
            if (!result.equals("failed")) {
                try {
                    if (result.length() == 0) {
                        // The message appears after 1000 ms. The table and date are kept, and the
                        // list stays empty because names is empty.
                        runOnUiThread(() -> new Handler().postDelayed(() -> {
                            emptyText.setText(String.format("There are no customers registered on %s", currentDate));
                            emptyText.setVisibility(View.VISIBLE);
                            refresh.setRefreshing(false);
                        }, 1000));
                    } else {
                        // The table is cleared, once the reply parses, before inserting, and the
                        // date is stamped last, so a sync that stops partway is downloaded again on
                        // the next open.
                        JSONArray customers = new JSONArray(result);
                        customerDB.clearDatabase();
                        runOnUiThread(() -> emptyText.setVisibility(View.GONE));
                        // Logs how many customers the reply holds.
                        new L().info(String.valueOf(customers.length()));
                        for (int i = 0; i < customers.length(); i++) {
                            JSONObject customer = customers.optJSONObject(i);
                            // optString returns "" for absent keys, so incomplete records are
                            // still stored.
                            customerDB.insert(customer.optString("CustomerProgID"),
                                    customer.optString("CS_CODE"),
                                    customer.optString("CS_NAME"),
                                    customer.optString("CS_Address"),
                                    customer.optString("CS_City"),
                                    customer.optString("CS_Pin"),
                                    customer.optString("Landline"),
                                    customer.optString("PropName1"),
                                    customer.optString("PropMob1"),
                                    customer.optString("PropName2"),
                                    customer.optString("PropMob2"),
                                    customer.optString("TIN"));
                            // Names follow the reply's order and are sorted after the loop.
                            names.add(customer.optString("CS_NAME"));

                        }
                        customerDB.clearDate();
                        customerDB.insertDate(currentDate);
                        // Case-sensitive sort: "Zen Mart" precedes "alpha stores".
                        Collections.sort(names);
                    }
                    // Cleared before the UI update is posted, for empty and non-empty replies
                    // alike.
                    busy = false;
                    runOnUiThread(() -> {
                        // The synced names replace whatever a search left on screen.
                        arrayList.addAll(names);
                        filterList.clear();
                        // Clearing filterList first makes later taps index arrayList, which now
                        // holds the full synced list.
                        adapter.filter(arrayList);
                        refresh.setRefreshing(false);
                    });
                } catch (JSONException e) {
                    // Only the JSONArray constructor throws here, before clearDatabase, so a
                    // malformed reply keeps the cached table.
                    e.printStackTrace();
                    busy = false;
                    runOnUiThread(() -> {
                        new AlertUtil().showCustomAlert(CustomerPVR.this, "Download failed. Please try again.");
                        refresh.setRefreshing(false);
                    });
                }
            } else {
                // A "failed" download leaves arrayList as refresh emptied it.
                busy = false;
                runOnUiThread(() -> {
                    new AlertUtil().showCustomAlert(CustomerPVR.this, "Download failed. Please try again.");
                    refresh.setRefreshing(false);
                });
            }
        }).start();
    }
    @Override
    public void onBackPressed() {
        // During a sync, back only shows a wait message.
        if(!busy){
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }else{
            new AlertUtil().showCustomAlert(CustomerPVR.this,"Sync in progress...please wait ");
        }
    }
}
