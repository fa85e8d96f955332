package in.melroro.team_raghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import in.melroro.team_raghani.activities.LoginActivity;
import in.melroro.team_raghani.activities.NavigationActivity;
import in.melroro.team_raghani.databases.LoginDB;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class LoginTest extends AppTest {

    private LoginActivity loginScreen() {
        return next(Robolectric.setupActivity(NavigationActivity.class), LoginActivity.class);
    }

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
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    @Test
    public void launcherWithNoStoredUserAsksForTheNumber() {
        NavigationActivity launcher = Robolectric.setupActivity(NavigationActivity.class);
        assertTrue(launcher.isFinishing());
        LoginActivity login = next(launcher, LoginActivity.class);
        assertEquals("Mobile Number", hint(login));
        assertEquals("Send OTP", ((TextView) view(login, R.id.buttonLogin)).getText().toString());
    }

    @Test
    public void numberAndCodeLogTheUserIn() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "9876543210");
        waitFor(() -> hint(login).equals("OTP"));
        assertEquals("", ((EditText) view(login, R.id.editText)).getText().toString());
        assertEquals("Login", ((TextView) view(login, R.id.buttonLogin)).getText().toString());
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
        assertEquals(36, db.getUID().length());

        NavigationActivity home = next(login, NavigationActivity.class);
        TextView name = ((NavigationView) view(home, R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_text);
        assertEquals("Ravi Kumar", name.getText().toString());
    }

    @Test
    public void emptyFieldUnknownNumberAndWrongCodeAreRefused() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "  ");
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(toast());

        submit(login, "9000000000");
        waitForToast("Number Not Found");
        assertEquals("Mobile Number", hint(login));
        assertEquals("9000000000", ((EditText) view(login, R.id.editText)).getText().toString());

        submit(login, "9876543210");
        waitFor(() -> hint(login).equals("OTP"));
        String code = sentCode();
        submit(login, code.equals("000000") ? "111111" : "000000");
        waitForToast("Invalid OTP");
        assertEquals(0, new LoginDB(login).getCount());
    }
}
