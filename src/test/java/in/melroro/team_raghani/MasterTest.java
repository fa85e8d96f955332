/*
 * Checks the customer and supplier master screens end to end. Opening one from the drawer menu
 * downloads its list into a local database and shows it in a RecyclerView. The list filters by
 * search, syncs again on refresh and opens a detail screen by code. The detail screens are checked
 * field by field, including how a sparse record shows. The call dialog is checked for digit
 * counting, the CALL_PHONE request before any call, and the clipboard copy that reopens it with
 * the copied digits. Other tests swap or stop the server and look for the toasts, snackbars and
 * busy flag "N".
 */
package in.melroro.team_raghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import erp.ErpServer;
import in.melroro.team_raghani.activities.NavigationActivity;
import in.melroro.team_raghani.activities.master.CustomerMaster;
import in.melroro.team_raghani.activities.master.ShowCustomerDetails;
import in.melroro.team_raghani.activities.master.ShowSupplierDetails;
import in.melroro.team_raghani.activities.master.SupplierMaster;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.master.CustomerMasterDB;
import in.melroro.team_raghani.databases.master.SupplierMasterDB;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MasterTest extends AppTest {

    /**
     * Computed once when the class loads, in the dd-MM-yyyy form the databases store as the
     * last-updated date. Locale.ROOT keeps the digits independent of the default locale.
     */
    private static final String TODAY = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).format(new Date());

    /**
     * Menu group 0, entry 0 is the customer master. The "Updated" toast marks the end of the first
     * download, so callers get a filled database.
     */
    private static CustomerMaster customerMaster(NavigationActivity home) throws InterruptedException {
        CustomerMaster screen = open(home, 0, 0, CustomerMaster.class);
        waitForToast("Customer Master Updated");
        return screen;
    }

    private static SupplierMaster supplierMaster(NavigationActivity home) throws InterruptedException {
        SupplierMaster screen = open(home, 0, 1, SupplierMaster.class);
        waitForToast("Supplier Master Updated");
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** Taps a call button and returns the call dialog's count text. */
    private static String callDialog(Activity screen, int button) {
        // The tap opens a dialog, so the latest dialog is the one to read the count from.
        view(screen, button).performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.numberCount)).getText().toString();
    }

    private static void cancelCall() {
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelCallEdit).performClick();
    }

    /** Lets the phone's dialler take ACTION_CALL for tel: numbers. */
    private static void dialler() {
        // Any component name works. The filter with the tel scheme and DEFAULT category is what
        // lets an ACTION_CALL tel: intent resolve.
        ComponentName dialler = new ComponentName("phone.dialler", "phone.dialler.Call");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addDataScheme("tel");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialler);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialler, filter);
    }

    /**
     * The dialog counts a ten-digit number; Call asks for CALL_PHONE, and once it is granted places
     * the call; copying text with digits opens the dialog with those digits.
     */
    private static void checkCalls(Activity screen, int tenDigits, int button, String number, String copied, String digits) {
        // The tenDigits button's number is ten digits long, and the dialog reports it with a
        // leading space.
        assertEquals(" 10 digits", callDialog(screen, tenDigits));
        cancelCall();
        dialler();
        callDialog(screen, button);
        // Clears earlier starts so the null check below sees only what the Call tap started.
        shadowOf(screen).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.callEdit).performClick();
        // Without CALL_PHONE the tap starts nothing, keeps the dialog open and requests the
        // permission.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, the same tap starts the call to the number and dismisses the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowDialog.getLatestDialog().findViewById(R.id.callEdit).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", copied));
        // Setting the primary clip makes the screen open a fresh dialog. Its field keeps only the
        // copied text's digits, e.g. "Call +91 98220-11111" gives "919822011111".
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(digits, ((EditText) dialog.findViewById(R.id.editCall)).getText().toString());
        cancelCall();
    }

    @Test
    public void customerMasterSyncsListsSearchesAndOpensDetails() throws Exception {
        // The server data gives MB01 three customers, which the first download stores with today's
        // date.
        CustomerMaster screen = customerMaster(loggedIn());
        CustomerMasterDB db = new CustomerMasterDB(screen);
        assertEquals(3, db.getCount());
        assertEquals(TODAY, db.getLastUpdatedDate());
        RecyclerView list = view(screen, R.id.recyclerCustomerMaster);
        // rows lays the list out 480 by 4000 pixels, so all the rows are on screen at once.
        assertEquals(Arrays.asList("Anand Stores", "Balaji Traders", "City Mart"), rows(list, R.id.textCustomerMaster));

        // The search ignores case: "MART" keeps "City Mart" only.
        search(screen, "MART");
        assertEquals(Arrays.asList("City Mart"), rows(list, R.id.textCustomerMaster));

        // serverWithNewCustomer adds C104 "Deepak Stores" as a copy of the first customer.
        // restoreServer sits in finally so the change cannot leak into other tests when a wait
        // times out.
        serverWithNewCustomer();
        try {
            screen.onRefresh();
            waitForToast("Starting sync");
            waitForToast("Customer Master Updated");
        } finally {
            restoreServer();
        }
        assertEquals(4, db.getCount());
        // After the sync the list shows all four rows, so a refresh replaces the filtered list
        // with the full one.
        assertEquals(Arrays.asList("Anand Stores", "Balaji Traders", "City Mart", "Deepak Stores"), rows(list, R.id.textCustomerMaster));

        tap(list, R.id.textCustomerMaster, "Balaji Traders");
        // The row tap passes the customer's code as the "id" extra, the same extra the detail
        // tests below build by hand.
        assertEquals("C102", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
    }

    /** Opens both masters; each says its download failed and stores busy "N". */
    private static void bothMastersReportAFailedDownload(NavigationActivity home) throws InterruptedException {
        // Group 0, entry 0 is the customer master and entry 1 is the supplier master. Both report
        // the failure through a snackbar and store busy "N".
        assertEquals("Download Failed: Swipe Again", snackbar(open(home, 0, 0, CustomerMaster.class)));
        assertEquals("N", new CustomerMasterDB(home).getBusy());
        // each snackbar goes before the next screen shows its own, or it would hold that one back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Download Failed: Swipe Again", snackbar(open(home, 0, 1, SupplierMaster.class)));
        assertEquals("N", new SupplierMasterDB(home).getBusy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void mastersReportAnEmptyOrUnreachableServer() throws Exception {
        // Swaps the stored user for MB09, who has no customers in the server data. The master is
        // opened from a launcher built after the swap.
        NavigationActivity home = loggedIn();
        new LoginDB(home).clearDB();
        new LoginDB(home).insert("MB09", "uid-9", "9000000009", "", "New Boy", "MarketBoy");
        open(Robolectric.setupActivity(NavigationActivity.class), 0, 0, CustomerMaster.class);
        waitForToast("No Customers Found");
        assertEquals("N", new CustomerMasterDB(home).getBusy());

        // With the server closed both downloads fail. The finally restarts it and reassigns the
        // shared field that stopServer closes after the class.
        server.close();
        try {
            bothMastersReportAFailedDownload(home);
        } finally {
            server = ErpServer.start();
        }

        // a reply that is no list counts as a failed download
        serverData(data -> data.remove("marketBoys"));
        // Removing marketBoys changes the reply, and both masters must still end in the
        // failed-download state.
        try {
            bothMastersReportAFailedDownload(home);
        } finally {
            restoreServer();
        }
    }

    @Test
    public void customerDetailsShowTheRecordAndCall() throws Exception {
        CustomerMaster master = customerMaster(loggedIn());
        // Builds the detail screen with the "id" extra as a list tap would, after customerMaster
        // has finished its download.
        ShowCustomerDetails anand = Robolectric.buildActivity(ShowCustomerDetails.class,
                new Intent(master, ShowCustomerDetails.class).putExtra("id", "C101")).setup().get();
        assertEquals("Anand Stores", text(anand, R.id.CMSupplierName));
        assertEquals("12 MG Road", text(anand, R.id.CMAddressField));
        assertEquals("27AAACA1111A1Z1", text(anand, R.id.CMGST1Field));
        assertEquals("Sunil", text(anand, R.id.CMAcc2NameField));
        assertEquals("9822066666", text(anand, R.id.CMAcc2MobileField));
        assertEquals("9822044444", text(anand, R.id.CMSalesman2MobField));

        // CMCAllProp1's number is ten digits long, CMCallSales1 must dial 9822033333, and the
        // copied text must keep only its digits.
        checkCalls(anand, R.id.CMCAllProp1, R.id.CMCallSales1, "9822033333", "Call +91 98220-11111", "919822011111");

        ShowCustomerDetails balaji = Robolectric.buildActivity(ShowCustomerDetails.class,
                new Intent(master, ShowCustomerDetails.class).putExtra("id", "C102")).setup().get();
        // For C102 these fields come out empty, while the group below shows a single space.
        int[] blanked = {R.id.CMCityField, R.id.CMGST1Field, R.id.CMLandline1Field, R.id.CMProp2MobileField,
                R.id.CMSalesmanMobField, R.id.CMSalesman2MobField, R.id.CMAcc1MobileFiled, R.id.CMAcc2MobileField};
        for (int id : blanked) assertEquals("", text(balaji, id));
        int[] spaced = {R.id.CMAddressField, R.id.CMProp2NameField, R.id.CMSalesmanField, R.id.CMSalesman2Field,
                R.id.CMAcc1NameField, R.id.CMAcc2NameField};
        for (int id : spaced) assertEquals(" ", text(balaji, id));
        // A number that is not ten digits gives "The number is incorrect"; the landline button
        // gives an empty count.
        assertEquals("The number is incorrect", callDialog(balaji, R.id.CMCAllProp1));
        cancelCall();
        assertEquals("", callDialog(balaji, R.id.CMCAllLandline));
    }

    @Test
    public void supplierMasterSyncsListsSearchesAndOpensDetails() throws Exception {
        SupplierMaster screen = supplierMaster(loggedIn());
        SupplierMasterDB db = new SupplierMasterDB(screen);
        // The server data has four suppliers for MB01.
        assertEquals(4, db.getCount());
        assertEquals(TODAY, db.getLastUpdatedDate());
        RecyclerView list = view(screen, R.id.recyclerMasterSupplier);
        assertEquals(Arrays.asList("Amul Dairy", "Britannia Foods", "Cadbury Sweets", "Dabur Herbals"),
                rows(list, R.id.textMasterSupplier));

        // Lower-case "foods" still finds "Britannia Foods".
        search(screen, "foods");
        assertEquals(Arrays.asList("Britannia Foods"), rows(list, R.id.textMasterSupplier));

        // Syncing again with unchanged data keeps four rows, so a sync does not append duplicates.
        screen.onRefresh();
        waitForToast("Starting sync");
        waitForToast("Supplier Master Updated");
        assertEquals(4, db.getCount());

        tap(list, R.id.textMasterSupplier, "Cadbury Sweets");
        assertEquals("S03", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void supplierMasterSyncsAgainAfterAnEmptyReply() throws Exception {
        NavigationActivity home = loggedIn();
        // An empty suppliers array gives "No Suppliers Found". The data is restored before the
        // refresh so the next sync finds all four.
        serverData(data -> data.put("suppliers", new JSONArray()));
        SupplierMaster screen;
        try {
            screen = open(home, 0, 1, SupplierMaster.class);
            waitForToast("No Suppliers Found");
        } finally {
            restoreServer();
        }
        // The search is set while the list is empty; after the refresh all four show despite the
        // "foods" query.
        search(screen, "foods");
        screen.onRefresh();
        waitForToast("Starting sync");
        waitForToast("Supplier Master Updated");
        assertEquals(Arrays.asList("Amul Dairy", "Britannia Foods", "Cadbury Sweets", "Dabur Herbals"),
                rows(view(screen, R.id.recyclerMasterSupplier), R.id.textMasterSupplier));
    }

    @Test
    public void supplierDetailsShowTheRecordAndCall() throws Exception {
        SupplierMaster master = supplierMaster(loggedIn());
        ShowSupplierDetails amul = Robolectric.buildActivity(ShowSupplierDetails.class,
                new Intent(master, ShowSupplierDetails.class).putExtra("id", "S01")).setup().get();
        assertEquals("Amul Dairy", text(amul, R.id.SMSupplierName));
        assertEquals("Anand", text(amul, R.id.SMCityField));
        assertEquals("Nilesh", text(amul, R.id.SMAcc1NameField));
        assertEquals("9825033333", text(amul, R.id.SMAcc1MobileFiled));
        assertEquals("24AAACA5555A1Z5", text(amul, R.id.SMGST1Field));
        // A blank field shows as empty on this screen.
        assertEquals("", text(amul, R.id.SMProp2MobileField));

        // Copying "+91 98-76" gives "919876": only digits are kept, even when there are fewer than
        // ten.
        checkCalls(amul, R.id.SMCAllProp1, R.id.SMCallSales1, "9825022222", "+91 98-76", "919876");

        ShowSupplierDetails britannia = Robolectric.buildActivity(ShowSupplierDetails.class,
                new Intent(master, ShowSupplierDetails.class).putExtra("id", "S02")).setup().get();
        assertEquals("", text(britannia, R.id.SMLandline1Field));
        assertEquals("", text(britannia, R.id.SMGST1Field));
        ((EditText) view(britannia, R.id.SMProp1MobileField)).setText("98-45");
        // The dialog counts the field as edited. "98-45" is not ten digits, and on this screen the
        // message carries a space on each side.
        assertEquals(" The number is incorrect ", callDialog(britannia, R.id.SMCAllProp1));
    }
}
