/*
 * Drives the navigation drawer, the header photo and the attendance screen of a logged-in home
 * screen under Robolectric, with the test server behind them. The menu test walks every group and
 * child of the drawer's expandable list and matches each label, each group icon and the activity
 * each child starts, including the "pn" extra that some children pass. The photo test registers a
 * camera activity so the capture intent can resolve, then runs the tap, shoot and upload sequence
 * twice through takeAndUpload and reads the stored URL from LoginDB after each run. The attendance
 * test switches the GPS provider on the shadow LocationManager before each build of AttendanceMap
 * from the intent the menu produced.
 */
package in.melroro.team_raghani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import in.melroro.team_raghani.activities.AttendanceMap;
import in.melroro.team_raghani.activities.NavigationActivity;
import in.melroro.team_raghani.databases.LoginDB;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTest {

    @Test
    public void menuOpensEveryScreen() {
        NavigationActivity home = loggedIn();
        // The drawer must already be open right after login, before any menu tap.
        assertTrue(((DrawerLayout) view(home, R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));

        ExpandableListAdapter adapter = ((ExpandableListView) view(home, R.id.expandableListView)).getExpandableListAdapter();
        // Group icons are matched by the resource id that each shadow drawable was created from,
        // in the same group order as the adapter.
        int[] icons = {R.drawable.master, R.drawable.transaction, R.drawable.report, R.drawable.attendance};
        for (int g = 0; g < 4; g++) {
            ImageView icon = adapter.getGroupView(g, false, null, null).findViewById(R.id.headingImage);
            assertEquals(icons[g], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Each row holds a group label, then pairs of child label and class name below the
        // activities package; a child that passes a "pn" extra has it after the class name and a
        // space, which is how the actual string is built below.
        String[][] screens = {
                {"Master", "Customer Master", "master.CustomerMaster", "Supplier Master", "master.SupplierMaster"},
                {"Transaction", "Daily Order", "transaction.DailyOrder", "Open Order", "transaction.OpenOrder"},
                {"Report", "Customer PVR", "report.CustomerPVR", "Customer History", "report.CustomerHistory",
                        "Customer Outstanding", "report.CustomerOutStanding",
                        "Pending Order Customerwise", "report.WebReport MobilePendingOrderCustomerWise_P",
                        "Pending Order Supplierwise", "report.WebReport MobilePendingOrderSupplierWise_P",
                        "Package Target", "report.PackageTarget"},
                {"Attendance", "Attendance", "AttendanceMap"}};
        for (int g = 0; g < screens.length; g++) {
            assertEquals(screens[g][0], adapter.getGroup(g));
            // The loop ends when index c*2+2 runs past the row: for Report, with 13 entries, c
            // goes from 0 to 5 and reads indices 1 to 12.
            for (int c = 0; c * 2 + 2 < screens[g].length; c++) {
                Intent started = menu(home, g, c);
                String pn = started.getStringExtra("pn");
                // Comparing label and target as one array shows both values together when either
                // of them differs.
                assertArrayEquals(new String[]{screens[g][c * 2 + 1], "in.melroro.team_raghani.activities." + screens[g][c * 2 + 2]},
                        new String[]{(String) adapter.getChild(g, c), started.getComponent().getClassName() + (pn == null ? "" : " " + pn)});
            }
        }
    }

    @Test
    public void photoFromTheCameraIsUploadedAndShown() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "phone.camera";
        camera.activityInfo.name = "phone.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE in the shadow package manager, so the
        // capture intent has something to resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        NavigationActivity home = loggedIn();
        ImageView photo = ((NavigationView) view(home, R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_image);
        LoginDB db = new LoginDB(home);

        // the stored photo is gone before its download URL is asked for: nothing changes
        File upload = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/marketBoy/MB01.jpg");
        // Removed first, so the wait below only sees the file written by this run's upload.
        upload.delete();
        takeAndUpload(home, photo);
        // Steps the main looper one task at a time, up to 20 tasks, and stops as soon as the
        // upload file exists, so the tasks after it are still pending when the file is removed.
        for (int i = 0; i < 20 && !upload.exists(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(upload.delete());
        // Draining the remaining tasks must leave the stored URL empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", db.getImageUrl());

        takeAndUpload(home, photo);
        // This time the file stays in place, so the stored URL becomes a file: URI that points at
        // it.
        waitFor(() -> db.getImageUrl().startsWith("file:"));
        File stored = new File(android.net.Uri.parse(db.getImageUrl()).getPath());
        assertTrue(stored.getPath().endsWith("/marketBoy/MB01.jpg"));
        // The stored file must hold the photo's bytes: its first byte is checked, which also fails
        // on an empty file.
        assertEquals((byte) 0xFF, Files.readAllBytes(stored.toPath())[0]);
        // Glide crops the new photo to the header image's size; the placeholder keeps its own
        waitFor(() -> photo.getDrawable().getIntrinsicHeight() == photo.getLayoutParams().height);
    }

    /** Taps the header photo, takes a picture and taps Upload. */
    private static void takeAndUpload(NavigationActivity home, ImageView photo) {
        photo.performClick();
        // Confirms the dialog opened by the photo tap; idling the looper lets the capture activity
        // be started for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // A 40 by 30 bitmap comes back in the "data" extra, where a camera result carries its
        // thumbnail.
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void attendanceIsMarkedWhereThePhoneIs() throws Exception {
        NavigationActivity home = loggedIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) home.getSystemService(android.content.Context.LOCATION_SERVICE);
        // GPS is off for the first build, so that screen shows the snackbar instead of a position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // Group 3, child 0 is Attendance; the same started intent is reused for both builds.
        Intent started = menu(home, 3, 0);
        AttendanceMap off = Robolectric.buildActivity(AttendanceMap.class, started).setup().get();
        waitFor(() -> off.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Please turn on Location",
                ((TextView) off.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        // The provider is enabled and a last known fix is set before the second build, so setup
        // already fills the text with "18.52, 73.85".
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AttendanceMap map = Robolectric.buildActivity(AttendanceMap.class, started).setup().get();
        assertEquals("18.52, 73.85", ((TextView) view(map, R.id.textLocation)).getText().toString());

        view(map, R.id.buttonAttn).performClick();
        waitForToast("Attendance marked");
        // The last element of the server's attendance array is the newest mark.
        JSONObject mark = server.attendance().getJSONObject(server.attendance().length() - 1);
        assertEquals("MB01", mark.getString("MB_CODE"));
        // A delta of 0 demands the exact latitude that was sent.
        assertEquals(18.52, mark.getDouble("Lat"), 0);
    }
}
