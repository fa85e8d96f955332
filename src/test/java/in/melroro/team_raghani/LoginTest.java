/*
 * Drives the login screen through its two stages: the mobile number that gets a code sent, then
 * the code that completes sign-in. The server data and the codes logged under the FirebaseAuth tag
 * stand in for the SMS. Each test starts from the launcher with no stored user, which hands over
 * to LoginActivity. A successful login leaves one LoginDB row and hands back to
 * NavigationActivity. The refused cases check the toasts and that nothing was stored.
 */
package in.melroro.team_raghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import in.melroro.team_raghani.activities.LoginActivity;
import in.melroro.team_raghani.activities.NavigationActivity;
import in.melroro.team_raghani.databases.LoginDB;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTest {

    /**
     * With LoginDB empty the launcher starts LoginActivity; next builds that screen from the
     * started intent.
     */
    private LoginActivity loginScreen() {
        return next(Robolectric.setupActivity(NavigationActivity.class), LoginActivity.class);
    }

    /**
     * String.valueOf turns a null hint into "null", so a comparison fails instead of throwing.
     */
    private static String hint(LoginActivity login) {
        return String.valueOf(((TextInputLayout) view(login, R.id.hint)).getHint());
    }

    /** Types into the field and taps the button, then waits for the screen to answer. */
    private static void submit(LoginActivity login, String text) {
        ((EditText) view(login, R.id.editText)).setText(text);
        view(login, R.id.buttonLogin).performClick();
    }

    /** The code that the sign-in stand-in sent instead of an SMS. */
    private static String sentCode() {
        // The newest entry is used, so a second request in the same test reads the latest code.
        // The code is the message's last six characters, e.g. a message ending "…482913" gives
        // "482913".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    @Test
    public void launcherWithNoStoredUserAsksForTheNumber() {
        NavigationActivity launcher = Robolectric.setupActivity(NavigationActivity.class);
        // The launcher finishing itself shows that it handed over instead of showing the menu.
        assertTrue(launcher.isFinishing());
        LoginActivity login = next(launcher, LoginActivity.class);
        assertEquals("Mobile Number", hint(login));
        assertEquals("Send OTP", ((TextView) view(login, R.id.buttonLogin)).getText().toString());
    }

    @Test
    public void numberAndCodeLogTheUserIn() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "9876543210");
        // The hint turning from "Mobile Number" to "OTP" marks the code as sent. The same field is
        // reused and cleared for the code.
        waitFor(() -> hint(login).equals("OTP"));
        assertEquals("", ((EditText) view(login, R.id.editText)).getText().toString());
        assertEquals("Login", ((TextView) view(login, R.id.buttonLogin)).getText().toString());
        // getCreatedFromResId shows which drawable the phone icon was set from; the locked one
        // belongs to the code stage.
        assertEquals(R.drawable.locked, shadowOf(((ImageView) view(login, R.id.phone)).getDrawable()).getCreatedFromResId());

        submit(login, sentCode());
        waitFor(login::isFinishing);
        assertEquals("Welcome Ravi Kumar", toast());
        LoginDB db = new LoginDB(login);
        assertEquals(1, db.getCount());
        assertEquals("MB01", db.getMBcode());
        assertEquals("9876543210", db.getMobileNo());
        assertEquals("Ravi Kumar", db.getUserName());
        assertEquals("MarketBoy", db.getTP());
        // The UID is issued by sign-in at run time, so only its length is fixed here.
        assertEquals(36, db.getUID().length());

        // On finishing, login starts NavigationActivity, whose drawer header shows the stored
        // name.
        NavigationActivity home = next(login, NavigationActivity.class);
        TextView name = ((NavigationView) view(home, R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_text);
        assertEquals("Ravi Kumar", name.getText().toString());
    }

    @Test
    public void phoneVerifiedWithoutTypingTheCodeSignsInWithIt() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "9876543210");
        waitFor(() -> hint(login).equals("OTP"));
        // Builds the credential that automatic verification would deliver from the screen's own
        // verification id and the logged code. It is handed straight to the screen's callbacks, so
        // no code is typed.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(ReflectionHelpers.getField(login, "mVerificationId"), sentCode());
        ((PhoneAuthProvider.OnVerificationStateChangedCallbacks) ReflectionHelpers.getField(login, "mCallbacks"))
                .onVerificationCompleted(credential);
        waitFor(login::isFinishing);
        // Signing in again with the same credential yields the user the screen signed in, so its
        // UID must equal the stored one.
        String uid = FirebaseAuth.getInstance().signInWithCredential(credential).getResult().getUser().getUid();
        assertEquals(uid, new LoginDB(login).getUID());
    }

    @Test
    public void withoutNetworkTheSnackbarOpensTheNetworkSettings() throws Exception {
        LoginActivity login = loginScreen();
        // With no active network the screen answers with the snackbar and does not go on to the
        // code stage.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(login, "9876543210");
        assertEquals("Your internet is not working", snackbar(login));

        // this phone's settings app has no data usage screen, only the wireless one
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.WirelessSettings";
        // Only the wireless settings screen resolves. With checkActivities(true), starting an
        // intent that resolves nowhere fails, so the snackbar action must end up on
        // ACTION_WIRELESS_SETTINGS.
        shadowOf(login.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS), settings);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view(login, com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
    }

    @Test
    public void emptyFieldUnknownNumberAndWrongCodeAreRefused() throws Exception {
        LoginActivity login = loginScreen();
        // A blank number raises no toast, so there is nothing to wait for; the test sleeps, drains
        // the main looper, then checks.
        submit(login, "  ");
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(toast());

        // An unknown number is refused with a toast, and the screen stays in the number stage with
        // the typed text kept.
        submit(login, "9000000000");
        waitForToast("Number Not Found");
        assertEquals("Mobile Number", hint(login));
        assertEquals("9000000000", ((EditText) view(login, R.id.editText)).getText().toString());

        // a number that the server knows but the sign-in service refuses
        serverData(data -> data.getJSONArray("marketBoys").put(new JSONObject()
                .put("MB_CODE", "MB09").put("MobileNo", "98765").put("NM", "Short Number").put("TP", "MarketBoy").put("Img", "")));
        // The finally restores the file data even if the wait times out, so the later steps and
        // other tests see the original server.
        try {
            submit(login, "98765");
            waitForToast("Invalid Number");
            assertEquals("Send OTP", ((TextView) view(login, R.id.buttonLogin)).getText().toString());
        } finally {
            restoreServer();
        }

        submit(login, "9876543210");
        waitFor(() -> hint(login).equals("OTP"));
        String code = sentCode();
        // Picks a six-digit code that differs from the one sent, so the wrong-code branch runs
        // whatever code was generated.
        submit(login, code.equals("000000") ? "111111" : "000000");
        waitForToast("Invalid OTP");
        // A refused code must leave LoginDB without any row.
        assertEquals(0, new LoginDB(login).getCount());
    }
}
