/*
 * Lets the user pick a fiscal year and opens the package-target web report for that year. On
 * create, the year spinner is filled in one of two ways: when online, a background download runs
 * and also replaces the years cached in CustomerDB; when offline, the cached years are used. If
 * neither is possible, the spinner is disabled. The spinner listener keeps selectedYear in step
 * with the chosen row, and the button passes that year and the report name to WebReport. The
 * database is opened in onStart and closed in onDestroy.
 */
package in.melroro.team_raghani.activities.report;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Connectivity;
import in.melroro.team_raghani.utils.Data;
import in.melroro.team_raghani.utils.L;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageTarget extends AppCompatActivity {

    Spinner spinner;
    ArrayAdapter<String> adapter;
    /**
     * Backing list of the spinner adapter. After onCreate it is changed only on the UI thread, and
     * each batch of changes is followed by notifyDataSetChanged.
     */
    ArrayList<String> year = new ArrayList<>();
    /**
     * Stays empty until the spinner reports a selection. onNothingSelected sets it to a single
     * space, not to an empty string.
     */
    String selectedYear="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_target);

        customerDB = new CustomerDB(this);
        spinner = findViewById(R.id.spinner);

        adapter = new ArrayAdapter<>(this, R.layout.spinner_item, year);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The report name and empty JSONUser and JSONData parameters are appended to the base GET
        // address from resources. The worker thread in getYears reads this field.
        url = getResources().getString(R.string.baseGETURL)+ "RptFiscalYrList_P&JSONUser={}&JSONData={}";

        // Online takes priority even when years are cached, so the downloaded list replaces the
        // cache. With no connection and no cached years, the spinner is disabled and no year can
        // be chosen.
        if (Connectivity.isConnected(PackageTarget.this)) {
            spinner.setEnabled(true);
            getYears();
        } else if (customerDB.hasYears()) {
            new L().info("from DB");
            year.clear();
           Cursor cursor= customerDB.getYears();
           // The loop only runs when the cursor has a row, so an empty result leaves the list
           // empty and the adapter is not notified.
           if(cursor.moveToFirst()){
               cursor.moveToFirst();
               do {
                   year.add(cursor.getString(cursor.getColumnIndex("year")));
               } while (cursor.moveToNext());
               adapter.notifyDataSetChanged();
           }
           cursor.close();
        } else {
            new AlertUtil().showCustomAlert(PackageTarget.this, "Sync failed");
            spinner.setEnabled(false);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // position indexes the same list the adapter shows, so it maps straight to a year
                // string.
                selectedYear = year.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                selectedYear=" ";
            }

        });

        findViewById(R.id.backPT).setOnClickListener(view -> onBackPressed());
        // WebReport builds the package-target address from the year and the report name passed
        // here.
        findViewById(R.id.buttonPT).setOnClickListener(view -> {

            new L().info("selected year: \t"+selectedYear);

            Intent intent = new Intent(PackageTarget.this, WebReport.class);
            intent.putExtra("year",selectedYear);
            intent.putExtra("pn", "RptPackageTarget2_P");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    /**
     * Runs on a worker thread, so the adapter notification and the alert are posted to the UI
     * thread.
     */
    private void getYears() {
        new Thread(() -> {
            String result = new Data().Downloader(url.trim());
            new L().info("package target : \t"+result);
            // Downloader reports failure with the literal "failed". Any other body is parsed as a
            // JSON array of objects carrying a "Yr" field.
            if (!result.equals("failed")) {
                new L().info("yr: \t "+ result);
                try {

                    // The cache is cleared before parsing, so a body that is not a JSON array
                    // leaves the cache empty.
                    customerDB.clearYears();

                    JSONArray array = new JSONArray(result);

                    for(int i=0;i<array.length();i++) {

                        JSONObject object = array.getJSONObject(i);
                        // The year list is changed on the UI thread, before the notify call that
                        // follows.
                        String yr = object.optString("Yr");
                        runOnUiThread(() -> year.add(yr));
                        // Each downloaded year is also stored, so a later offline start can fill
                        // the spinner from the cache.
                        customerDB.insertYears(yr);

                    }

                    runOnUiThread(() -> adapter.notifyDataSetChanged());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                runOnUiThread(() -> new AlertUtil().showCustomAlert(PackageTarget.this, "Server Error"));
            }
        }).start();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }


    /**
     * Set once in onCreate and read later by the worker thread in getYears.
     */
    String url;
    CustomerDB customerDB;

    @Override
    protected void onStart() {
        super.onStart();
        customerDB.openDB();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        customerDB.closeDB();
    }
}
