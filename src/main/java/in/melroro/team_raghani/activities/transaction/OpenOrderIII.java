/*
 * Shows the order rows (supplier name, rty, qty) for one customer, builds a JSON order from them
 * and posts it to the server. onCreate fills orderGSArrayList from three sources: rows carried
 * back in "bundle", supplier codes in "array", and, for daily orders arriving without a bundle,
 * the local daily order history. For each row shown, map records the supplier's position in the
 * supplier master, and it is shared with the adapter. Add sends the positions and rows back to
 * OpenOrderII. Save validates the rows with getOrder and sends them with Post. On a "Y" reply it
 * refreshes the local daily orders from the server, then returns to DailyOrder or OpenOrder.
 */
package in.melroro.team_raghani.activities.transaction;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.JSONUser;
import in.melroro.team_raghani.adapter.transaction.OOAdapterIII;
import in.melroro.team_raghani.databases.master.CustomerMasterDB;
import in.melroro.team_raghani.databases.master.SupplierMasterDB;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Data;
import in.melroro.team_raghani.utils.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenOrderIII extends AppCompatActivity {
    RecyclerView rv;
    JSONUser jsonUser;
    /**
     * Supplier codes that still need a row; codes already present in a bundled row are removed so
     * no second row is built for them.
     */
    ArrayList<String> supplierID = new ArrayList<>();
    ArrayList<OrderGS> orderGSArrayList = new ArrayList<>();
    ArrayList<OrderGS> tempList = new ArrayList<>();
    /**
     * Rebuilt on each getOrder call and cleared after it is serialised.
     */
    ArrayList<OrderPostGS> orderPostGS = new ArrayList<>();
    /**
     * PN is the procedure name appended to the base POST URL and differs by order type.
     */
    String json, PN, orderType;
    OOAdapterIII adapter;
    SupplierMasterDB supplierDB;
    String url;
    Button title;
    ArrayList<String> arrayID;
    CustomerMasterDB customerMasterDB;
    CustomerDB csDB;
    /**
     * Supplier name to supplier master position, for every row on screen.
     */
    HashMap<String, Integer> map = new HashMap<>();
    String customerCode;
    boolean newCustomer = false;
    /**
     * Full name-to-position map from the supplier master, used to fill map.
     */
    HashMap<String, Integer> namePos;
    TextView orderTitle;
    /**
     * True when rows arrived from OpenOrderII; it suppresses loading the history.
     */
    boolean bundle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_order_iii);

        rv = findViewById(R.id.recyclerCHOOIII);
        rv.setLayoutManager(new LinearLayoutManager(this));
        supplierDB = new SupplierMasterDB(this);
        csDB = new CustomerDB(this);
        customerMasterDB = new CustomerMasterDB(this);
        namePos = supplierDB.getMap();
        // The adapter shares orderGSArrayList and map, so rows added later in onCreate show after
        // the final notifyDataSetChanged.
        adapter = new OOAdapterIII(this, orderGSArrayList, map);
        jsonUser = (JSONUser) getApplicationContext();
        orderTitle = findViewById(R.id.orderTitle);

        findViewById(R.id.backOOIII).setOnClickListener(view -> {
            newCustomer = true;
            onBackPressed();
        });

        rv.setAdapter(adapter);

        title = findViewById(R.id.textOOIII);

        orderType = getIntent().getStringExtra("orderType");

        //If array is absent, get customer ID
        if (getIntent().hasExtra("array")) {
            arrayID = getIntent().getStringArrayListExtra("array");

            // A first entry of "dummy" leaves supplierID empty. The last element is always the
            // customer code.
            if (!arrayID.get(0).equals("dummy")) {
                // The loop stops one short of the end to leave out the customer code. Example:
                // ["S1","S2","C9"] gives supplierID [S1,S2] and customerCode C9.
                for (int i = 0; i < arrayID.size() - 1; i++)
                    supplierID.add(arrayID.get(i));

            }
            customerCode = arrayID.get(arrayID.size() - 1);
        } else {
            // Without "array" the customer code comes from the "customerID" extra instead.
            customerCode = getIntent().getStringExtra("customerID");
        }

        if (orderType.equals("DAILY ORDER")) {
            title.setText(csDB.getName(customerCode.trim()));
        } else
            title.setText(customerMasterDB.getName(customerCode.trim()));

        findViewById(R.id.buttonAdd).setOnClickListener(view -> syncData());
        title.setOnClickListener(view -> previousActivity());

        if (getIntent().hasExtra("bundle")) {
            bundle = true;
            tempList = getIntent().getParcelableArrayListExtra("bundle");
            orderGSArrayList.addAll(tempList);

            // Each bundled row gets its position in map if it has none yet, and its code is taken
            // out of supplierID, which removes only the first matching occurrence.
            for (int i = 0; i < orderGSArrayList.size(); i++) {
                if (!map.containsKey(orderGSArrayList.get(i).getName()))
                    map.put(orderGSArrayList.get(i).getName(), namePos.get(orderGSArrayList.get(i).getName()));

                if (supplierID.contains(supplierDB.getCode(orderGSArrayList.get(i).getName().trim())))
                    supplierID.remove(supplierDB.getCode(orderGSArrayList.get(i).getName().trim()));

            }
        }
        OrderGS orderGS;

        for (String str : supplierID) {
            // A supplier with a stored daily order gets its rty and qty pre-filled; otherwise both
            // start empty, and a row equal to one already listed is skipped.
            if (csDB.orderPresent(str)) {
                orderGS = new OrderGS(supplierDB.getName(str.trim()), csDB.getRTY(str), csDB.getQTY(str));
            } else
                orderGS = new OrderGS(supplierDB.getName(str.trim()), "", "");

            if (!orderGSArrayList.contains(orderGS)) {
                orderGSArrayList.add(orderGS);
                map.put(supplierDB.getName(str.trim()), namePos.get(supplierDB.getName(str.trim())));
            }
        }
        // History is loaded only on the first entry, because a bundle already carries the rows the
        // user edited.
        if (orderType.equals("DAILY ORDER")) {
            PN = "MobilePVREntry_P";
            if (!bundle)
                getHistory();
        } else {
            PN = "MobileOpenOrder_P";
        }
        orderTitle.setText(orderType);
        // The final URL is base URL + PN + "&" + the user details string.
        url = getResources().getString(R.string.basePOSTURL) + PN + "&" + jsonUser.getUserDetails();

        //When save button is pressed, get order record from adapter. On response, show success dialog and close activity
        findViewById(R.id.button_save_order).setOnClickListener(view -> {
            String order = getOrder(adapter.getUpdatedArray(), orderType);

            new L().info("order JSON" + order);

            // getOrder has already shown an alert when it returns "failed", so nothing is posted
            // then.
            if (!order.equals("failed"))
                new Post(result -> {
                    // The server signals success with the JSON string "Y", quotes included.
                    if (result.equals("\"Y\"")) {
                        new AlertUtil().showCustomAlert(this,"Order Saved");
                        downloadHistory();
                    } else
                        new AlertUtil().showCustomAlert(this,"Order not saved, please try again");
                }).execute(url, order);

        });
        adapter.notifyDataSetChanged();
    }

    private void downloadHistory() {
        // Runs on a worker thread because Data.Downloader performs network I/O.
        new Thread(() -> {
            String historyUrl = getResources().getString(R.string.baseGETURL) + "Mobile_CustomerList_P2&" + jsonUser.getUserDetails() + "&JSONData={}";
            new L().info("history url" + historyUrl);
            String result = new Data().Downloader(historyUrl.trim());
            // The local daily orders are cleared only after a download that is not "failed" and
            // parses, so a failed fetch keeps the old data.
            if (!result.equals("failed")) {
                try {
                    JSONArray array = new JSONArray(result);
                    csDB.clearDailyOrders();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Qty is read with getString, so a missing Qty throws JSONException and
                        // stops before previousActivity; the other fields default to empty through
                        // optString.
                        csDB.insertDaily(object.optString("CustomerProgID"), object.optString("SP_CODE"), object.optString("RQty"), object.getString("Qty"));
                    }
                    previousActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //get order history of a customer from the local db
    private void getHistory() {
        // The customer code is mapped to a prog id, which keys the stored daily orders.
        String progID = csDB.getProgID(customerCode);
        Cursor cursor = csDB.getDailyOrders(progID);

        // Rows are read only from a non-empty cursor, and the cursor is closed in both cases.
        if (cursor.getCount() > 0) {
            OrderGS orderGS;
            cursor.moveToFirst();

            do {
                // Each history row becomes an OrderGS named after its supplier; its code is added
                // to supplierID and its position to map.
                orderGS = new OrderGS(supplierDB.getName(cursor.getString(cursor.getColumnIndex("spCode"))), cursor.getString(cursor.getColumnIndex("rty")), cursor.getString(cursor.getColumnIndex("qty")));
                if (!orderGSArrayList.contains(orderGS)) {
                    orderGSArrayList.add(orderGS);
                    supplierID.add(cursor.getString(cursor.getColumnIndex("spCode")));
                    map.put(supplierDB.getName(cursor.getString(cursor.getColumnIndex("spCode"))), namePos.get(supplierDB.getName(cursor.getString(cursor.getColumnIndex("spCode")))));

                }
            } while (cursor.moveToNext());

            adapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    /*Go to original form*/
    private void previousActivity() {
        /*If daily order, start DailyOrder form else start OpenOrder form*/
        if (orderType.equals("DAILY ORDER")) {
            startActivity(new Intent(this, DailyOrder.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        } else {
            startActivity(new Intent(this, OpenOrder.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }
    }

    /*Get order JSON. Check type of order. Check if fields are filled*/
    public String getOrder(ArrayList<OrderGS> arrayList, String orderType) {
        // Every row contributes one count for a non-empty rty and one for a non-empty qty, so a
        // complete order has c equal to twice the row count. Example: 3 rows with one qty empty
        // give c=5, not 6, and the alert asks to fill all fields; zero rows give c=0 and ask for
        // suppliers.
        orderPostGS.clear();
        int c = 0;
        for (int j = 0; j < arrayList.size(); j++) {
            orderPostGS.add(new OrderPostGS(supplierDB.getCode(arrayList.get(j).getName()), arrayList.get(j).getRty(), arrayList.get(j).getQty()));

            if (!arrayList.get(j).getRty().isEmpty())
                c++;
            if (!arrayList.get(j).getQty().isEmpty())
                c++;
        }

        if (c == arrayList.size() * 2 && c != 0) {
            // The SUPPLIER value is ArrayList.toString, a bracketed comma-separated list of each
            // OrderPostGS's toString text.
            String arrayContent = orderPostGS.toString();

            orderPostGS.clear();
            // Daily orders also carry the customer's prog id.
            if (orderType.equals("DAILY ORDER"))
                json = "{\"CS_CODE\":\"" + customerCode + "\",\"CustomerProgID\":\"" + csDB.getProgID(customerCode) + "\",\"SUPPLIER\":" + arrayContent + "}";
            else
                json = "{\"CS_CODE\":\"" + customerCode + "\",\"SUPPLIER\":" + arrayContent + "}";
            return json;
        } else {
            if (arrayList.size() == 0) {
                new AlertUtil().showCustomAlert(this,"Please select supplier(s)");
                return "failed";
            }
            new AlertUtil().showCustomAlert(this,"Please fill all fields");
            return "failed";
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        supplierDB.openDB();
        csDB.openDB();
        customerMasterDB.openDB();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        supplierDB.closeDB();
        csDB.closeDB();
        customerMasterDB.closeDB();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and previousActivity then opens the order
        // form.
        super.onBackPressed();
        previousActivity();
    }

    /*Send previous position to second form. Write cust id, order title */
    private void syncData() {
        // Positions from the adapter go back under "updated" so OpenOrderII can tick them again,
        // and the rows go as "bundle" so entered values are kept.
        ArrayList<Integer> arrayList = new ArrayList<>();
        arrayList.addAll(adapter.getLeftPos());

        Intent intent = new Intent(this, OpenOrderII.class);
        intent.putIntegerArrayListExtra("updated", arrayList);

        intent.putExtra("customerID", customerCode);
        intent.putExtra("orderType", orderType);
        intent.putParcelableArrayListExtra("bundle", orderGSArrayList);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    //post method for posting order postarray
    public static class Post extends AsyncTask<String, Integer, String> {

        /**
         * Called on the main thread with the server reply or "failed".
         */
        PostInterface postInterface;

        protected Post(PostInterface postInterface) {
            this.postInterface = postInterface;
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection connection = null;
            String response = "failed";
            String jsonToSend = strings[1];

            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Read and connect each time out after 15 seconds.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestProperty("Content-Type", "application/json");
                //DoOutput to push JSON
                if (jsonToSend != null) {
                    connection.setRequestProperty("Content-length", jsonToSend.getBytes().length + "");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(jsonToSend.getBytes("UTF-8"));
                    outputStream.close();

                }
                connection.connect();

                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Reply lines are joined without separators.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStreamReader.close();
                bufferedReader.close();

                connection.disconnect();
                response = stringBuilder.toString();
                return response;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                connection.disconnect();
            }

            // A malformed URL or any I/O error is logged and yields "failed", which the save
            // callback reports as not saved.
            return "failed";
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the main thread, so the callback can show alerts directly.
            postInterface.response(s);
        }

        public interface PostInterface {
            void response(String str);
        }
    }
}
