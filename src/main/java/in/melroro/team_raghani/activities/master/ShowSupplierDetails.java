/*
 * Shows one supplier's stored details, read by the code passed in the "id" extra, and lets the
 * user dial any of its phone numbers. The call buttons, and any copied text that holds digits
 * while the screen is resumed, all pass a number to editNumber. editNumber opens a non-cancelable
 * dialog where the number can be edited, checkText labels its digit count, and the call button
 * starts an ACTION_CALL intent once CALL_PHONE is granted. ETisShown stops a second dialog from
 * opening while one is up, and hasClip makes registering and removing the clipboard listener safe
 * to repeat across onCreate, onResume, onPause and onDestroy. A call-state listener is attached
 * when the SIM is ready and detached in onDestroy.
 */
package in.melroro.team_raghani.activities.master;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.ViewGroup;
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
import in.melroro.team_raghani.databases.master.SupplierMasterDB;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.PhoneStateListener;

import java.util.Locale;

public class ShowSupplierDetails extends AppCompatActivity
{
    /**
     * numberCount is not part of sm_details; editNumber binds it to the dialog's label each time
     * it inflates the dialog.
     */
    TextView supplierName,numberCount;
    EditText address, city, pin, landLine, gstNo, prop1Name, prop1Mob,
            prop2Name, prop2Mob, acc1Name, acc1Mob, acc2Name,
            acc2Mob, sales1Name, sales1Mob, sales2Name,
            sales2Mob ;
    ImageButton prop1B,prop2B,acc1B,acc2B,sm1B,sm2B,landLineB;
    SupplierMasterDB supplierMasterDB;
    /**
     * Request code sent with every CALL_PHONE request that getCallPermissions makes.
     */
    final int Request_code = 100;
    ClipboardManager clipboard;
    ClipboardManager.OnPrimaryClipChangedListener mPrimaryClipChangedListener;
    /**
     * True while mPrimaryClipChangedListener is registered, so register and unregister each act at
     * most once in a row.
     */
    boolean hasClip =false;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    /**
     * The dialog's number field, rebound on each new dialog; checkText reads it.
     */
    EditText editText;
    boolean ETisShown=false;
    TelephonyManager tm;

    /**
     * Starts as a real instance, so onDestroy passes a non-null listener to tm.listen even when
     * telephony was never enabled.
     */
    private PhoneStateListener pListener =new PhoneStateListener();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_details);
        // Order matters: the views must exist before the cursor values are written into them, and
        // setTextListener must create clipboard and the listener before RegPrimaryClipChanged
        // registers it.
        getViews();
        setTextListener();
        getCallPermissions();
        tm= (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (isTelephonyEnabled())
        {
            pListener =new PhoneStateListener();
            tm.listen(pListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        RegPrimaryClipChanged();

        supplierMasterDB = new SupplierMasterDB(ShowSupplierDetails.this);
        // The caller must supply the supplier code as "id", because trim is called on it directly;
        // surrounding spaces are dropped before the lookup.
        String code = getIntent().getStringExtra("id").trim();
        Cursor cursor = supplierMasterDB.getDetails(code);
        // Only the first matching row is shown.
        cursor.moveToFirst();
        supplierName.setText(cursor.getString(cursor.getColumnIndex("spName")));
        address.setText(cursor.getString(cursor.getColumnIndex("spAddress")));
        city.setText(cursor.getString(cursor.getColumnIndex("spCity")));
        pin.setText(cursor.getString(cursor.getColumnIndex("spPin")));
        landLine.setText(cursor.getString(cursor.getColumnIndex("landLine")));
        // A number whose stored text is empty or the literal "null" is shown blank; the same rule
        // repeats for each mobile field below.
        if (landLine.getText().toString().length() == 0 || landLine.getText().toString().equals("null")) {
            landLine.setText("");
        }
        prop1Name.setText(cursor.getString(cursor.getColumnIndex("propName1")));
        prop1Mob.setText(cursor.getString(cursor.getColumnIndex("propMob1")));
        if (prop1Mob.getText().toString().length() == 0 || prop1Mob.getText().toString().equals("null")) {
            prop1Mob.setText("");
        }
        prop2Name.setText(cursor.getString(cursor.getColumnIndex("propName2")));
        prop2Mob.setText(cursor.getString(cursor.getColumnIndex("propMob2")));
        if (prop2Mob.getText().toString().length() == 0 || prop2Mob.getText().toString().equals("null")) {
            prop2Mob.setText("");
        }
        acc1Name.setText(cursor.getString(cursor.getColumnIndex("SP_ACCNT")));
        acc1Mob.setText(cursor.getString(cursor.getColumnIndex("SP_ACCNT_Mob")));
        if (acc1Mob.getText().toString().length() == 0 || acc1Mob.getText().toString().equals("null")) {
            acc1Mob.setText("");
        }
        acc2Name.setText(cursor.getString(cursor.getColumnIndex("SP_ACCNT2")));
        acc2Mob.setText(cursor.getString(cursor.getColumnIndex("SP_ACCNT_Mob2")));
        if (acc2Mob.getText().toString().length() == 0 || acc2Mob.getText().toString().equals("null")) {
            acc2Mob.setText("");
        }
        gstNo.setText(cursor.getString(cursor.getColumnIndex("GSTNo")));
        // The GST field is blanked only for the literal "null", since an empty value already shows
        // as blank.
        if (gstNo.getText().toString().equals("null")) {
            gstNo.setText("");
        }
        sales1Name.setText(cursor.getString(cursor.getColumnIndex("SP_S_MAN")));
        sales1Mob.setText(cursor.getString(cursor.getColumnIndex("SP_S_MAN_Mob")));
        if (sales1Mob.getText().toString().length() == 0 || sales1Mob.getText().toString().equals("null")) {
            sales1Mob.setText("");
        }
        sales2Name.setText(cursor.getString(cursor.getColumnIndex("SP_S_MAN2")));
        sales2Mob.setText(cursor.getString(cursor.getColumnIndex("SP_S_MAN_Mob2")));
        if (sales2Mob.getText().toString().length() == 0 || sales2Mob.getText().toString().equals("null")) {
            sales2Mob.setText("");
        }
        // All fields are filled at this point, so the cursor and database are closed; nothing else
        // in this screen reads the table.
        cursor.close();
        supplierMasterDB.close();
    }

    private boolean isTelephonyEnabled(){
        // Call-state listening happens only when a TelephonyManager exists and the SIM is ready.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Builds the clipboard listener without registering it. A copied "Tel: 12-34 56" keeps only
     * its digits, "123456", and opens the call dialog with them; a '+' is stripped too, and text
     * with no digits is ignored.
     */
    private void setTextListener() {
        clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        mPrimaryClipChangedListener =
                () -> {
                       // Ignore clips that carry no text (e.g. images or URIs)
                       if (clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemAt(0).getText() == null) {
                           return;
                       }
                       String s= clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                       String number =s.replaceAll("[^\\d]","");
                       if(number.length()>0)
                       {
                           editNumber(number);
                       }

                };

    }
    private void RegPrimaryClipChanged()
    {
        if(!hasClip) {
            //HERE WE REGISTER IT WHEN IT IS NOT REGISTERED.
            clipboard.addPrimaryClipChangedListener(mPrimaryClipChangedListener);
            hasClip=true;
        }
    }
    /**
     * Called from both onPause and onDestroy; after the first call hasClip is false, so the second
     * does nothing.
     */
    private void UnRegPrimaryClipChanged()
    {
        if(hasClip) {
            //HERE WE UNREGISTER IT WHEN YOU DONT NEED IT TO BE REGISTERED
            clipboard.removePrimaryClipChangedListener(mPrimaryClipChangedListener);
            hasClip =false;
        }
    }

    private void getViews() {
        supplierName = findViewById(R.id.SMSupplierName);
        supplierName.setSelected(true);
        address = findViewById(R.id.SMAddressField);
        city = findViewById(R.id.SMCityField);
        pin = findViewById(R.id.SMPinField);
        landLine = findViewById(R.id.SMLandline1Field);
        gstNo = findViewById(R.id.SMGST1Field);
        prop1Name = findViewById(R.id.SMProp1NameField);
        prop1Mob = findViewById(R.id.SMProp1MobileField);
        prop2Name = findViewById(R.id.SMProp2NameField);
        prop2Mob = findViewById(R.id.SMProp2MobileField);
        acc1Name = findViewById(R.id.SMAcc1NameField);
        acc1Mob = findViewById(R.id.SMAcc1MobileFiled);
        acc2Name = findViewById(R.id.SMAcc2NameField);
        acc2Mob = findViewById(R.id.SMAcc2MobileField);
        sales1Name = findViewById(R.id.SMSalesmanField);
        sales1Mob = findViewById(R.id.SMSalesmanMobField);
        sales2Name = findViewById(R.id.SMSalesman2Field);
        sales2Mob = findViewById(R.id.SMSalesman2MobField);

        //Call buttons
        prop1B = findViewById(R.id.SMCAllProp1);
        // Each button passes the field's current text, which may have been edited after loading,
        // since the fields are EditTexts.
        prop1B.setOnClickListener(v -> editNumber(prop1Mob.getText().toString()));
        prop2B = findViewById(R.id.SMCAllProp2);
        prop2B.setOnClickListener(v -> editNumber(prop2Mob.getText().toString()));
        acc1B = findViewById(R.id.SMCAllAcc1);
        acc1B.setOnClickListener(v -> editNumber(acc1Mob.getText().toString()));
        acc2B = findViewById(R.id.SMCallAcc2);
        acc2B.setOnClickListener(v -> editNumber(acc2Mob.getText().toString()));
        sm1B = findViewById(R.id.SMCallSales1);
        sm1B.setOnClickListener(v -> editNumber(sales1Mob.getText().toString()));
        sm2B = findViewById(R.id.SMCAllSales2);
        sm2B.setOnClickListener(v -> editNumber(sales2Mob.getText().toString()));
        landLineB = findViewById(R.id.SMCAllLandline);
        landLineB.setOnClickListener(v -> editNumber(landLine.getText().toString()));

        findViewById(R.id.backbuttonSMD).setOnClickListener(v -> onBackPressed());

    }

    /**
     * Runtime permission exists only from API 23 (M); below it nothing is asked. Both branches
     * request the same permission, and the rationale branch first shows an alert. When the
     * permission is already held, the call-state listener is attached instead.
     */
    private void getCallPermissions() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {

                    // Show an explanation to the user, then request the permission
                    new AlertUtil().showCustomAlert(this, "Grant permission to make outgoing calls", Toast.LENGTH_LONG);
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            Request_code);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            Request_code);
                }
            } else {
                if(isTelephonyEnabled()){
                    pListener =new PhoneStateListener();
                    tm.listen(pListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clipboard copies are watched only while this screen is in the foreground.
        RegPrimaryClipChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnRegPrimaryClipChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tm is null when the telephony service is unavailable.
        if(tm != null){
            tm.listen(pListener,PhoneStateListener.LISTEN_NONE);
        }
        UnRegPrimaryClipChanged();
    }

    /**
     * Opens the edit-and-call dialog for s. If a dialog is already showing, the new number is
     * dropped.
     */
    void editNumber(String s)
    {
        if(!ETisShown) {
            ETisShown=true;
            LayoutInflater inflater = LayoutInflater.from(ShowSupplierDetails.this);

            View view = inflater.inflate(R.layout.edit_call, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            editText = view.findViewById(R.id.editCall);
            numberCount = view.findViewById(R.id.numberCount);
            editText.setText(s);
            editText.setLayoutParams(layoutParams);
            // Returning true consumes the long press, so the field's own long-press handling never
            // runs.
            editText.setOnLongClickListener(v -> true);
            // Run once before the watcher is added, so the label matches the starting number.
            checkText();
            // All three callbacks refresh the label; beforeTextChanged still sees the old text,
            // and the later two see the new text.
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

            builder = new AlertDialog.Builder(ShowSupplierDetails.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setView(view);
            // The dialog cannot be dismissed by back or an outside tap, so it closes only through
            // the call or cancel buttons. Both reset ETisShown; without that reset the flag would
            // block every later dialog.
            builder.setCancelable(false);

            view.findViewById(R.id.callEdit).setOnClickListener(v -> {
                String call = editText.getText().toString();
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + call));

                // If no app can handle ACTION_CALL, the tap does nothing and the dialog stays
                // open.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // Without the permission, it is requested and the dialog stays open, so the
                    // user can tap call again after granting it.
                    if (ActivityCompat.checkSelfPermission(ShowSupplierDetails.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        getCallPermissions();
                    } else {
                        startActivity(intent);
                        alertDialog.dismiss();
                        ETisShown=false;
                    }
                }

            });

            view.findViewById(R.id.cancelCallEdit).setOnClickListener(v ->
            {
                ETisShown=false;
                alertDialog.dismiss();
            });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Sets the label from the field's text. "+9198" matches and gives " 5 digits", because the '+'
     * is counted; "7" gives " 1 digit"; "98 76" fails the pattern and gives " The number is
     * incorrect "; empty text gives a blank label.
     */
    private void checkText() {
        if (!editText.getText().toString().matches("[0-9+]+")) {
            if (editText.length() > 0)
                numberCount.setText(" The number is incorrect ");
            else
                numberCount.setText("");
        } else if (editText.getText().toString().trim().length() == 1)
            numberCount.setText(String.format(new Locale("en", "in")," %d digit", editText.length()));
        else
            numberCount.setText(String.format(new Locale("en", "in")," %d digits", editText.length()));

    }


    @Override
    public void finish() {
        super.finish();
        // Plays the slide-back animation, mirroring the slide-in that SupplierMaster uses when it
        // opens this screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
