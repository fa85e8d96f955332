/*
 * Lists the customer names returned for the user details held by the application object, and opens
 * a web report for the customer whose row is tapped. onCreate builds the request URL and calls
 * loadData. loadData fills the list from the CustomerDB table when the table's stored sync date
 * equals today, and otherwise starts a worker-thread download through getCustomerData. A download
 * replaces the table's rows and sync date, then hands the sorted names to the adapter on the UI
 * thread. The busy flag is shared by both threads: it blocks a second refresh and the back button
 * during a sync, and keeps the table open in onStop.
 */
package in.melroro.team_raghani.activities.report;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.JSONUser;
import in.melroro.team_raghani.adapter.report.CHAdapter;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Connectivity;
import in.melroro.team_raghani.utils.Data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerHistory extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView rv;
    SwipeRefreshLayout refresh;
    CHAdapter adapter;
    CustomerDB customerDB;
    /**
     * Backing list shared with CHAdapter; each change to it is followed by notifyDataSetChanged so
     * the rows on screen match it.
     */
    ArrayList<String> arrayList;
    List<String> filterList;
    TextView emptyText;
    /**
     * date is the sync date stored in CustomerDB and is read once in onCreate; currentDate is
     * today in the "dd-MM-yyyy" pattern. Because the two are compared as strings, insertDate must
     * store currentDate in this same pattern, and a stamp from an earlier day will not match.
     */
    String url, date, currentDate;
    /**
     * busy is true from the start of a load or download until the list is filled or a failure is
     * shown; the worker thread writes it and the UI thread reads it.
     */
    boolean busy,connected;
    LoginDB loginDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_history);
        arrayList = new ArrayList<>();
        filterList = new ArrayList<>();
        emptyText = findViewById(R.id.emptyCH);
        connected=Connectivity.isConnected(CustomerHistory.this);
        currentDate = new SimpleDateFormat("dd-MM-yyyy", new Locale("en", "in")).format(new Date());
        rv = findViewById(R.id.recyclerCH);
        rv.setLayoutManager(new LinearLayoutManager(this));
        refresh = findViewById(R.id.swipeCH);
        // The spinner scales in and comes to rest between 50 and 70 pixels from the top.
        refresh.setProgressViewOffset(true, 50, 70);
        refresh.setOnRefreshListener(this);
        customerDB = new CustomerDB(this);
        date=customerDB.getDate();
        loginDB = new LoginDB(this);
        // The click gives an adapter position. The name at that position in arrayList is turned
        // into a customer code by CustomerDB, and WebReport receives that code plus the report
        // name under "pn".
        adapter = new CHAdapter(this, arrayList, position -> {
            Intent ledger = new Intent(CustomerHistory.this, WebReport.class);
            ledger.putExtra("customerCode", customerDB.getCode(arrayList.get(position)));
            ledger.putExtra("pn","MobileCustomerHistory_P");
            startActivity(ledger);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        rv.setAdapter(adapter);
        findViewById(R.id.backCH).setOnClickListener(v ->onBackPressed());
        // This cast needs the application class to be JSONUser, or it throws ClassCastException.
        JSONUser customerUser = (JSONUser) getApplicationContext();
        // URL = base GET string + procedure name + user details + "&JSONData={}", which sends an
        // empty JSON object as the parameter payload.
        url = getResources().getString(R.string.baseGETURL) + "Mobile_CustomerList_P&" + customerUser.getUserDetails() + "&JSONData={}";
        loadData();
    }

    public void loadData(){
        // busy is set before a branch is chosen, so a swipe during the load is ignored. It is
        // cleared inside the row loop, in the offline branch, or by getCustomerData.
        busy=true;
        // Use the cached list when it was synced today
        if (customerDB.getCount() > 0 && (date.trim()).equals(currentDate.trim())) {
            // Names are appended in the cursor's order; the cached path does no sorting.
            Cursor cs=customerDB.getNames();
            if(cs.moveToFirst()){
                do {
                    arrayList.add(cs.getString(cs.getColumnIndex("csName")));
                }while(cs.moveToNext());
                busy=false;
                adapter.notifyDataSetChanged();
            }
            cs.close();
        } else {
            // Connectivity is checked again here rather than read from the connected field.
            if (Connectivity.isConnected(CustomerHistory.this)) {
                getCustomerData();
            } else {
                new AlertUtil().noInternetSnackBar(CustomerHistory.this);
                busy=false;
            }
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * While busy this does nothing, and the spinner the swipe started is stopped when the running
     * sync finishes.
     */
    private void refresh() {
        if (!busy) {
            if (Connectivity.isConnected(CustomerHistory.this)) {
                // The old names are removed and the empty list is shown before the download, so
                // stale rows do not stay mixed with new ones.
                arrayList.clear();
                adapter.notifyDataSetChanged();
                runOnUiThread(() -> refresh.setRefreshing(true));
                getCustomerData();
            } else {
                // busy is already false in this branch; assigning it again changes nothing.
                busy=false;
                new AlertUtil().noInternetSnackBar(CustomerHistory.this);
                if (refresh.isRefreshing()) {
                    refresh.setRefreshing(false);
                }
            }
        }
    }

    public void getCustomerData() {
        // Set again because refresh reaches here with busy false.
        busy = true;
        new Thread(() -> {
            // Names are gathered here and handed to the adapter's list on the UI thread
            ArrayList<String> names = new ArrayList<>();
            // Downloader blocks only this worker thread. The literal "failed" is read as a failed
            // request, and an empty reply is read as no customers.
            String result = new Data().Downloader(url.trim());
            if (!result.equals("failed")) {
                try {
                    if (result.length() == 0) {
                        // After 1000 ms the message is shown. The table and stored date are left
                        // as they were, and the list stays empty because names is empty.
                        runOnUiThread(() -> new Handler().postDelayed(() -> {
                            emptyText.setText(String.format("There are no customers registered on %s", currentDate));
                            emptyText.setVisibility(View.VISIBLE);
                            refresh.setRefreshing(false);
                        }, 1000));
                    } else {
                        // The old rows are removed, once the reply parses, before the insert so that
                        // the table matches the new download exactly. The sync date is written only
                        // after every row has been inserted.
                        JSONArray customers = new JSONArray(result);
                        customerDB.clearDatabase();
                        runOnUiThread(() -> emptyText.setVisibility(View.GONE));
                        for (int i = 0; i < customers.length(); i++) {
                            JSONObject customer = customers.optJSONObject(i);
                            // optString gives "" for a missing key, so a customer without, say,
                            // "TIN" is still inserted, with an empty value.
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
                            names.add(customer.optString("CS_NAME"));

                        }
                        customerDB.clearDate();
                        customerDB.insertDate(currentDate);
                        // Natural String order is case-sensitive: "Zen Mart" sorts before "alpha
                        // stores" because uppercase letters come first.
                        Collections.sort(names);
                    }
                    // Cleared for both an empty and a non-empty reply before the UI update is
                    // queued.
                    busy = false;
                    runOnUiThread(() -> {
                        arrayList.addAll(names);
                        adapter.notifyDataSetChanged();
                        refresh.setRefreshing(false);
                    });
                } catch (JSONException e) {
                    // A reply that is not a JSON array fails in the JSONArray constructor before
                    // clearDatabase runs, so the cached table is left unchanged.
                    e.printStackTrace();
                    busy = false;
                    runOnUiThread(() -> {
                        new AlertUtil().showCustomAlert(CustomerHistory.this, "Download failed. Please try again.");
                        refresh.setRefreshing(false);
                    });
                }
            } else {
                busy = false;
                runOnUiThread(() -> {
                    new AlertUtil().showCustomAlert(CustomerHistory.this, "Download failed. Please try again.");
                    refresh.setRefreshing(false);
                });
            }
        }).start();
    }
    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used when a report is opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both helpers are reopened on every start, to pair with the closes in onStop.
        customerDB.openDB();
        loginDB.openDB();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // A running download still writes the table, so it stays open until the next stop
        if (!busy) customerDB.closeDB();
        // The login database is closed on every stop, whether or not a sync is running.
        loginDB.closeDB();
    }


    @Override
    public void onBackPressed() {
        // While a sync runs, back only shows a notice, so the screen is not left in the middle of
        // writing the table.
        if(!busy){
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }else{
            new AlertUtil().showCustomAlert(CustomerHistory.this,"Sync in progress...please wait ");
        }
    }
}
