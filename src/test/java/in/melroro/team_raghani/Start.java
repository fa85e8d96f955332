package in.melroro.team_raghani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import erp.ErpServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README: mvn test -Dtest=Start): Robolectric creates the
 * application and the launcher activity that the manifest names, with the server stand-in
 * running, follows the activity it starts, as Android would, and writes what the screen shows to
 * target/start.png and its texts to the console. It types and clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The server is closed when this block ends, even if a step throws, so its port is free
        // for the next run.
        try (ErpServer ignored = ErpServer.start()) {
            android.content.Context app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // Each pass builds and sets up the activity that the intent names. The chain ends at
            // the first activity that starts no other one, so a launcher that starts one further
            // screen gives two passes.
            while (intent != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // Takes the next intent this activity started and removes it from the shadow's
                // queue, or gives null when there is none.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            // Runs the main looper through one second of simulated time, so that posted and
            // delayed work, such as the sign-in stub's callbacks, runs before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            View decor = activity.getWindow().getDecorView();
            // The qualifiers ask for a 360dp by 640dp screen at xhdpi, which is twice the base
            // density, so a decor view that fills it is 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target folder does not exist.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getClass().getSimpleName() + " shows:");
            print(decor);
        }
    }

    /**
     * Returns at the first view that is not VISIBLE, so an INVISIBLE or GONE view and its whole
     * subtree print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // TextInputLayout is a ViewGroup, not a TextView, so its hint is printed here and its
        // children follow through the recursion below.
        if (view instanceof TextInputLayout) System.out.println("  [" + ((TextInputLayout) view).getHint() + "]");
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
