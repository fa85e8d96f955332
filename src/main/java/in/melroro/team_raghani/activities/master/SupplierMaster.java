/*
 * Lists supplier names from the local SupplierMasterDB table and keeps that table in step with a
 * server endpoint. On first open with an empty table, or on a swipe refresh, download fetches JSON
 * for suppliers using the stored last-updated date. processData then wipes the table and inserts
 * each row on a worker thread while a progress bar counts the rows, and finally reloads the list
 * through load. The busy field, together with the table's own busy flag ("Y"/"N"), marks a sync in
 * progress; while busy is set, row taps, searches and new refreshes are refused. Tapping a name
 * looks up its code and opens ShowSupplierDetails, and the search box filters the loaded names
 * case-insensitively.
 */
package in.melroro.team_raghani.activities.master;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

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
import in.melroro.team_raghani.adapter.master.SupplierAdapter;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.master.SupplierMasterDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Connectivity;
import in.melroro.team_raghani.utils.Data;
import in.melroro.team_raghani.utils.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupplierMaster extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{
    Toolbar toolbar;
    /**
     * Toolbar height, used to place the refresh spinner below the toolbar.
     */
    int height;
    ArrayList<String> arrayList;
    String date,url;
    SupplierMasterDB supplierDB;
    JSONUser jsonUser;
    SwipeRefreshLayout refresh;
    FastScrollRecyclerView rv;
    LoginDB loginDB;
    SupplierAdapter adapter;
    /**
     * busy is set while load or a sync runs; connected is sampled only once, in onCreate.
     */
    boolean connected, busy,interrupted;
    /**
     * Holds the last search result and is cleared when a refresh starts.
     */
    List<String> filterList;
    SearchView searchView;
    Thread process;
    TextView text;
    ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplier_master);

        text = findViewById(R.id.SMTitle);
        text.setSelected(true);
        interrupted=false;

        // Today's date as dd-MM-yyyy; it is stored as the sync date after a download that returns
        // rows.
        date = new SimpleDateFormat("dd-MM-yyyy", new Locale("en", "in")).format(new Date());

        toolbar = findViewById(R.id.toolbarMasterSupplier);
        setSupportActionBar(toolbar);
        height = toolbar.getLayoutParams().height;

        supplierDB = new SupplierMasterDB(this);
        loginDB = new LoginDB(this);
        connected = Connectivity.isConnected(this);
        refresh=findViewById(R.id.swipeSupplierMaster);
        // The spinner starts 2 px below the toolbar and rests 18 px below it; with a 112 px
        // toolbar it moves from 114 to 130.
        refresh.setProgressViewOffset(false, height + 2, height + 18);
        refresh.setColorSchemeResources(R.color.black);
        refresh.setOnRefreshListener(this);

        pb = findViewById(R.id.progress);
        pb.setVisibility(View.INVISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            pb.setProgressTintList(ColorStateList.valueOf(Color.BLACK));
        }

        jsonUser=(JSONUser)getApplicationContext();

        busy = false;

        arrayList = new ArrayList<>();
        filterList = new ArrayList<>();

        rv = findViewById(R.id.recyclerMasterSupplier);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // A tapped name is mapped back to its supplier code, but only when no load or sync is
        // running.
        adapter = new SupplierAdapter(this, arrayList, s -> {
            if (!busy) {
                openActivity(supplierDB.getCode(s));
            } else {
                new AlertUtil().showCustomAlert(this, "Please wait till the sync is complete");
            }
        });
        rv.setAdapter(adapter);
        // Swipe refresh is off while the fast scroller is dragged, so a downward drag on it cannot
        // start a sync.
        rv.setFastScrollStateChangeListener(new FastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart(FastScroller fastScroller) {
                refresh.setEnabled(false);
            }

            @Override
            public void onFastScrollStop(FastScroller fastScroller) {
                refresh.setEnabled(true);
            }
        });

        findViewById(R.id.backSM).setOnClickListener(v -> onBackPressed());
        // Built once here, so the LastUpdatedDt sent is the date stored when the screen opened; a
        // later refresh in the same screen reuses it. The query carries JSON of the form
        // {"LastUpdatedDt":"<stored date>"}.
        url = getResources().getString(R.string.baseGETURL) + "Mobile_SupplierMaster_P&" + jsonUser.getUserDetails()+
        "&JSONData={"+"\"" + "LastUpdatedDt" + "\""+":"+"\"" +supplierDB.getLastUpdatedDate()+"\""+ "}";


        load();
    }

    private void openActivity(String code) {
        Intent intent=new Intent(SupplierMaster.this,ShowSupplierDetails.class);
        intent.putExtra("id",code);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    @Override
    public void onRefresh() {
        // The spinner is reset at once and set again only when a sync actually starts.
        refresh.setRefreshing(false);
        if (!busy) {
            if (Connectivity.isConnected(this)) {
                // The search is cleared first, so the reloaded list is not left filtered.
                filterList.clear();
                searchView.setQuery("", false);
                searchView.clearFocus();
                searchView.setIconified(true);
                // "Y" in the table's busy flag means a sync is already marked as running.
                if (supplierDB.getBusy().equals("Y")) {
                    new AlertUtil().showCustomAlert(this, "Sync in already progress");
                } else {
                    refresh.setRefreshing(true);
                    download();
                }
            } else
                new AlertUtil().noInternetSnackBar(this);
        }
    }

    /**
     * Reads all names from the table into arrayList and hands them to the adapter. With an empty
     * table it starts a download instead, or shows the no-internet bar when offline.
     */
    void load()
    {
        busy = true;
        if (supplierDB.getCount() > 0)
        {
            arrayList.clear();
            // The list is emptied and shown empty before the re-read, so stale names are not
            // displayed during it.
            adapter.notifyDataSetChanged();
            new L().info("load called");
            Cursor c = supplierDB.getNames();
            new L().info("cursor size: \t " + c.getCount());
            if (c.moveToFirst())
            {
                do
                {
                    arrayList.add(c.getString(c.getColumnIndex("spName")));
                } while (c.moveToNext());
                c.close();
                rv.scrollToPosition(0);
                // A search leaves the adapter its own copy, so the loaded names are handed over.
                adapter.filter(arrayList);
                busy = false;
            }
        }
        else
        {
            if (connected)
            {
                refresh.setRefreshing(true);
                download();
            }
            else
            {
                busy=false;
                new AlertUtil().noInternetSnackBar(this);
            }
        }
        new L().info("arraylist size:\t" + arrayList.size());
    }

    private void download()
    {
        supplierDB.removeBusy();
        // The table's busy flag is replaced with "Y" before the request goes out.
        supplierDB.setBusy("Y");

        busy = true;
        new AlertUtil().showCustomAlert(this, "Starting sync");
        // The result is "failed", empty, or JSON. "[{...}]" goes to processData; "" shows No
        // Suppliers Found; "failed", or a JSON object that does not parse as an array, shows the
        // retry snackbar.
        new Data.AsyncTsk(result -> {
            // A reply that is no JSON array is handled as a failed request
            JSONArray array = null;
            try {
                if (!result.equals("failed") && result.length() > 0) array = new JSONArray(result);
            } catch (JSONException e) {
                result = "failed";
            }
            // Every branch that does not reach processData resets both busy markers here;
            // processData resets them itself when it finishes.
            if (!result.equals("failed")) {
                if (result.length() == 0) {
                    new AlertUtil().showCustomAlert(this, "No Suppliers Found");
                    if (refresh.isRefreshing()) {
                        refresh.setRefreshing(false);
                    }
                    supplierDB.removeBusy();
                    supplierDB.setBusy("N");
                    busy = false;
                } else {
                    processData(array);
                }
            } else {
                supplierDB.removeBusy();
                supplierDB.setBusy("N");
                busy = false;
                Snackbar.make(findViewById(android.R.id.content), "Download Failed: Swipe Again", Snackbar.LENGTH_LONG).show();
                if (refresh.isRefreshing()) {
                    refresh.setRefreshing(false);
                }
            }
        }).execute(url);
    }

    private void processData(JSONArray array)
    {
        // Inserts run on a worker thread so the UI stays responsive. The list and the table are
        // cleared here, before the first insert.
        arrayList.clear();
        supplierDB.clearDatabase();
        process = new Thread(() -> {
            // Fast scroll is turned off and the progress bar sized to the row count before any
            // inserts run.
            runOnUiThread(() -> {
                rv.setFastScrollEnabled(false);
                pb.setVisibility(View.VISIBLE);
                pb.setMax(array.length());
                pb.setProgress(0);
            });

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                int index = i;
                // The progress bar shows the rows done, so with 10 rows it ends at 10 out of 10.
                runOnUiThread(() -> pb.setProgress(index + 1));
                // With Android's org.json, a missing key reads as "" and a JSON null reads as the
                // text "null"; ShowSupplierDetails blanks that text.
                supplierDB.insert(object.optString("SP_CODE"), object.optString("SP_NAME"),
                        object.optString("SP_Address"),
                        object.optString("SP_City"),
                        object.optString("SP_Pin"),
                        object.optString("Landline"),
                        object.optString("PropName1"),
                        object.optString("PropName2"),
                        object.optString("PropMob1"),
                        object.optString("PropMob2"),
                        object.optString("SP_S_MAN"),
                        object.optString("SP_S_MAN2"),
                        object.optString("SP_S_MAN_Mob"),
                        object.optString("SP_S_MAN_Mob2"),
                        object.optString("SP_ACCNT"),
                        object.optString("SP_ACCNT2"),
                        object.optString("SP_ACCNT_Mob"),
                        object.optString("SP_ACCNT_Mob2"),
                        object.optString("GSTNo"));
            }
            Collections.sort(arrayList);
            runOnUiThread(() -> {
                if (refresh.isRefreshing())
                    refresh.setRefreshing(false);
                // A "[]" reply reaches this point with the table already cleared, and leaves the
                // stored sync date unchanged.
                if (array.length() > 0) {
                    supplierDB.delSPDate();
                    supplierDB.addSPDate(date);
                }
                pb.setVisibility(View.INVISIBLE);
                busy = false;
                new AlertUtil().showCustomAlert(this, "Supplier Master Updated");
                supplierDB.removeBusy();
                supplierDB.setBusy("N");
                // Rebuilds the list from the freshly written table.
                load();
                // onDestroy left the table open for the worker
                if (isDestroyed()) supplierDB.closeDB();

            });
        });
        process.start();

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The tables are opened on every start and closed in onDestroy.
        supplierDB.openDB();
        loginDB.openDB();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A running sync still writes the table; it closes it when done.
        if (!busy) supplierDB.closeDB();
        loginDB.closeDB();
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.supplier_master, menu);
        MenuItem searchItem = menu.findItem(R.id.search_supplier_master);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public boolean onQueryTextChange(String newText) {
                // During a sync, searching is refused and the search box collapses.
                if (!busy) {
                    searchView.setIconified(false);
                    newText = newText.toLowerCase();
                    List<String> searchList = new ArrayList<>();
                    for (String s : arrayList) {
                        // Condition to check text entered in search view text field
                        // using startsWith() and contains()
                        if (s.trim().toLowerCase().startsWith(newText) || s.trim().toLowerCase().contains(newText)) {
                            searchList.add(s);
                        }

                    }
                    adapter.filter(searchList);
                    filterList.clear();
                    filterList.addAll(searchList);
                } else {
                    new AlertUtil().showCustomAlert(SupplierMaster.this, "Please wait till the sync is complete.");
                    searchView.setIconified(true);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        if(busy){
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
