/*
 * Shows customer names from a local table in a searchable, fast-scrolling list and refreshes that
 * table from a server. onCreate builds the views and the request URL, then load either reads the
 * table or, when it is empty and the device is online, calls download. download's callback passes
 * the parsed JSON array to processData, which clears the table and inserts rows on a worker thread
 * while posting progress to the UI thread. The busy field and a busy marker stored through
 * CustomerMasterDB mark a running sync; while busy is true, taps, searches, swipe refreshes and
 * closing the table in onDestroy are held back.
 */
package in.melroro.team_raghani.activities.master;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScrollStateChangeListener;
import com.l4digital.fastscroll.FastScroller;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.JSONUser;
import in.melroro.team_raghani.adapter.master.CustomerAdapter;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.master.CustomerMasterDB;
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

public class CustomerMaster extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Toolbar height in pixels from its layout params, used to place the refresh spinner below the
     * toolbar.
     */
    int height;
    FastScrollRecyclerView recyclerView;
    SwipeRefreshLayout refresh;

    /**
     * Full list of names, filled by load or by the sync worker thread; searches read it to build
     * filtered copies.
     */
    ArrayList<String> arrayList;
    CustomerAdapter adapter;

    /**
     * Results of the last search, emptied before a swipe-triggered sync.
     */
    List<String> filterList;
    CustomerMasterDB customerDB;
    SearchView searchView;
    /**
     * Today's date as day, month and four-digit year joined by hyphens; it is stored as the last
     * sync date after a sync that returned rows.
     */
    String date;
    String url;

    ProgressBar pb;

    Thread process;
    JSONUser jsonUser;
    LoginDB loginDB;
    /**
     * connected is read once in onCreate and used only by load; busy is true from the start of a
     * load or sync until its completion code clears it.
     */
    boolean connected,busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_master);

        arrayList = new ArrayList<>();
        connected = Connectivity.isConnected(this);

        busy = false;

        //Toolbar settings
        Toolbar toolbar = findViewById(R.id.toolbarCustomerMaster);
        setSupportActionBar(toolbar);
        height = toolbar.getLayoutParams().height;

        //Date
        date = new SimpleDateFormat("dd-MM-yyyy",new Locale("en", "in")).format(new Date());

        //Database
        customerDB = new CustomerMasterDB(this);
        loginDB = new LoginDB(this);

        //Progress bar
        pb = findViewById(R.id.progress1);
        pb.setVisibility(View.INVISIBLE);

        // setProgressTintList is only available from Lollipop on, so older devices keep the
        // default bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            pb.setProgressTintList(ColorStateList.valueOf(Color.BLACK));

        //Applications
        jsonUser = (JSONUser) getApplicationContext();
        filterList = new ArrayList<>();

        //Recycler view
        recyclerView = findViewById(R.id.recyclerCustomerMaster);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter passes the tapped string to this callback; customerDB.getCode turns it into
        // the id sent to the detail screen.
        adapter = new CustomerAdapter(this,arrayList,s -> {
            if(!busy)
                openActivity(customerDB.getCode(s));
            else
                new AlertUtil().showCustomAlert(this,"Please wait till the sync is complete");
        });
        recyclerView.setAdapter(adapter);

        //refresh
        refresh = findViewById(R.id.swipeCustomerMaster);
        // Starts the spinner 2 px and ends it 18 px below the toolbar, so a 112 px toolbar gives
        // 114 and 130.
        refresh.setProgressViewOffset(false, height + 2, height + 18);
        refresh.setColorSchemeResources(R.color.black);
        refresh.setOnRefreshListener(this);

        // Swipe refresh is turned off while the fast scroller is dragged, so a downward drag on
        // the scroller does not start a sync.
        recyclerView.setFastScrollStateChangeListener(new FastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart(FastScroller fastScroller) {
                refresh.setEnabled(false);
            }

            @Override
            public void onFastScrollStop(FastScroller fastScroller) {
                refresh.setEnabled(true);
            }
        });

        findViewById(R.id.backCM).setOnClickListener(view -> onBackPressed());

        //URL
        url = getResources().getString(R.string.baseGETURL)+"Mobile_CustomerMaster_P&" + jsonUser.getUserDetails() + "&JSONData={\"LastUpdatedDt\":\"" + customerDB.getLastUpdatedDate()+"\"}";

        load();
    }

    /**
     * The local table takes priority; the server is only asked when the table has no rows and the
     * device was online at creation.
     */
    private void load(){
        busy = true;

        //Show data from local database
        if (customerDB.getCount() > 0) {
            // Clearing first keeps a reload from appending the same names twice.
            arrayList.clear();
            adapter.notifyDataSetChanged();

            Cursor cursor = customerDB.getDetails();
            if (cursor.moveToFirst()) {
                do {
                    arrayList.add(cursor.getString(cursor.getColumnIndex("CS_NAME")));
                } while (cursor.moveToNext());
                cursor.close();

                recyclerView.scrollToPosition(0);
                adapter.notifyDataSetChanged();
                busy = false;
            }

        }

        //Download data from server and update local database
        else if (connected) {
            refresh.setRefreshing(true);
            download();
        }
        else {
            busy = false;
            new AlertUtil().noInternetSnackBar(this);
        }
    }

    /**
     * Opens the detail screen with the customer id in the "id" extra.
     */
    private void openActivity(String id){
        Intent intent = new Intent (this,ShowCustomerDetails.class);
        intent.putExtra("id",id);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The stored marker is reset and set to "Y" before the request, so onRefresh can see through
     * getBusy that a sync is running.
     */
    private void download(){
        customerDB.removeBusy();
        customerDB.setBusy("Y");
        busy = true;

        new AlertUtil().showCustomAlert(this,"Starting sync");

        new Data.AsyncTsk(result -> {

            // The literal "failed" marks a failed request, and so does a reply that is no JSON
            // array. An empty string means the server had no customers, so the list is left as it
            // is.
            JSONArray array = null;
            try {
                if (!result.equals("failed") && result.length() > 0) array = new JSONArray(result);
            } catch (JSONException e) {
                result = "failed";
            }
            if (!result.equals("failed")) {
                if (result.length() == 0) {
                    new AlertUtil().showCustomAlert(this,"No Customers Found");
                    if(refresh.isRefreshing())
                        refresh.setRefreshing(false);
                    customerDB.removeBusy();
                    customerDB.setBusy("N");
                    busy = false;
                }
                else {
                    // A non-empty reply that parsed without error reaches here with the array
                    // built above.
                    processData(array);
                }
            }
            else {
                customerDB.removeBusy();
                customerDB.setBusy("N");
                busy = false;
                // On failure the marker returns to "N" and busy is cleared, so a later swipe can
                // start a new sync.
                Snackbar.make(findViewById(android.R.id.content), "Download Failed: Swipe Again", Snackbar.LENGTH_LONG).show();
                if (refresh.isRefreshing())
                    refresh.setRefreshing(false);
            }
        }).execute(url);
    }

    /**
     * Runs on the UI thread; the table and list are cleared before the worker starts so the worker
     * only adds rows.
     */
    private void processData(JSONArray array) {
        //Drop the old names so a re-sync does not duplicate them; the adapter gets its own empty
        //copy, so the worker below never changes the list it shows
        arrayList.clear();
        adapter.filter(arrayList);

        //clearing database before the worker inserts the new rows
        customerDB.clearDatabase();

        process = new Thread(() -> {

            runOnUiThread(() -> {

                recyclerView.setFastScrollEnabled(false);
                pb.setVisibility(ProgressBar.VISIBLE);
                pb.setMax(array.length());
                pb.setProgress(0);
            });

            // Each row is posted as a progress step, so the bar ends full, for example 100 of
            // 100, and is then hidden.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // The lambda below needs an effectively final copy of the loop index.
                int j = i;
                runOnUiThread(() -> pb.setProgress(j + 1));

                // Names are added to arrayList off the UI thread; the adapter shows its own copy.
                // Taps and search are ignored meanwhile because busy is true.
                arrayList.add(object.optString("CS_NAME"));
                customerDB.insert(object.optString("CS_CODE"), object.optString("CS_NAME"),
                        object.optString("CS_Address"), object.optString("CS_City"), object.optString("CS_Pin"),object.optString("Landline"),
                        object.optString("PropName1"),object.optString("PropName2"),
                        object.optString("PropMob1"),object.optString("PropMob2"),
                        object.optString("CS_GSTNO"),
                        object.optString("CS_S_MAN"),object.optString("CS_S_MAN2"),
                        object.optString("CS_S_MAN_Mob"),object.optString("CS_S_MAN_Mob2"),
                        object.optString("Acc1"),object.optString("Acc2"),
                        object.optString("AccPh1"),object.optString("AccPh2"));

            }

            // The list is sorted by name only after all rows are inserted. Until the filter call
            // below, the adapter does not show the new names.
            Collections.sort(arrayList);
            runOnUiThread(() -> {
                if(refresh.isRefreshing())
                    refresh.setRefreshing(false);
                // An empty reply array such as "[]" leaves the stored sync date unchanged.
                if(array.length() > 0) {
                    customerDB.delCSDate();
                    customerDB.addCSDate(date);
                }
                recyclerView.setFastScrollEnabled(true);
                pb.setVisibility(ProgressBar.INVISIBLE);
                recyclerView.scrollToPosition(0);
                // A search leaves the adapter its own copy, so the synced names are handed over.
                adapter.filter(arrayList);
                // Cleared on the UI thread after the final list is handed to the adapter, so taps
                // and searches resume only on complete data.
                busy = false;

                new AlertUtil().showCustomAlert(this,"Customer Master Updated");

                customerDB.removeBusy();
                customerDB.setBusy("N");
                // onDestroy left the table open for the worker
                if (isDestroyed()) customerDB.closeDB();
            });
        });
        process.start();
    }

    /**
     * The spinner is stopped at once and started again only when a download actually begins.
     */
    @Override
    public void onRefresh() {
        //Stop refreshing
        refresh.setRefreshing(false);

        if(!busy) {
            if (Connectivity.isConnected(this)) {
                filterList.clear();
                // searchView is set in onCreateOptionsMenu; the search box is emptied and
                // collapsed so the synced list is shown unfiltered.
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);
                // The stored marker is checked in addition to the busy field before a new download
                // is started.
                if (customerDB.getBusy().equals("Y")) {
                    new AlertUtil().showCustomAlert(this,"Sync in already progress");
                } else {
                    refresh.setRefreshing(true);
                    download();
                }
            } else
                new AlertUtil().noInternetSnackBar(this);
        }
    }

    /**
     * Both tables are opened on each start; onDestroy closes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        customerDB.openDB();
        loginDB.openDB();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running sync still writes the table; it closes it when done.
        if (!busy) customerDB.closeDB();
        loginDB.closeDB();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_master, menu);

        MenuItem item = menu.findItem(R.id.search_customer_master);

        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Filter the customer names by the typed text
                if(!busy) {
                    searchView.setIconified(false);
                    query = query.toLowerCase();
                    List<String> searchList = new ArrayList<>();
                    for (String s : arrayList) {
                        if (s.trim().toLowerCase().startsWith(query) || s.trim().toLowerCase().contains(query))
                            searchList.add(s);
                    }

                    // The adapter receives a new list built for this query, so arrayList keeps
                    // every name for the next query.
                    adapter.filter(searchList);
                    filterList.clear();
                    filterList.addAll(searchList);
                }
                else {
                    new AlertUtil().showCustomAlert(CustomerMaster.this,"Please wait till the sync is complete");
                    // During a sync the search box is collapsed and the list stays unfiltered.
                    searchView.setIconified(true);
                }
                // Returning false leaves SearchView to perform its default handling of the text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The screen closes with a slide-left-in, slide-right-out transition whether or not a sync
        // is running.
        if(busy) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
