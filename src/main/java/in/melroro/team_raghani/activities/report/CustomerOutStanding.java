/*
 * Lists customer names for the user details held by the application object; tapping a name opens
 * the customer outstanding report in WebReport. onCreate builds the download URL and calls
 * loadData. loadData reads names from the CustomerDB table when the stored sync date matches
 * today, and otherwise calls getCustomerData. getCustomerData fetches and parses the list on a new
 * thread, rewrites the table and date, and posts the sorted names to the adapter on the UI thread.
 * A busy flag shared by both threads stops overlapping syncs, holds the back button, and keeps the
 * table open in onStop while a download is still writing.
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
import in.melroro.team_raghani.adapter.report.COAdapter;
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

public class CustomerOutStanding extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView rv;
    TextView emptyText;
    SwipeRefreshLayout refresh;
    COAdapter adapter;
    CustomerDB customerDB;
    /**
     * The list COAdapter draws from; every add or clear here is followed by notifyDataSetChanged.
     */
    ArrayList<String> arrayList;
    List<String> filterList;
    /**
     * currentDate is today as "dd-MM-yyyy". date is the stamp CustomerDB holds from the last full
     * sync, read once in onCreate, so a sync done later in this screen does not update it.
     */
    String url, currentDate,date;
    /**
     * busy marks a load or sync in progress; it is set on the UI thread and cleared on either
     * thread.
     */
    boolean busy,connected;
    LoginDB loginDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_out_standing);
        arrayList = new ArrayList<>();
        filterList = new ArrayList<>();
        emptyText = findViewById(R.id.emptyCO);
        currentDate = new SimpleDateFormat("dd-MM-yyyy", new Locale("en", "in")).format(new Date());
        connected=Connectivity.isConnected(CustomerOutStanding.this);
        customerDB=new CustomerDB(this);
        // CustomerDB is built before the adapter and listener that call getCode, and date is read
        // here, before onStart opens the database.
        date =customerDB.getDate();
        loginDB = new LoginDB(CustomerOutStanding.this);
        rv = findViewById(R.id.recyclerCO);
        rv.setLayoutManager(new LinearLayoutManager(this));
        refresh = findViewById(R.id.swipeCO);
        // The spinner scales as it appears and rests between 50 and 70 pixels down.
        refresh.setProgressViewOffset(true, 50, 70);
        refresh.setOnRefreshListener(this);
        // A tap gives the adapter position. arrayList supplies the name at that position and
        // CustomerDB maps the name to its code. WebReport then gets "customerCode" and the report
        // name "MobileCustomerOutstanding_P" in "pn".
        adapter = new COAdapter(this, arrayList, position -> {
            Intent customerOutStanding = new Intent(CustomerOutStanding.this, WebReport.class);
            customerOutStanding.putExtra("customerCode", customerDB.getCode(arrayList.get(position)));
            customerOutStanding.putExtra("pn","MobileCustomerOutstanding_P");
            startActivity(customerOutStanding);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        rv.setAdapter(adapter);
        findViewById(R.id.backCO).setOnClickListener(v -> onBackPressed());
        // Fails with ClassCastException unless the application class is JSONUser.
        JSONUser customerUser = (JSONUser) getApplicationContext();
        // Request = base GET URL + list procedure + user details + an empty JSON object as
        // "JSONData".
        url = getResources().getString(R.string.baseGETURL) + "Mobile_CustomerList_P&" + customerUser.getUserDetails() + "&JSONData={}";
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start reopens both databases, to match the closes in onStop.
        customerDB.openDB();
        loginDB.openDB();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A running download still writes the table, so it stays open until the next stop
        if (!busy) customerDB.closeDB();
        // The login database is closed at each stop regardless of busy.
        loginDB.closeDB();
    }

    @Override
    public void finish() {
        super.finish();
        // Closing slides the opposite way to the forward transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void loadData() {
        // Marked busy first so a pull-to-refresh that fires during this load is ignored by
        // refresh.
        busy = true;
        // Use the cached list when it was synced today
        if (customerDB.getCount() > 0 && date.equals(currentDate)) {
            // getNames returns rows with a "csName" column. The cached names are shown in cursor
            // order, while downloaded names are sorted first.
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
            // On a stale or empty cache the device is checked again, and with no connection only a
            // snackbar is shown and the list stays empty.
            if (Connectivity.isConnected(CustomerOutStanding.this)) {
                getCustomerData();
            } else {
                new AlertUtil().noInternetSnackBar(CustomerOutStanding.this);
                busy=false;
            }
        }
        // Stops a spinner that is still showing once this synchronous pass returns; a download
        // started above stops its own spinner when it ends.
        if(refresh.isRefreshing()){
            refresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // A swipe during a sync is ignored, and the spinner it started is stopped when that sync
        // ends.
        if (!busy) {
            if (Connectivity.isConnected(CustomerOutStanding.this)) {
                // The list is emptied before the download so the new names are not appended after
                // the old ones.
                arrayList.clear();
                adapter.notifyDataSetChanged();
                // Called on the UI thread from onRefresh, so this runs at once and keeps the
                // spinner on for the download.
                runOnUiThread(() -> refresh.setRefreshing(true));
                getCustomerData();
            } else {
                // busy is false on this path, so nothing needs resetting.
                new AlertUtil().noInternetSnackBar(CustomerOutStanding.this);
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
            // The download runs on this worker thread. "failed" is the failure value checked next,
            // and an empty string means the server sent no customers.
            String result = new Data().Downloader(url.trim());
            if (!result.equals("failed")) {
                try {
                    if (result.length() == 0) {
                        // The empty-state text appears 1000 ms later. The table and date are not
                        // changed, so the old cache remains, and the list stays empty.
                        runOnUiThread(() -> new Handler().postDelayed(() -> {
                            emptyText.setText(String.format("There are no customers registered on %s", currentDate));
                            emptyText.setVisibility(View.VISIBLE);
                            refresh.setRefreshing(false);
                        }, 1000));
                    } else {
                        // Clearing happens first, once the reply parses, and the date is stamped
                        // only after every row has been inserted, so an interrupted sync leaves the
                        // date stale and forces another download next time.
                        JSONArray customers = new JSONArray(result);
                        customerDB.clearDatabase();
                        runOnUiThread(() -> emptyText.setVisibility(View.GONE));
                        for (int i = 0; i < customers.length(); i++) {
                            JSONObject customer = customers.optJSONObject(i);
                            // Each optString gives "" when a key is absent, so rows with missing
                            // fields are stored with empty values instead of stopping the loop.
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
                            // Names follow the reply's order here and are sorted after the loop.
                            names.add(customer.optString("CS_NAME"));

                        }
                        customerDB.clearDate();
                        customerDB.insertDate(currentDate);
                        // Case-sensitive natural order: "Zen Mart" comes before "alpha stores".
                        Collections.sort(names);
                    }
                    // Cleared before the UI update is posted, for both empty and non-empty
                    // replies.
                    busy = false;
                    runOnUiThread(() -> {
                        arrayList.addAll(names);
                        adapter.notifyDataSetChanged();
                        refresh.setRefreshing(false);
                    });
                } catch (JSONException e) {
                    // Only the JSONArray constructor can raise this here, and it runs before
                    // clearDatabase, so a malformed reply leaves the cached table intact.
                    e.printStackTrace();
                    busy = false;
                    runOnUiThread(() -> {
                        new AlertUtil().showCustomAlert(CustomerOutStanding.this, "Download failed. Please try again.");
                        refresh.setRefreshing(false);
                    });
                }
            } else {
                // The download reported "failed"; the list stays as refresh left it.
                busy = false;
                runOnUiThread(() -> {
                    new AlertUtil().showCustomAlert(CustomerOutStanding.this, "Download failed. Please try again.");
                    refresh.setRefreshing(false);
                });
            }
        }).start();
    }
    @Override
    public void onBackPressed() {
        // While a sync runs, back only shows a wait message.
        if(!busy){
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }else{
            new AlertUtil().showCustomAlert(CustomerOutStanding.this,"Sync in progress...please wait ");
        }
    }
}
