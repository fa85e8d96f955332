/*
 * Exercises order entry end to end against the test server and the local customer database: the
 * daily and open order customer lists, the supplier picker (OpenOrderII) and the order form
 * (OpenOrderIII). Private helpers chain the screens. addSuppliers and done move between form and
 * picker, each asserting that the current screen finishes and returning the next one started, and
 * save waits for the toast and the return to the screen the order started from. lines and type
 * read and write form rows by matching supplier names to row positions. Most tests start from
 * withMasters, so both master lists are synced before any order screen opens.
 */
package in.melroro.team_raghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.melroro.team_raghani.activities.NavigationActivity;
import in.melroro.team_raghani.activities.master.CustomerMaster;
import in.melroro.team_raghani.activities.master.SupplierMaster;
import in.melroro.team_raghani.activities.report.WebReport;
import in.melroro.team_raghani.activities.transaction.DailyOrder;
import in.melroro.team_raghani.activities.transaction.OpenOrder;
import in.melroro.team_raghani.activities.transaction.OpenOrderII;
import in.melroro.team_raghani.activities.transaction.OpenOrderIII;
import in.melroro.team_raghani.activities.transaction.OrderGS;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

public class OrderTest extends AppTest {

    /** Market boy MB01 with both masters synced, on his main screen. */
    private static NavigationActivity withMasters(NavigationActivity home) throws InterruptedException {
        // Group 0 children 0 and 1 are the two master screens; waiting for each toast makes sure
        // one sync is finished before the next one starts.
        open(home, 0, 0, CustomerMaster.class);
        waitForToast("Customer Master Updated");
        open(home, 0, 1, SupplierMaster.class);
        waitForToast("Supplier Master Updated");
        return home;
    }

    private static DailyOrder dailyOrder(NavigationActivity home) throws InterruptedException {
        DailyOrder screen = open(home, 1, 0, DailyOrder.class);
        // The list counts as ready only when three customers show and the private "history" field,
        // read by reflection, is true.
        waitFor(() -> rows(view(screen, R.id.recyclerDO), R.id.textCPVR).size() == 3
                && ReflectionHelpers.<Boolean>getField(screen, "history"));
        return screen;
    }

    /** The order form's rows as "supplier rate qty". */
    private static List<String> lines(OpenOrderIII form) {
        RecyclerView list = view(form, R.id.recyclerCHOOIII);
        List<String> lines = new ArrayList<>();
        // The n-th shown name is paired with the n-th child view, so every row must be laid out as
        // a child in list order.
        for (String name : rows(list, R.id.text_order)) {
            View row = list.getChildAt(lines.size());
            lines.add(name + " " + ((EditText) row.findViewById(R.id.editRTY)).getText()
                    + " " + ((EditText) row.findViewById(R.id.editQTY)).getText());
        }
        return lines;
    }

    private static void type(OpenOrderIII form, String supplier, String rate, String qty) {
        RecyclerView list = view(form, R.id.recyclerCHOOIII);
        // The row is found from the position of the supplier's name among the shown names.
        View row = list.getChildAt(rows(list, R.id.text_order).indexOf(supplier));
        ((EditText) row.findViewById(R.id.editRTY)).setText(rate);
        ((EditText) row.findViewById(R.id.editQTY)).setText(qty);
    }

    private static OpenOrderII addSuppliers(OpenOrderIII form) {
        view(form, R.id.buttonAdd).performClick();
        // The form must finish when it hands over to the picker, so the started picker replaces
        // it.
        assertTrue(form.isFinishing());
        return next(form, OpenOrderII.class);
    }

    private static OpenOrderIII done(OpenOrderII picker) {
        view(picker, R.id.buttonOOII).performClick();
        assertTrue(picker.isFinishing());
        return next(picker, OpenOrderIII.class);
    }

    /** Saves the order, which then goes back to the screen that it started from. */
    private static void save(OpenOrderIII form, Class<?> start) throws InterruptedException {
        view(form, R.id.button_save_order).performClick();
        waitForToast("Order Saved");
        waitFor(form::isFinishing);
        // The return target is checked through the component of the next activity the form
        // started.
        assertEquals(start.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dailyOrderFromCustomerToSavedOrder() throws Exception {
        DailyOrder daily = dailyOrder(withMasters(loggedIn()));
        // Customers are listed in this order, and later taps pick them by name.
        assertEquals(Arrays.asList("Anand Stores", "Balaji Traders", "City Mart"), rows(view(daily, R.id.recyclerDO), R.id.textCPVR));

        tap(view(daily, R.id.recyclerDO), R.id.textCPVR, "Anand Stores");
        OpenOrderIII form = next(daily, OpenOrderIII.class);
        assertEquals("DAILY ORDER", ((TextView) view(form, R.id.orderTitle)).getText().toString());
        assertEquals("Anand Stores", ((TextView) view(form, R.id.textOOIII)).getText().toString());
        // The form opens with two rows already filled for this customer, shown as name, rate and
        // quantity.
        assertEquals(Arrays.asList("Amul Dairy 120 5", "Cadbury Sweets 45 10"), lines(form));
        type(form, "Amul Dairy", "125", "6");

        OpenOrderII picker = addSuppliers(form);
        RecyclerView suppliers = view(picker, R.id.recyclerOOII);
        tap(suppliers, R.id.textOO, "Britannia Foods");
        // Searching narrows the list to one supplier while the earlier tick must persist; both
        // show up as rows after done.
        search(picker, "dab");
        assertEquals(Arrays.asList("Dabur Herbals"), rows(suppliers, R.id.textOO));
        tap(suppliers, R.id.textOO, "Dabur Herbals");
        form = done(picker);
        // Added suppliers come after the existing rows with empty rate and quantity, so each line
        // ends in two spaces: name + " " + "" + " " + "".
        assertEquals(Arrays.asList("Amul Dairy 125 6", "Cadbury Sweets 45 10", "Britannia Foods  ", "Dabur Herbals  "), lines(form));

        type(form, "Dabur Herbals", "60", "2");
        type(form, "Britannia Foods", "30", "12");
        save(form, DailyOrder.class);

        // Reads the saved lines back through the server's customer list endpoint for MB01 and
        // keeps only those of program P101.
        JSONArray history = new JSONArray(new Data().Downloader(daily.getString(R.string.baseGETURL)
                + "Mobile_CustomerList_P2&JSONUser={\"mb_code\":\"MB01\"}&JSONData={}"));
        List<String> p101 = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject line = history.getJSONObject(i);
            if (line.getString("CustomerProgID").equals("P101"))
                p101.add(line.getString("SP_CODE") + " " + line.getString("RQty") + " " + line.getString("Qty"));
        }
        // Saved lines follow the form's row order (S02 before S04), even though S04's values were
        // typed first.
        assertEquals(Arrays.asList("S01 125 6", "S03 45 10", "S02 30 12", "S04 60 2"), p101);
        // After the save, the local database returns the last rate entered for S04.
        assertEquals("60", new CustomerDB(daily).getRTY("S04"));
    }

    @Test
    public void dailyOrderListsTheCustomersThatComeAfterAnEmptyReply() throws Exception {
        NavigationActivity home = loggedIn();
        // opened offline with nothing cached, then swiped once online again
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be put back after the offline open.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        DailyOrder offline = open(home, 1, 0, DailyOrder.class);
        shadowOf(network).setActiveNetworkInfo(online);
        // Calling onRefresh directly stands in for the swipe gesture.
        offline.onRefresh();
        waitFor(() -> rows(view(offline, R.id.recyclerDO), R.id.textCPVR).size() == 3);

        // With the local cache cleared and the server sending an empty customers array, the screen
        // must show its empty view; restoreServer in finally puts the normal data back even when
        // the wait fails.
        new CustomerDB(home).clearDatabase();
        serverData(data -> data.put("customers", new JSONArray()));
        DailyOrder daily;
        try {
            daily = open(home, 1, 0, DailyOrder.class);
            // Also waits for the private busy field to read false before the refresh below.
            waitWithTheClock(() -> view(daily, R.id.emptyDO).getVisibility() == View.VISIBLE
                    && !ReflectionHelpers.<Boolean>getField(daily, "busy"));
        } finally {
            restoreServer();
        }
        // A refresh against the restored data must fill the list and hide the empty view again.
        refreshAfterALayoutPass(daily);
        waitFor(() -> rows(view(daily, R.id.recyclerDO), R.id.textCPVR).size() == 3);
        assertEquals(View.GONE, view(daily, R.id.emptyDO).getVisibility());
    }

    @Test
    public void openOrderFromCustomerToPendingReport() throws Exception {
        NavigationActivity home = loggedIn();
        open(home, 1, 1, OpenOrder.class);
        // Before the Customer Master sync, opening Open Order only shows this toast, which starts
        // with a space.
        assertEquals(" Please sync list from Customer Master", toast());

        home = withMasters(loggedIn());
        OpenOrder customers = open(home, 1, 1, OpenOrder.class);
        search(customers, "city");
        tap(view(customers, R.id.recyclerOO), R.id.textOO, "City Mart");
        OpenOrderIII form = next(customers, OpenOrderIII.class);
        assertEquals("OPEN ORDER", ((TextView) view(form, R.id.orderTitle)).getText().toString());
        assertEquals("City Mart", ((TextView) view(form, R.id.textOOIII)).getText().toString());
        // An open order starts with no rows, unlike the daily order form.
        assertEquals(0, lines(form).size());

        OpenOrderII picker = addSuppliers(form);
        tap(view(picker, R.id.recyclerOOII), R.id.textOO, "Amul Dairy");
        form = done(picker);
        type(form, "Amul Dairy", "118", "7");
        save(form, OpenOrder.class);

        WebReport report = open(home, 2, 3, WebReport.class);
        String page = new Data().Downloader(shadowOf((WebView) view(report, R.id.reportWeb)).getLastLoadedUrl());
        // The customer's heading must appear before the line with the saved rate and quantity; the
        // page text is the assertion message.
        assertTrue(page, page.indexOf("<th colspan=\"3\">City Mart</th>") < page.indexOf("<td>Amul Dairy</td><td>118</td><td>7</td>"));
    }

    @Test
    public void orderJsonAndItsRefusals() throws Exception {
        DailyOrder daily = dailyOrder(withMasters(loggedIn()));
        tap(view(daily, R.id.recyclerDO), R.id.textCPVR, "City Mart");
        OpenOrderIII form = next(daily, OpenOrderIII.class);
        view(form, R.id.button_save_order).performClick();
        // Saving with no rows is refused with this toast.
        assertEquals("Please select supplier(s)", toast());

        ArrayList<OrderGS> rows = new ArrayList<>(Arrays.asList(new OrderGS("Amul Dairy", "120", "5"),
                new OrderGS("Dabur Herbals", "60", "2")));
        // Supplier names are turned into their codes (S01 and S04); a daily order also carries
        // CustomerProgID, and the text must match exactly, including the ", " between the supplier
        // entries.
        assertEquals("{\"CS_CODE\":\"C103\",\"CustomerProgID\":\"P103\",\"SUPPLIER\":[{\"SP_CODE\":\"S01\",\"RQty\":\"120\",\"Qty\":\"5\"}, "
                + "{\"SP_CODE\":\"S04\",\"RQty\":\"60\",\"Qty\":\"2\"}]}", form.getOrder(rows, "DAILY ORDER"));
        JSONObject open = new JSONObject(form.getOrder(rows, "OPEN ORDER"));
        assertEquals("C103", open.getString("CS_CODE"));
        // An open order leaves CustomerProgID out but keeps the customer code and both suppliers.
        assertTrue(!open.has("CustomerProgID"));
        assertEquals(2, open.getJSONArray("SUPPLIER").length());

        rows.get(1).setQty("");
        // One empty quantity makes getOrder return the literal "failed" and show a toast.
        assertEquals("failed", form.getOrder(rows, "DAILY ORDER"));
        assertEquals("Please fill all fields", toast());

        // customer lookups leave no cursor open, found or not
        CustomerDB customers = new CustomerDB(daily);
        assertEquals(3, customers.getCount());
        // Close-guard errors are counted before and after two lookups; an equal count means no
        // cursor was left open, whether the code exists or getName falls back to "Error".
        int unclosed = ShadowCloseGuard.getErrors().size();
        assertEquals("City Mart", customers.getName("C103"));
        assertEquals("Error", customers.getName("C999"));
        assertEquals(unclosed, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void rowsSurviveTheIntentAndUntickedSuppliersAreDropped() throws Exception {
        ArrayList<OrderGS> rows = new ArrayList<>(Arrays.asList(new OrderGS("Amul Dairy", "125", "6")));
        Parcel parcel = Parcel.obtain();
        new Intent().putParcelableArrayListExtra("bundle", rows).writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before being read back as an Intent.
        parcel.setDataPosition(0);
        Intent carried = Intent.CREATOR.createFromParcel(parcel);
        // The class loader is set so the OrderGS rows in the extras can be read back out of the
        // parcel.
        carried.setExtrasClassLoader(OrderGS.class.getClassLoader());
        OrderGS row = carried.<OrderGS>getParcelableArrayListExtra("bundle").get(0);
        assertEquals("Amul Dairy 125 6", row.getName() + " " + row.getRty() + " " + row.getQty());

        DailyOrder daily = dailyOrder(withMasters(loggedIn()));
        tap(view(daily, R.id.recyclerDO), R.id.textCPVR, "Balaji Traders");
        OpenOrderII picker = addSuppliers(next(daily, OpenOrderIII.class));
        tap(view(picker, R.id.recyclerOOII), R.id.textOO, "Britannia Foods");
        tap(view(picker, R.id.recyclerOOII), R.id.textOO, "Amul Dairy");
        // This customer's form already holds one supplier, so tapping that supplier in the picker
        // drops it, and only the newly ticked one comes back, with rate and quantity blank.
        assertEquals(Arrays.asList("Amul Dairy  "), lines(done(picker)));

        // a list that names no supplier before the customer code, and a row removed with two quick taps
        OpenOrderIII form = Robolectric.buildActivity(OpenOrderIII.class, new Intent().putExtra("orderType", "DAILY ORDER")
                .putStringArrayListExtra("array", new ArrayList<>(Arrays.asList("dummy", "C102")))).setup().get();
        // The customer name is resolved from C102 in the customer database, not from the first
        // array entry.
        assertEquals("Balaji Traders", ((TextView) view(form, R.id.textOOIII)).getText().toString());
        assertEquals(Arrays.asList("Britannia Foods 30 12"), lines(form));
        View remove = ((RecyclerView) view(form, R.id.recyclerCHOOIII)).getChildAt(0).findViewById(R.id.button_remove);
        remove.performClick();
        // The second click lands on a row that is already removed; the form must simply stay
        // empty.
        remove.performClick();
        assertEquals(0, lines(form).size());
    }

    @Test
    public void ticksStayWithTheirSuppliersThroughSearches() throws Exception {
        DailyOrder daily = dailyOrder(withMasters(loggedIn()));
        tap(view(daily, R.id.recyclerDO), R.id.textCPVR, "City Mart");
        OpenOrderII picker = addSuppliers(next(daily, OpenOrderIII.class));
        RecyclerView suppliers = view(picker, R.id.recyclerOOII);
        tap(suppliers, R.id.textOO, "Amul Dairy");
        search(picker, "dab");
        tap(suppliers, R.id.textOO, "Dabur Herbals");
        // Clearing the search brings back every supplier; the ticks are then read from each row's
        // checkbox in display order.
        search(picker, "");
        List<String> shown = rows(suppliers, R.id.textOO), ticked = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++)
            if (((CompoundButton) suppliers.getChildAt(i).findViewById(R.id.checkboxOO)).isChecked()) ticked.add(shown.get(i));
        assertEquals(Arrays.asList("Amul Dairy", "Dabur Herbals"), ticked);

        tap(suppliers, R.id.textOO, "Amul Dairy");
        // Unticking the first supplier again leaves only the one ticked during the search.
        assertEquals(Arrays.asList("Dabur Herbals  "), lines(done(picker)));
    }

    @Test
    public void addBeforeTheSupplierMasterIsSyncedAsksForIt() throws Exception {
        // The customer list is synced but the Supplier Master is not, so the prefilled row cannot
        // find its supplier name and shows "Error".
        DailyOrder daily = dailyOrder(loggedIn());
        tap(view(daily, R.id.recyclerDO), R.id.textCPVR, "Anand Stores");
        OpenOrderIII form = next(daily, OpenOrderIII.class);
        assertEquals(1, lines(form).size());
        assertTrue(lines(form).get(0).startsWith("Error "));
        addSuppliers(form);
        assertEquals(" Please sync list from Supplier Master", toast());
    }

    @Test
    public void openOrderReturnsForAMarketBoyWithNoDailyLines() throws Exception {
        // A second MarketBoy row is written to LoginDB before a fresh home screen is built, so
        // that screen starts with both rows present.
        new LoginDB(RuntimeEnvironment.getApplication()).insert("MB02", "uid-2", "9123456780", "", "Suresh Patil", "MarketBoy");
        NavigationActivity home = withMasters(Robolectric.setupActivity(NavigationActivity.class));
        OpenOrder customers = open(home, 1, 1, OpenOrder.class);
        tap(view(customers, R.id.recyclerOO), R.id.textOO, "Ganesh Provisions");
        OpenOrderII picker = addSuppliers(next(customers, OpenOrderIII.class));
        tap(view(picker, R.id.recyclerOOII), R.id.textOO, "Amul Dairy");
        OpenOrderIII form = done(picker);
        type(form, "Amul Dairy", "118", "7");
        // Saving an order for this market boy must still return to OpenOrder.
        save(form, OpenOrder.class);
    }
}
