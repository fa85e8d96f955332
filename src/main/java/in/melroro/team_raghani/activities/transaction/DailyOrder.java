/*
 * Lists customer names for daily orders and opens OpenOrderIII for a tapped customer. Names come
 * from CustomerDB when it has rows. Otherwise, and on swipe-to-refresh, a worker thread downloads
 * the customer list, replaces the stored customers, shows the sorted names and then chains
 * downloadhistory, which replaces the stored daily orders. The busy flag is shared between the UI
 * and worker threads: it stops a refresh from starting during a download and stops onStop from
 * closing the database under one. The history flag gates taps until a daily-history download has
 * been stored.
 */
package in.melroro.team_raghani.activities.transaction;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.JSONUser;
import in.melroro.team_raghani.adapter.transaction.DOAdapter;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Connectivity;
import in.melroro.team_raghani.utils.Data;
import in.melroro.team_raghani.utils.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyOrder extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView rv;
    SwipeRefreshLayout refresh;
    TextView emptyText;

    /**
     * Backing list of the adapter. It is changed only on the UI thread, and each change is
     * followed by notifyDataSetChanged.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    DOAdapter adapter;
    LoginDB loginDB;
    CustomerDB customerDB;

    ImageButton button;
    JSONUser jsonUser;
    /**
     * busy blocks overlapping refreshes; history turns true only after a daily-history response
     * has been stored.
     */
    boolean busy,history;
    String date;
    String url,historyUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_order);

        refresh = findViewById(R.id.swipeDO);
        refresh.setOnRefreshListener(this);
        button = findViewById(R.id.backDO);

        customerDB = new CustomerDB(this);
        loginDB=new LoginDB(this);
        // Today's date in day-month-year form, used only in the empty-list message.
        date = new SimpleDateFormat("dd-MM-yyyy", new Locale("en", "in")).format(new Date());


        rv = findViewById(R.id.recyclerDO);
        rv.setLayoutManager(new LinearLayoutManager(DailyOrder.this));
        // A tap hands back the customer name. The code sent to OpenOrderIII is looked up from that
        // name in CustomerDB.
        adapter = new DOAdapter(DailyOrder.this, arrayList, cusname -> {
            if(history) {
                Intent intent = new Intent(DailyOrder.this, OpenOrderIII.class);

                intent.putExtra("customerID", customerDB.getCode(cusname));
                intent.putExtra("orderType", "DAILY ORDER");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            else {
                new AlertUtil().showCustomAlert(DailyOrder.this,"Daily History not available, Swipe Again");
            }
        });
        rv.setAdapter(adapter);

        emptyText = findViewById(R.id.emptyDO);



        button.setOnClickListener(view -> onBackPressed());

        jsonUser = ((JSONUser) DailyOrder.this.getApplicationContext());
        // Customer-list address built from the base GET address, the application's user details
        // and empty JSONData.
        url = this.getResources().getString(R.string.baseGETURL)+ "Mobile_CustomerList_P&" +jsonUser.getUserDetails() + "&JSONData={}";

        loadData();
        // Set after loadData so the new download starts from false; the worker thread sets it to
        // true later. A customer download started by loadData chains its own history download.
        history = false;
        if(Connectivity.isConnected(DailyOrder.this) && !busy) {
            downloadhistory();
        }
    }

    /**
     * Fills the list from stored customers when any exist, and otherwise starts a download if
     * online. busy is raised on entry. It is cleared here once stored names were read, or when
     * offline. On the download path it stays raised until the worker thread clears it.
     */
    public void loadData() {
        busy=true;
        if (customerDB.getCount() > 0) {

           Cursor cursor= customerDB.getNames();

            // Cleared before refilling so that reloading does not duplicate names.
            arrayList.clear();

            if (cursor.moveToFirst()) {
                do {
                    arrayList.add(cursor.getString(cursor.getColumnIndex("csName")));
                } while (cursor.moveToNext());

                adapter.notifyDataSetChanged();
                busy=false;

            }
            cursor.close();

        } else {

            if (Connectivity.isConnected(DailyOrder.this)) {
                // This already runs on the UI thread, so runOnUiThread shows the alert at once.
                runOnUiThread(() -> new AlertUtil().showCustomAlert(DailyOrder.this, "Starting sync"));
                getCustomerData();
            } else {
                new AlertUtil().noInternetSnackBar(this);
                busy = false;
                if (refresh.isRefreshing())
                    refresh.setRefreshing(false);
            }
        }
    }

    public void getCustomerData() {

        busy = true;





        // The blocking download and the database writes run off the UI thread. Only view changes
        // are posted back.
        new Thread(() -> {
            // Names are gathered here and handed to the adapter's list on the UI thread
            ArrayList<String> names = new ArrayList<>();

          String result = new Data().Downloader(url.trim());
            new L().info("customer List:" + url);
            // Downloader reports failure with the literal "failed".
            if (!result.equals("failed")) {
                try {
                    // An empty body means no customers. The message appears after one second, the
                    // stored customers are left as they were, and names stays empty.
                    if(result.length()==0) {
                        runOnUiThread(() -> new Handler().postDelayed(() -> {
                            emptyText.setText(String.format("There are no customers registered on %s", date));
                            emptyText.setVisibility(View.VISIBLE);
                            refresh.setRefreshing(false);
                        }, 1000));
                    }
                    else {
                        runOnUiThread(() -> emptyText.setVisibility(View.GONE));
                        JSONArray array = new JSONArray(result);
                        // Stored customers are cleared only after the body parses as an array, so
                        // a malformed body keeps the old rows.
                        customerDB.clearDatabase();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);

                            // Fields are read with optString, so a missing key is stored as an
                            // empty string.
                            customerDB.insert(object.optString("CustomerProgID"),
                                    object.optString("CS_CODE"),
                                    object.optString("CS_NAME"),
                                    object.optString("CS_Address"),
                                    object.optString("CS_City"),
                                    object.optString("CS_Pin"),
                                    object.optString("Landline"),
                                    object.optString("PropName1"),
                                    object.optString("PropMob1"),
                                    object.optString("PropName2"),
                                    object.optString("PropMob2"),
                                    object.optString("TIN")
                            );
                            names.add(object.optString("CS_NAME"));

                        }
                        // Sorted in natural String order, which is case-sensitive. The database
                        // rows keep the server's order.
                        Collections.sort(names);
                    }
                    // busy drops here only briefly; the chained downloadhistory below raises it
                    // again.
                    busy=false;
                    runOnUiThread(() -> {
                        // Names are appended, not replaced. onRefresh empties the list before
                        // starting a download.
                        arrayList.addAll(names);
                        adapter.notifyDataSetChanged();
                        refresh.setRefreshing(false);
                    });
                } catch (JSONException e) {

                    e.printStackTrace();
                    busy = false;
                    runOnUiThread(() -> {
                        new AlertUtil().showCustomAlert(DailyOrder.this, "Download failed. Please try again.");
                        refresh.setRefreshing(false);
                    });

                }

            } else {
                busy = false;
                runOnUiThread(() -> {
                    new AlertUtil().showCustomAlert(DailyOrder.this, "Download failed. Please try again.");
                    refresh.setRefreshing(false);
                });
            }

           // Runs after success and after both failure paths, so a failed customer download still
           // refreshes daily history.
           downloadhistory();

        })
                .start();
    }


    /**
     * Downloads the daily-order history on a new thread and replaces the stored daily rows with
     * it.
     */
    private void downloadhistory() {
        // busy also covers this download, so a refresh or onStop waits for it
        busy = true;
        new Thread(() -> {
            // Uses a second report name with the same user details and empty JSONData.
            historyUrl = this.getResources().getString(R.string.baseGETURL)+ "Mobile_CustomerList_P2" +"&" +jsonUser.getUserDetails() + "&JSONData={}";
            String result = new Data().Downloader(historyUrl.trim());
            new L().info("history:\t"+history);
            if (!result.equals("failed")) {
                try {
                    // Set once every row is stored, so a body that fails to parse does not count
                    // as history available.
                    JSONArray array = new JSONArray(result);
                    // Old daily rows are cleared only after the body parses. A parse failure keeps
                    // them and leaves history unchanged.
                    customerDB.clearDailyOrders();
                    for (int i = 0; i < array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        customerDB.insertDaily(
                                object.optString("CustomerProgID"),
                                object.optString("SP_CODE"),
                                object.optString("RQty"),
                                object.getString("Qty")
                        );
                    }
                    history=true;

                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // Cleared after success, after a parse error and after a failed download alike.
            busy = false;

        }).start();

    }


    @Override
    public void onRefresh() {
        // Ignored while any download is running.
        if(!busy) {
            if (Connectivity.isConnected(DailyOrder.this)) {
                arrayList.clear();
                adapter.notifyDataSetChanged();

                // Stored customers are cleared before the download. If it then fails, the next
                // loadData finds none and downloads again.
                customerDB.clearDatabase();

                runOnUiThread(() -> refresh.setRefreshing(true));

                getCustomerData();
            } else {
                new AlertUtil().noInternetSnackBar(DailyOrder.this);
                if (refresh.isRefreshing())
                    refresh.setRefreshing(false);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        customerDB.openDB();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The database is closed on stop and reopened on start, pairing with onStart; a running
        // download still writes it, so it stays open until the next stop.
        if (!busy) customerDB.closeDB();
    }
}
