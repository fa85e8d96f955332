/*
 * Shows one customer record, looked up by the intent's "id" extra, in a screen of text fields, and
 * lets the user phone any of its numbers. onCreate binds the views, builds and registers a
 * clipboard listener, asks for CALL_PHONE, and fills every field from one cursor row, blanking
 * placeholder values before it closes the cursor and database. Each call button, and any copied
 * text that still holds digits or commas once other characters are stripped, goes through
 * editNumber. editNumber opens one non-cancelable dialog where the number can be edited, checkText
 * labels it live, and the dialog's call button starts ACTION_CALL. The flags hasClip and ETisShown
 * keep the clipboard listener from being registered twice and dialogs from stacking.
 */
package in.melroro.team_raghani.activities.master;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.databases.master.CustomerMasterDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.PhoneStateListener;

import java.util.Locale;

public class ShowCustomerDetails extends AppCompatActivity {

    TextView csName;
    /**
     * Stored values are shown in editable fields, and the call buttons dial whatever text the
     * matching field holds at the moment of the tap.
     */
    EditText address, city, pin, gst,
            landLine,
            prop1Name, prop1Mob, prop2Name, prop2Mob,
            acc1Name, acc1mob, acc2Name, acc2Mob,
            sales1Name, sales1Mob, sales2Name, sales2Mob;

    ImageButton prop1B, prop2B, acc1B, acc2B, sm1B, sm2B, landLineB;
    CustomerMasterDB customerMasterDB;
    /**
     * Request code sent with every CALL_PHONE permission request made here.
     */
    final int Request_code = 101;
    private PhoneStateListener pListener;
    TelephonyManager tm;
    ClipboardManager clipboard;
    ClipboardManager.OnPrimaryClipChangedListener mPrimaryClipChangedListener;
    /**
     * True while the clipboard listener is registered, so RegPrimaryClipChanged and
     * UnRegPrimaryClipChanged can each be called repeatedly without adding or removing it twice.
     */
    boolean hasClip = false;
    /**
     * True while the call dialog is open; editNumber ignores new numbers until Cancel or a started
     * call resets it.
     */
    boolean ETisShown = false;

    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    /**
     * editText and numberCount point at the views of the most recently built dialog, and checkText
     * reads both.
     */
    EditText alertText, editText;
    TextView numberCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cm_details);

        // Order matters: setTextListener must run before RegPrimaryClipChanged because it assigns
        // both clipboard and the listener that registration uses.
        getViews();
        setTextListener();
        getCallPermissions();
        // tm is still null during getCallPermissions, so its granted branch sees
        // isTelephonyEnabled return false and registers nothing; the call-state listener is
        // registered here instead.
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Call-state listening starts only when the SIM reports SIM_STATE_READY.
        if (isTelephonyEnabled()) {

            pListener = new PhoneStateListener();
            tm.listen(pListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        customerMasterDB = new CustomerMasterDB(ShowCustomerDetails.this);
        RegPrimaryClipChanged();

        // The launching intent must carry a string "id" extra, which is trimmed before the lookup;
        // the first row of the cursor fills every field below.
        Cursor cc = customerMasterDB.getAll(getIntent().getStringExtra("id").trim());
        cc.moveToFirst();

        csName.setText(cc.getString(cc.getColumnIndex("CS_NAME")));

        address.setText(cc.getString(cc.getColumnIndex("CS_Address")));
        // Stored placeholders are compared after trimming, so a value such as "  - " counts as "-"
        // and the address is replaced with a single space. A column read as Java null leaves the
        // field empty, because TextView.setText treats null as "".
        if (address.getText().toString().trim().equals("null")
                || address.getText().toString().trim().equals("-")
                || address.getText().toString().trim().equals("-"))
            address.setText(" ");

        city.setText(cc.getString(cc.getColumnIndex("CS_City")));

        if (city.getText().toString().trim().equals("null")
                || city.getText().toString().trim().equals("-")
                || city.getText().toString().trim().equals(""))
            city.setText("");

        pin.setText(cc.getString(cc.getColumnIndex("CS_Pin")));

        if (pin.getText().toString().trim().equals("null")
                || pin.getText().toString().trim().equals("-")
                || pin.getText().toString().trim().equals(" ")) pin.setText("");

        gst.setText(cc.getString(cc.getColumnIndex("CS_GSTNO")));

        if (gst.getText().toString().trim().equals("null")
                || gst.getText().toString().trim().equals("-")
                || gst.getText().toString().trim().equals(" ")) gst.setText("");

        landLine.setText(cc.getString(cc.getColumnIndex("Landline")));

        if (landLine.getText().toString().trim().equals("null")
                || landLine.getText().toString().trim().equals("-")
                || landLine.getText().toString().trim().equals(" ")) landLine.setText("");

        prop1Name.setText(cc.getString(cc.getColumnIndex("PropName1")));

        if (prop1Name.getText().toString().trim().equals("null")
                || prop1Name.getText().toString().trim().equals("-")
                || prop1Name.getText().toString().trim().equals(""))
            prop1Name.setText("");

        prop1Mob.setText(cc.getString(cc.getColumnIndex("PropMob1")));

        // For mobile fields, whitespace-only text is also blanked, so a value of "   " becomes ""
        // and its call button later opens the dialog with an empty number.
        if (prop1Mob.getText().toString().trim().length() == 0
                || prop1Mob.getText().toString().trim().equals("null")
                || prop1Mob.getText().toString().trim().equals("-")) prop1Mob.setText("");

        prop2Name.setText(cc.getString(cc.getColumnIndex("PropName2")));

        if (prop2Name.getText().toString().trim().equals("null")
                || prop2Name.getText().toString().trim().equals("-")
                || prop2Name.getText().toString().trim().equals(" "))
            prop2Name.setText(" ");

        prop2Mob.setText(cc.getString(cc.getColumnIndex("PropMob2")));

        if (prop2Mob.getText().toString().trim().length() == 0 ||
                prop2Mob.getText().toString().trim().equals("null") ||
                prop2Mob.getText().toString().trim().equals("-")) prop2Mob.setText("");

        acc1Name.setText(cc.getString(cc.getColumnIndex("Acc1")));

        if (acc1Name.getText().toString().trim().equals("null") ||
                acc1Name.getText().toString().trim().equals("-") ||
                acc1Name.getText().toString().trim().equals(" ")) acc1Name.setText(" ");

        acc1mob.setText(cc.getString(cc.getColumnIndex("AccPh1")));

        if (acc1mob.getText().toString().trim().length() == 0
                || acc1mob.getText().toString().trim().equals("null")
                || acc1mob.getText().toString().trim().equals("-")) acc1mob.setText("");

        acc2Name.setText(cc.getString(cc.getColumnIndex("Acc2")));

        if (acc2Name.getText().toString().trim().equals("null")
                || acc2Name.getText().toString().trim().equals("-")
                || acc2Name.getText().toString().trim().equals(" ")) acc2Name.setText(" ");

        acc2Mob.setText(cc.getString(cc.getColumnIndex("AccPh2")));

        if (acc2Mob.getText().toString().trim().length() == 0
                || acc2Mob.getText().toString().trim().equals("null")
                || acc2Mob.getText().toString().trim().equals("-")) acc2Mob.setText("");

        sales1Name.setText(cc.getString(cc.getColumnIndex("CS_S_MAN")));

        if (sales1Name.getText().toString().trim().equals("null")
                || sales1Name.getText().toString().trim().equals("-")
                || sales1Name.getText().toString().trim().equals("-"))
            sales1Name.setText(" ");

        sales1Mob.setText(cc.getString(cc.getColumnIndex("CS_S_MAN_Mob")));

        if (sales1Mob.getText().toString().trim().length() == 0
                || sales1Mob.getText().toString().trim().equals("null")
                || sales1Mob.getText().toString().trim().equals("-")) sales1Mob.setText("");

        sales2Name.setText(cc.getString(cc.getColumnIndex("CS_S_MAN2")));

        if (sales2Name.getText().toString().trim().equals("null")
                || sales2Name.getText().toString().trim().equals("-")
                || sales2Name.getText().toString().trim().equals("-"))
            sales2Name.setText(" ");

        sales2Mob.setText(cc.getString(cc.getColumnIndex("CS_S_MAN_Mob2")));

        if (sales2Mob.getText().toString().trim()
                .length() == 0 || sales2Mob.getText().toString().trim()
                .equals("null") || sales2Mob.getText().toString().trim()
                .equals("-")) sales2Mob.setText("");
        // Every field has now been filled, and nothing later reads the cursor or the database, so
        // both are closed here.
        cc.close();
        customerMasterDB.close();
    }

    /**
     * Binds the views and the click handlers. Each handler reads its field's text at click time,
     * so edits typed into a field before tapping its button are what gets dialed.
     */
    private void getViews() {

        csName = findViewById(R.id.CMSupplierName);
        csName.setSelected(true);
        address = findViewById(R.id.CMAddressField);
        city = findViewById(R.id.CMCityField);
        pin = findViewById(R.id.CMPinField);
        gst = findViewById(R.id.CMGST1Field);

        landLine = findViewById(R.id.CMLandline1Field);

        prop1Name = findViewById(R.id.CMProp1NameField);
        prop1Mob = findViewById(R.id.CMProp1MobileField);

        prop2Name = findViewById(R.id.CMProp2NameField);
        prop2Mob = findViewById(R.id.CMProp2MobileField);

        acc1Name = findViewById(R.id.CMAcc1NameField);
        acc1mob = findViewById(R.id.CMAcc1MobileFiled);

        acc2Name = findViewById(R.id.CMAcc2NameField);
        acc2Mob = findViewById(R.id.CMAcc2MobileField);

        sales1Name = findViewById(R.id.CMSalesmanField);
        sales1Mob = findViewById(R.id.CMSalesmanMobField);

        sales2Name = findViewById(R.id.CMSalesman2Field);
        sales2Mob = findViewById(R.id.CMSalesman2MobField);

        prop1B = findViewById(R.id.CMCAllProp1);
        prop1B.setOnClickListener(v -> editNumber(prop1Mob.getText().toString()));

        prop2B = findViewById(R.id.CMCAllProp2);
        prop2B.setOnClickListener(v -> editNumber(prop2Mob.getText().toString()));

        acc1B = findViewById(R.id.CMCAllAcc1);
        acc1B.setOnClickListener(v -> editNumber(acc1mob.getText().toString()));

        acc2B = findViewById(R.id.CMCallAcc2);
        acc2B.setOnClickListener(v -> editNumber(acc2Mob.getText().toString()));

        sm1B = findViewById(R.id.CMCallSales1);
        sm1B.setOnClickListener(v -> editNumber(sales1Mob.getText().toString()));

        sm2B = findViewById(R.id.CMCAllSales2);
        sm2B.setOnClickListener(v -> editNumber(sales2Mob.getText().toString()));

        landLineB = findViewById(R.id.CMCAllLandline);
        landLineB.setOnClickListener(v -> editNumber(landLine.getText().toString()));

        findViewById(R.id.backbuttonCMD).setOnClickListener(v -> onBackPressed());

    }

    /**
     * On API 23 and above, asks for CALL_PHONE when it is missing, first showing an alert when the
     * system says a rationale applies. When it is already granted, the call-state listener is
     * registered if telephony is ready. Below API 23 the permission is granted at install, so
     * nothing happens.
     */
    private void getCallPermissions() {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(ShowCustomerDetails.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(ShowCustomerDetails.this, Manifest.permission.CALL_PHONE)) {
                    new AlertUtil().showCustomAlert(ShowCustomerDetails.this, "Grant permission to make outgoing calls",
                            Toast.LENGTH_LONG);
                    ActivityCompat.requestPermissions(
                            ShowCustomerDetails.this, new String[]{Manifest.permission.CALL_PHONE}, Request_code);
                } else {
                    ActivityCompat.requestPermissions(ShowCustomerDetails.this, new String[]{Manifest.permission.CALL_PHONE}, Request_code);
                }
            } else {
                if (isTelephonyEnabled()) {

                    pListener = new PhoneStateListener();
                    tm.listen(pListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        }
    }

    /**
     * Adds the listener only when it is not already registered, then sets hasClip.
     */
    private void RegPrimaryClipChanged() {
        if (!hasClip) {
            clipboard.addPrimaryClipChangedListener(mPrimaryClipChangedListener);
            hasClip = true;
        }
    }

    private void UnRegPrimaryClipChanged() {

        if (hasClip) {
            clipboard.removePrimaryClipChangedListener(mPrimaryClipChangedListener);
            hasClip = false;
        }
    }

    /**
     * Gets the clipboard service and builds the listener that turns a new clip into a call dialog.
     * For example, copying "Call +91 98765-43210" keeps only digits and commas, giving
     * "919876543210", and editNumber opens with it. Text with no digits or commas reduces to ""
     * and opens nothing.
     */
    private void setTextListener() {

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        mPrimaryClipChangedListener = () -> {
            ClipData clip = clipboard.getPrimaryClip();
            // non-text clips or clips hidden from this app are ignored
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            String copiedData = clip.getItemAt(0).getText().toString();
            // Commas survive the filter, so "123,456" reaches the dialog, where checkText reports
            // it as incorrect because its pattern allows only digits and '+'.
            copiedData = copiedData.replaceAll("[^\\d,]", "");
            if (copiedData.length() > 0) {
                editNumber(copiedData);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Passing LISTEN_NONE stops call-state callbacks for the listener that was registered,
        // whatever the SIM state is now.
        if (pListener != null) tm.listen(pListener, PhoneStateListener.LISTEN_NONE);

        // Removes the clipboard listener, so copies made after this screen closes no longer open
        // dialogs for it.
        UnRegPrimaryClipChanged();
    }

    /**
     * The null check matters because getCallPermissions can call this before onCreate assigns tm.
     */
    private boolean isTelephonyEnabled() {
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Every exit, including the back button, which goes through onBackPressed, ends here and plays
     * the reverse slide animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Builds a fresh dialog each time it opens. Because the dialog is non-cancelable, only Cancel
     * or a started call closes it, and ETisShown blocks a second dialog if a clipboard change and
     * a button tap both arrive.
     */
    void editNumber(String num) {

        if (!ETisShown) {
            ETisShown = true;

            final View alertView = LayoutInflater.from(this).inflate(R.layout.edit_call, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            editText = alertView.findViewById(R.id.editCall);
            numberCount = alertView.findViewById(R.id.numberCount);

            editText.setText(num);
            editText.setLayoutParams(params);

            // Consuming long clicks keeps the text-selection and paste popup from appearing on the
            // number field.
            editText.setOnLongClickListener(v -> true);

            // Labels the starting text before any edits, since the watcher below fires only on
            // changes.
            checkText();

            // checkText runs in all three callbacks: beforeTextChanged still sees the old text,
            // and the later two leave the label matching the new text.
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    checkText();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    checkText();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkText();
                }
            });

            builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);

            builder.setView(alertView);
            builder.setCancelable(false);

            alertView.findViewById(R.id.callEdit).setOnClickListener(v -> {

                // The edited text is dialed as "tel:" plus the number. If no activity handles
                // ACTION_CALL, the click does nothing and the dialog stays open.
                String number = editText.getText().toString();

                Intent in = new Intent(Intent.ACTION_CALL);

                String dialNumber = "tel:" + number;
                in.setData(Uri.parse(dialNumber));

                if (in.resolveActivity(getPackageManager()) != null) {

                    // Without the permission, the request is made again and the dialog stays open
                    // with ETisShown still true, so the user can tap call again once it is
                    // granted.
                    if (ActivityCompat.checkSelfPermission(ShowCustomerDetails.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        getCallPermissions();
                        return;
                    }
                    startActivity(in);
                    // The dialog is dismissed and the flag reset only after the call activity has
                    // been started.
                    alertDialog.dismiss();
                    ETisShown = false;
                }

            });

            alertView.findViewById(R.id.cancelCallEdit).setOnClickListener(v -> {
                ETisShown = false;
                alertDialog.dismiss();
            });

            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * The whole text must consist of digits or '+'. For example, "98765" shows " 5 digits", "7"
     * shows " 1 digit", "+91 98" fails on the space and shows "The number is incorrect", and empty
     * text clears the label. The count is the full text length, so "+91" shows " 3 digits".
     */
    private void checkText() {

        if (!editText.getText().toString().matches("[0-9+]+")) {

            if (editText.length() > 0) {
                numberCount.setText("The number is incorrect");
            } else {
                numberCount.setText("");
            }
        } else {

            if (editText.getText().toString().trim().length() == 1) {

                // The Locale passed to String.format sets which digit characters %d prints for the
                // count.
                numberCount.setText(String.format(new Locale("en", "in"), " %d digit", editText.length()));
            } else
                numberCount.setText(String.format(new Locale("en", "in"), " %d digits", editText.length()));
        }
    }

}
