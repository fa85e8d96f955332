/*
 * Checks the report screens: three customer lists (PVR, history and outstanding) that fill from
 * the server or from the copy kept in CustomerDB, and WebReport, which loads a page whose URL
 * starts with the reportURL string. customers opens a child of the Report group and waits for
 * exactly the three expected names. report taps a name, checks the "pn" extra of the started
 * intent and returns the page the server gives for the loaded URL. Tests change the server with
 * serverData and restoreServer, or stop and restart it, and always undo the change in a finally
 * block so later steps see the normal data and a running server.
 */
package in.melroro.team_raghani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import erp.ErpServer;
import in.melroro.team_raghani.activities.NavigationActivity;
import in.melroro.team_raghani.activities.report.CustomerHistory;
import in.melroro.team_raghani.activities.report.CustomerOutStanding;
import in.melroro.team_raghani.activities.report.CustomerPVR;
import in.melroro.team_raghani.activities.report.PackageTarget;
import in.melroro.team_raghani.activities.report.WebReport;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.Data;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportTest extends AppTest {

    private static final List<String> CUSTOMERS = Arrays.asList("Anand Stores", "Balaji Traders", "City Mart");

    private static <T extends Activity> T customers(NavigationActivity home, int child, Class<T> screen, int listId)
            throws InterruptedException {
        T opened = open(home, 2, child, screen);
        // equals demands these exact three names in this order.
        waitFor(() -> rows(view(opened, listId), R.id.textCPVR).equals(CUSTOMERS));
        return opened;
    }

    /** The URL that the report screen loaded and the page that the server gives for it. */
    private static String page(WebReport report) {
        String url = shadowOf((WebView) view(report, R.id.reportWeb)).getLastLoadedUrl();
        // The URL must start with the reportURL resource; fetching the same URL again gives the
        // page text to check.
        assertTrue(url, url.startsWith(report.getString(R.string.reportURL)));
        return new Data().Downloader(url);
    }

    /** Taps a customer and returns the report page that opens for him. */
    private static String report(Activity screen, int listId, String customer, String pn) {
        tap(view(screen, listId), R.id.textCPVR, customer);
        // peek leaves the intent in place, so next() can still pick up the started screen.
        Intent intent = shadowOf(screen).peekNextStartedActivity();
        assertEquals(pn, intent.getStringExtra("pn"));
        return page(next(screen, WebReport.class));
    }

    @Test
    public void customerPvrListsSearchesAndOpensTheReport() throws Exception {
        NavigationActivity home = loggedIn();
        CustomerPVR pvr = customers(home, 0, CustomerPVR.class, R.id.recyclerCustomerPVR);
        // The cache date is stored as today's date in dd-MM-yyyy form; Locale.ROOT keeps the
        // digits plain.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date()), new CustomerDB(pvr).getDate());

        // A second screen is opened after the date was stored and must show the same three names.
        CustomerPVR cached = customers(home, 0, CustomerPVR.class, R.id.recyclerCustomerPVR);
        // A search that matches nothing empties the list, and an empty search brings every
        // customer back.
        search(cached, "qqq");
        assertEquals(0, rows(view(cached, R.id.recyclerCustomerPVR), R.id.textCPVR).size());
        search(cached, "");
        assertEquals(CUSTOMERS, rows(view(cached, R.id.recyclerCustomerPVR), R.id.textCPVR));

        // Searching ignores case: "CITY" still finds the one customer.
        search(pvr, "CITY");
        assertEquals(Arrays.asList("City Mart"), rows(view(pvr, R.id.recyclerCustomerPVR), R.id.textCPVR));
        assertTrue(report(pvr, R.id.recyclerCustomerPVR, "City Mart", "RptMobilePVR_P").contains("<h3>PVR: City Mart</h3>"));

        search(pvr, "bal");
        String page = report(pvr, R.id.recyclerCustomerPVR, "Balaji Traders", "RptMobilePVR_P");
        assertTrue(page, page.contains("<h3>PVR: Balaji Traders</h3>") && page.contains("<td>Britannia Foods</td><td>30</td><td>12</td>"));

        // The server now returns a fourth customer; the refresh must grow the list to four, and
        // the new customer's report must open.
        serverWithNewCustomer();
        try {
            pvr.onRefresh();
            waitFor(() -> rows(view(pvr, R.id.recyclerCustomerPVR), R.id.textCPVR).size() == 4);
            assertTrue(report(pvr, R.id.recyclerCustomerPVR, "Deepak Stores", "RptMobilePVR_P").contains("<h3>PVR: Deepak Stores</h3>"));
        } finally {
            restoreServer();
        }
    }

    @Test
    public void customerListsRecoverFromAnEmptyAndABrokenReply() throws Exception {
        NavigationActivity home = loggedIn();
        List<Class<? extends Activity>> screens = Arrays.asList(CustomerPVR.class, CustomerHistory.class, CustomerOutStanding.class);
        int[][] ids = {{R.id.recyclerCustomerPVR, R.id.emptyCPVR, R.id.swipeCustomerPVR},
                {R.id.recyclerCH, R.id.emptyCH, R.id.swipeCH}, {R.id.recyclerCO, R.id.emptyCO, R.id.swipeCO}};
        for (int i = 0; i < screens.size(); i++) {
            // With the stored date cleared and the server sending an empty customers array, each
            // screen must show its empty view.
            new CustomerDB(home).clearDate();
            serverData(data -> data.put("customers", new JSONArray()));
            Activity screen;
            try {
                screen = open(home, 2, i, screens.get(i));
                View empty = view(screen, ids[i][1]);
                waitWithTheClock(() -> empty.getVisibility() == View.VISIBLE);
            } finally {
                restoreServer();
            }
            SwipeRefreshLayout swipe = view(screen, ids[i][2]);
            // The refresh runs against the restored data and must fill the list and hide the empty
            // view.
            refreshAfterALayoutPass((SwipeRefreshLayout.OnRefreshListener) screen);
            RecyclerView list = view(screen, ids[i][0]);
            waitFor(() -> rows(list, R.id.textCPVR).equals(CUSTOMERS));
            assertEquals(View.GONE, view(screen, ids[i][1]).getVisibility());

            // a reply that is no list: the spinner stops, the table stays, back leaves
            serverData(data -> data.remove("customers"));
            try {
                ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
                waitFor(() -> !swipe.isRefreshing());
                assertEquals("Download failed. Please try again.", toast());
            } finally {
                restoreServer();
            }
            assertEquals(3, new CustomerDB(home).getCount());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void historyAndOutstandingListFromTheDaysCacheAndOpenReports() throws Exception {
        NavigationActivity home = loggedIn();
        // While the server is down, opening history fails with this toast.
        server.close();
        try {
            open(home, 2, 1, CustomerHistory.class);
            waitForToast("Download failed. Please try again.");
        } finally {
            // The restarted server is assigned back to the field that the other tests use.
            server = ErpServer.start();
        }

        CustomerHistory history = customers(home, 1, CustomerHistory.class, R.id.recyclerCH);
        String page = report(history, R.id.recyclerCH, "Anand Stores", "MobileCustomerHistory_P");
        assertTrue(page, page.contains("<h3>History: Anand Stores</h3>") && page.contains("<td>DAILY ORDER</td><td>Cadbury Sweets</td><td>45</td><td>10</td>"));

        // The server is down again, yet outstanding must still list the three customers, from the
        // copy stored earlier today.
        server.close();
        CustomerOutStanding outstanding;
        try {
            outstanding = customers(home, 2, CustomerOutStanding.class, R.id.recyclerCO);
        } finally {
            server = ErpServer.start();
        }
        page = report(outstanding, R.id.recyclerCO, "Anand Stores", "MobileCustomerOutstanding_P");
        // The outstanding page must include this bill row and a total of 16800.
        assertTrue(page, page.contains("<td>B-1017</td><td>20-11-2026</td><td>4300</td>") && page.contains("<td>Total</td><td></td><td>16800</td>"));
    }

    @Test
    public void pendingOrdersAndPackageTargetReports() throws Exception {
        NavigationActivity home = loggedIn();
        // Group 2, child 4 is Pending Order Supplierwise.
        WebReport pending = open(home, 2, 4, WebReport.class);
        String page = page(pending);
        assertTrue(page, page.contains("<h3>Pending Orders Supplierwise</h3>")
                && page.contains("<th colspan=\"3\">Dabur Herbals</th></tr><tr><td>City Mart</td><td>80</td><td>3</td>"));

        // the report server asks for a login: it gets the report user's and the load goes on
        boolean[] proceededCancelled = new boolean[2];
        WebView web = view(pending, R.id.reportWeb);
        // The handler records which of proceed or cancel the report screen's WebViewClient calls;
        // only proceed may be called.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                proceededCancelled[0] = true;
            }

            @Override
            public void cancel() {
                proceededCancelled[1] = true;
            }
        }, "127.0.0.1", "Reports");
        assertArrayEquals(new boolean[]{true, false}, proceededCancelled);

        PackageTarget target = open(home, 2, 5, PackageTarget.class);
        Spinner years = view(target, R.id.spinner);
        // The spinner fills with two years; selecting the second and idling the looper lets the
        // selection take effect before the button is pressed.
        waitFor(() -> years.getCount() == 2);
        years.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        view(target, R.id.buttonPT).performClick();
        page = page(next(target, WebReport.class));
        assertTrue(page, page.contains("<h3>Package Target 2026-27</h3>") && page.contains("<td>Chocolates</td><td>150000</td><td>65000</td>"));

        // With the server down, opening Package Target shows "Server Error".
        server.close();
        try {
            open(home, 2, 5, PackageTarget.class);
            waitForToast("Server Error");
        } finally {
            server = ErpServer.start();
        }

        // With no active network, the spinner must still offer two years, 2025-26 first.
        shadowOf((ConnectivityManager) target.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Spinner offline = view(open(home, 2, 5, PackageTarget.class), R.id.spinner);
        assertEquals("2025-26", offline.getItemAtPosition(0));
        assertEquals(2, offline.getCount());
    }

    @Test
    public void unknownReportShowsErrorAndLoadsNothing() {
        loggedIn();
        WebReport report = Robolectric.buildActivity(WebReport.class,
                new Intent().putExtra("pn", "MobileUnknown_P")).setup().get();
        assertEquals("Error", toast());
        assertNull(shadowOf((WebView) view(report, R.id.reportWeb)).getLastLoadedUrl());
    }
}
