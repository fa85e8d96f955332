/*
 * Logs a user in by phone number in two steps that share the activity's fields. The first button
 * press sends the typed number to the server, and only a quoted Y reply starts Firebase phone
 * verification for it. The callbacks then switch the screen to OTP entry and keep the verification
 * id. A second press signs in with the typed code, or Firebase may finish verification on its own.
 * Either sign-in replaces uuid with the Firebase uid and calls success(), which registers the
 * number and uid with the server, stores the returned profile in LoginDB and opens
 * NavigationActivity.
 */
package in.melroro.team_raghani.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Connectivity;
import in.melroro.team_raghani.utils.Data;
import in.melroro.team_raghani.utils.L;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.frakbot.jumpingbeans.JumpingBeans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    RelativeLayout rel;
    ImageView image;
    /**
     * uuid starts as a random UUID and is replaced by the Firebase uid before success() sends it;
     * MNo keeps the number typed in the first step for use in success().
     */
    String uuid, MNo, pageName;
    /**
     * Rebuilt on each accepted press; every failure path calls stopJumping on the latest instance.
     */
    JumpingBeans jumpingBeans;
    String registrationURL, otpCheckURL;
    /**
     * canSendNumber selects the number step. It is cleared once a number is submitted and returns
     * to true only on a server refusal or a Firebase verification failure. codeSent enables the
     * OTP step, and back arms the double-press exit in onBackPressed.
     */
    boolean back = false, canSendNumber = true, codeSent = false;

    TextInputLayout hintLayout;
    LoginDB loginDB;
    EditText editText;
    TextView button;
    Vibrator vibrator;

    private static final String TAG = "PhoneAuthActivity";
    private FirebaseAuth mAuth;
    /**
     * Set in onCodeSent and paired with the typed code to build the credential in the OTP step.
     */
    private String mVerificationId;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private PhoneAuthProvider.ForceResendingToken mResendToken;

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login_activity);

        uuid = UUID.randomUUID().toString();
        loginDB = new LoginDB(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        Animation up = AnimationUtils.loadAnimation(this, R.anim.up_from_bottom);

        button = findViewById(R.id.buttonLogin);
        editText = findViewById(R.id.editText);
        hintLayout = findViewById(R.id.hint);
        image = findViewById(R.id.phone);
        rel = findViewById(R.id.relativeLogin);

        // Base URL for the number check; the page name and query parameters are appended in the
        // click handler.
        registrationURL = getResources().getString(R.string.OTP);
        // Base URL that success() uses to register the signed-in user.
        otpCheckURL =getResources().getString(R.string.baseGETURL);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Callbacks passed to verifyPhoneNumber; they run only after the server has accepted the
        // number.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {

                // Called when Firebase verifies the number without the user typing the code, so
                // sign-in happens here directly and bypasses the OTP branch of the button.
                Log.d(TAG, "onVerificationCompleted:" + credential);
                // Signed in with the credential, so the server gets the user's own uid
                mAuth.signInWithCredential(credential).addOnCompleteListener(LoginActivity.this, task -> {
                    if (task.isSuccessful()) {
                        uuid = task.getResult().getUser().getUid();
                        success();
                    }
                });
            }


            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                // Reopens the number step so the user can submit again after any failure.
                canSendNumber = true;
                jumpingBeans.stopJumping();
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    new AlertUtil().showCustomAlert(LoginActivity.this, "Invalid Number");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    new AlertUtil().showCustomAlert(LoginActivity.this, "Too many requests, please try later");
                } else {
                    new AlertUtil().showCustomAlert(LoginActivity.this, "Verification failed");
                }
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {

                Log.d(TAG, "onCodeSent:" + verificationId);
                // From here on, a press with canSendNumber false takes the OTP branch.
                codeSent = true;


                new AlertUtil().showCustomAlert(getApplicationContext(), "Please wait for the OTP");
                // Reuses the same input field and button for the code and clears the number that
                // was typed.
                rel.startAnimation(up);
                hintLayout.setHint("OTP");
                editText.setText("");
                button.setText("Login");
                image.setImageResource(R.drawable.locked);
                jumpingBeans.stopJumping();

                mVerificationId = verificationId;
                mResendToken = token;

            }
        };

        // Both branches need a connection and non-blank text. The first runs while canSendNumber
        // holds and the second only after onCodeSent, so a press between the two does nothing but
        // the connectivity check.
        button.setOnClickListener(v -> {
            if (canSendNumber && Connectivity.isConnected(this)
                    && editText.getText().toString().trim().length() > 0) {
                vib();
                jumpingBeans = JumpingBeans.with(button).appendJumpingDots().build();

                // Cleared before the request so that repeated presses cannot send the number again
                // while the reply is pending.
                canSendNumber = false;
                pageName = "MobileRegistration3";

                MNo = editText.getText().toString();
                // For the number 12345 the request ends in
                // MobileRegistration3&MobileNo=12345&TP="MarketBoy", with the type sent in quotes.
                String requestUrl = registrationURL
                        + pageName
                        + "&MobileNo="
                        + MNo
                        + "&TP="
                        + "\"MarketBoy\"";

                new Data.AsyncTsk(s -> {
                    new L().info("output : \t " + s);

                    // The server replies with a JSON string, so acceptance is the quoted text "Y",
                    // not a bare Y.
                    if (s.trim().equals("\"Y\"")) {
                        Log.e("MNO", MNo);
                        // The country code +91 is put before the typed digits, and Firebase waits
                        // up to 60 seconds for auto-retrieval of the code.
                        PhoneAuthOptions options =
                                PhoneAuthOptions.newBuilder(mAuth)
                                        .setPhoneNumber("+91" + MNo)       // Phone number to verify
                                        .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                                        .setActivity(this)                 // Activity (for callback binding)
                                        .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                                        .build();

                        PhoneAuthProvider.verifyPhoneNumber(options);

                    } else {
                        // The number was refused, so another attempt is allowed.
                        canSendNumber = true;
                        jumpingBeans.stopJumping();
                        new AlertUtil().showCustomAlert(this, "Number Not Found");
                    }
                }).execute(requestUrl);

            } else if (codeSent && Connectivity.isConnected(this) &&
                    editText.getText().toString().trim().length() > 0) {

                vib();
                jumpingBeans = JumpingBeans.with(button).appendJumpingDots().build();
                pageName = "MobileRegistration2";

                // Pairs the id from onCodeSent with the code as typed; Firebase decides whether
                // they match.
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, editText.getText().toString());

                mAuth.signInWithCredential(credential).addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        jumpingBeans.stopJumping();

                        if (task.isSuccessful()) {

                            Log.d(TAG, "signInWithCredential:success");

                            FirebaseUser user = task.getResult().getUser();
                            Log.e(TAG, "succ");
                            uuid = user.getUid();
                            // success login
                            success();
                        } else {

                            Log.w(TAG, "signInWithCredential:failure", task.getException());

                            // Only a wrong code gets an alert; other failures are just logged, and
                            // the user may press again.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                new AlertUtil().showCustomAlert(getApplicationContext(), "Invalid OTP");
                            }
                            Log.e(TAG, "error");
                        }
                    }
                });
            }

            // Runs after either branch, so an offline press always shows the snackbar.
            if (!Connectivity.isConnected(this)) {
                new AlertUtil().noInternetSnackBar(this);
            }
        });
    }

    /**
     * Gives a 100 ms buzz; API 26 and later need a VibrationEffect, while older versions take the
     * duration directly.
     */
    private void vib() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }

    final void success() {

        // For number 12345 and uid abc, the URL ends with
        // &JSONData={}&JSONUser={"MobileNo":"12345","UID":"abc"}.
        String checkUrl = otpCheckURL
                + "MobileRegistration5"
                + "&JSONData={}"
                + "&JSONUser={\"MobileNo\":\""
                + MNo
                + "\",\"UID\":\""
                + uuid + "\"}";

        new Data.AsyncTsk(s -> {
            new L().info("login reply:\t" + s);

            // A bare N reply shows an alert; that text then fails JSON parsing and lands in the
            // catch below.
            if (s.trim().equals("N")) {
                new AlertUtil().showCustomAlert(this, "Invalid OTP");
            }

            try {
                // A success reply is an array whose first object carries Status and the profile
                // fields; any other Status leaves the screen as it is.
                JSONArray jsonArray = new JSONArray(s);
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                if (jsonObject.optString("Status").equals("Y")) {
                    jumpingBeans.stopJumping();
                    // Stores the profile row whose presence NavigationActivity checks on launch to
                    // decide the user is logged in.
                    loginDB.insert(jsonObject.optString("MB_CODE"),
                            jsonObject.optString("UID"),
                            jsonObject.optString("MobileNo"),
                            jsonObject.optString("Img"),
                            jsonObject.optString("NM"),
                            jsonObject.optString("TP")
                    );

                    new AlertUtil().showCustomAlert(this, "Welcome " + jsonObject.optString("NM"));
                    startActivity(new Intent(this, NavigationActivity.class));
                    // Finishing removes the login screen from the back stack.
                    finish();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                jumpingBeans.stopJumping();
            }
        }).execute(checkUrl);
    }

    @Override
    public void onBackPressed() {
        // The first press only warns. The flag stays set, so any later press finishes the
        // activity.
        if (!back) {
            Snackbar.make(findViewById(android.R.id.content), "press back again to quit",
                    Snackbar.LENGTH_SHORT).show();
            back = true;
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opened here and closed only in onDestroy, so the database stays open across pauses while
        // the activity lives.
        loginDB.openDB();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginDB.closeDB();
    }
}
