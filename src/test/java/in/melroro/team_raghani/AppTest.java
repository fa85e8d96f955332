package in.melroro.team_raghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import erp.ErpServer;
import in.melroro.team_raghani.activities.NavigationActivity;
import in.melroro.team_raghani.databases.LoginDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the server stand-in; helpers to wait, read screens and follow intents. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The helpers below replace this server, so tests must read it through this field and not hold
     * a saved copy.
     */
    static ErpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ErpServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    interface Change {
        void to(JSONObject data) throws Exception;
    }

    /** Restarts the server stand-in with its data changed; restoreServer brings the file back. */
    static void serverData(Change change) throws Exception {
        // Each call starts again from the file on disk, so changes made by earlier calls do not
        // pile up.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/erp-data.json")), StandardCharsets.UTF_8));
        change.to(data);
        File file = File.createTempFile("erp-data", ".json");
        // The file is removed when the JVM exits, so the new server can read it until then.
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.close();
        server = new ErpServer(file);
    }

    /** Restarts the server stand-in with stubs/erp-data.json as it is. */
    static void restoreServer() throws Exception {
        server.close();
        server = ErpServer.start();
    }

    /** The server with a fourth customer of MB01's, Deepak Stores. */
    static void serverWithNewCustomer() throws Exception {
        // The first customer is copied through its JSON text, so the new entry keeps that
        // customer's other fields and the original is left unchanged.
        serverData(data -> data.getJSONArray("customers").put(new JSONObject(data.getJSONArray("customers").getJSONObject(0).toString())
                .put("CS_CODE", "C104").put("CS_NAME", "Deepak Stores").put("CustomerProgID", "P104")));
    }

    /** Lets the app's threads and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 seconds of real time. Each round idles the main looper and sleeps 20 ms
        // so background threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Like waitFor, with the clock going on, so that delayed posts and layout passes run too. */
    static void waitWithTheClock(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each check also moves the main looper's clock on by 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Pulls the screen to refresh; the server answers once the screen has been laid out again, as
     * a phone would have.
     */
    static void refreshAfterALayoutPass(SwipeRefreshLayout.OnRefreshListener screen) {
        // Holding the server's lock through the one-second idle keeps its answer back until the
        // layout pass has run.
        synchronized (server) {
            screen.onRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The last toast's text, once a toast with that text is shown. */
    static void waitForToast(String text) throws InterruptedException {
        // toast() gives null before any toast is shown, and text.equals handles that null.
        waitFor(() -> text.equals(toast()));
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // This is null when no toast has been shown yet.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /** Market boy MB01 stored as after his login; the launcher screen then hands him on. */
    static NavigationActivity loggedIn() {
        // The stored row stands in for a real sign-in; the launcher reads it and so does not show
        // the login screen.
        new LoginDB(RuntimeEnvironment.getApplication())
                .insert("MB01", "uid-1", "9876543210", "", "Ravi Kumar", "MarketBoy");
        return Robolectric.setupActivity(NavigationActivity.class);
    }

    /** Taps a heading, then one of its entries, and returns what that entry started. */
    static Intent menu(NavigationActivity home, int group, int child) {
        ExpandableListView list = view(home, R.id.expandableListView);
        // A tap toggles a group, so tapping a heading that is already open would close it.
        if (!list.isGroupExpanded(group))
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        assertTrue(list.isGroupExpanded(group));
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // This is null if the entry started nothing, and callers then fail on getComponent.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens a screen from the main menu. */
    static <T extends Activity> T open(NavigationActivity home, int group, int child, Class<T> screen) {
        Intent intent = menu(home, group, child);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The activity is built with the started intent, so the extras it was given arrive too.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts of a list's rows as laid out on screen. */
    static List<String> rows(RecyclerView list, int textId) {
        // The list has no child rows until it is measured and laid out; a 480 by 4000 px area
        // gives room for every row in these lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        // Only rows that were laid out are counted, in screen order.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /** Taps the list row that shows this text. */
    static void tap(RecyclerView list, int textId, String text) {
        int i = rows(list, textId).indexOf(text);
        assertTrue(text + " is not listed", i >= 0);
        // The text index equals the child index because both come from the same layout pass.
        list.getChildAt(i).performClick();
    }

    /** The text of the snackbar that the activity shows, once it shows one. */
    static String snackbar(Activity activity) throws InterruptedException {
        // The snackbar view joins the view tree only after it is posted, so the helper has to wait
        // for it.
        waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Types into the search box of the activity's menu, once the menu is there. */
    static void search(Activity activity, String text) throws InterruptedException {
        // The search view exists only after the options menu has been created.
        waitFor(() -> find(activity.getWindow().getDecorView(), SearchView.class) != null);
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // The search is depth first and returns the first match, checking the view itself before
        // its children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
