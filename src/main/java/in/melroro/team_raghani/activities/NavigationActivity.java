/*
 * Serves as the home screen once a login row exists, and otherwise sends the user to
 * LoginActivity. It copies the stored login into the application object, fills an expandable
 * drawer menu from string arrays and opens the screen chosen from it. Tapping the header photo
 * starts the camera. The captured picture is uploaded to Firebase Storage, its download URL is
 * posted to the server, and on a Y reply the URL is saved to LoginDB and shown again through
 * Glide. LoginDB is opened in onStart and closed in onPause.
 */
package in.melroro.team_raghani.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.master.CustomerMaster;
import in.melroro.team_raghani.activities.master.SupplierMaster;
import in.melroro.team_raghani.activities.report.CustomerHistory;
import in.melroro.team_raghani.activities.report.CustomerOutStanding;
import in.melroro.team_raghani.activities.report.CustomerPVR;
import in.melroro.team_raghani.activities.report.PackageTarget;
import in.melroro.team_raghani.activities.report.WebReport;
import in.melroro.team_raghani.activities.transaction.DailyOrder;
import in.melroro.team_raghani.activities.transaction.OpenOrder;
import in.melroro.team_raghani.adapter.NavigationAdapter;
import in.melroro.team_raghani.databases.LoginDB;
import in.melroro.team_raghani.databases.report.CustomerDB;
import in.melroro.team_raghani.utils.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class NavigationActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Header photo; tapping it starts the camera flow.
     */
    CircleImageView profile;

    TextView name;
    DrawerLayout drawer;
    ExpandableListView listView;
    NavigationAdapter adapter;
    LoginDB loginDB;
    CustomerDB customerDB;
    AlertDialog.Builder builder;
    AlertDialog alertDialog;
    /**
     * Points at the user's picture in Firebase Storage, named after the MB code, so each upload
     * replaces the file at the same path.
     */
    StorageReference storageRef;

    /**
     * Maps each heading title to its child titles; it is handed to the adapter together with
     * heading_titles.
     */
    HashMap<String, List<String>> heading_items = new HashMap<>();
    List<String> heading_titles;
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * POST endpoint for the profile image, built in init from the Mobile_Profile page and the
     * user's details.
     */
    String url;
    String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        drawer = findViewById(R.id.drawer_layout);
        loginDB = new LoginDB(this);

        // A stored login row means the user is already signed in; without one, login comes first
        // and this screen closes.
        if (loginDB.getCount() > 0) {
            init();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    private void init() {
        // The application object must be a JSONUser, or the cast throws ClassCastException. It
        // receives the stored code, number and uid, and the busy value is reset to empty.
        JSONUser jsonUser = ((JSONUser) getApplicationContext());
        jsonUser.setMB_CODE(loginDB.getMBcode());
        jsonUser.setMobile_No(loginDB.getMobileNo());
        jsonUser.setUID(loginDB.getUID());
        jsonUser.setBusy("");
        pageName = "Mobile_Profile";
        storageRef = FirebaseStorage.getInstance()
                .getReference()
                .child("/marketBoy/" + loginDB.getMBcode() + ".jpg");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = findViewById(R.id.expandableListView);
        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // The URL is basePOSTURL followed by Mobile_Profile&, then whatever getUserDetails
        // returns.
        url = getResources().getString(R.string.basePOSTURL) + pageName + "&" + jsonUser.getUserDetails();
        customerDB = new CustomerDB(this);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        // Matches the toolbar drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        View headerLayout = navigationView.getHeaderView(0);
        name = headerLayout.findViewById(R.id.nav_text);
        profile = headerLayout.findViewById(R.id.nav_image);
        profile.setOnClickListener(v -> cameraAlert());
        name.setText(loginDB.getUserName());

        // Must come after profile is assigned, since Glide loads into it.
        loadwithGlide();

        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        // Must run before the adapter is built, since it assigns heading_titles and heading_items.
        prepareData();

        listView = findViewById(R.id.expandableListView);
        listView.setDivider(getResources().getDrawable(R.color.cardview_dark_background));
        listView.setDividerHeight(1);

        adapter = new NavigationAdapter(heading_titles, heading_items, this);
        listView.setAdapter(adapter);

        // toggle a group on click instead of the default handling
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {

            // Returning true below consumes the click, so expansion is toggled only here.
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroup(groupPosition);
            } else {
                listView.animate();
                listView.expandGroup(groupPosition);
            }

            return true;
        });

        listView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {

            // Menu actions run only for the MarketBoy user type; for other types the tap is
            // consumed and nothing opens.
            if (loginDB.getTP().equals("MarketBoy")) {
                handleMenuOne(groupPosition, childPosition);
            }

            return true;
        });
    }

    /**
     * Maps positions to screens by index, so reordering the string arrays changes which screen
     * each entry opens. In the report group, children 3 and 4 open WebReport with a title and page
     * name, and any index past 4 opens PackageTarget. In the master and transaction groups, any
     * child past 0 opens the second screen.
     */
    private void handleMenuOne(int groupPosition, int childPosition) {

        //MASTER SECTION
        if (groupPosition == 0) {
            if (childPosition == 0) {
                openActivity(new CustomerMaster());
            } else {
                openActivity(new SupplierMaster());
            }
        }

        //TRANSACTION SECTION
        if (groupPosition == 1) {
            if (childPosition == 0) {
                openActivity(new DailyOrder());

            } else {
                openActivity(new OpenOrder());
            }
        }

        //REPORT SECTION
        if (groupPosition == 2) {

            if (childPosition == 0) {
                openActivity(new CustomerPVR());

            } else if (childPosition == 1) {
                openActivity(new CustomerHistory());

            } else if (childPosition == 2) {
                openActivity(new CustomerOutStanding());
            } else if (childPosition == 3) {

                Intent intent = new Intent(this, WebReport.class);
                intent.putExtra("title", "PendingOrder CS");
                intent.putExtra("pn", "MobilePendingOrderCustomerWise_P");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (childPosition == 4) {

                Intent intent = new Intent(this, WebReport.class);
                intent.putExtra("title", "PendingOrder SP");
                intent.putExtra("pn", "MobilePendingOrderSupplierWise_P");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                openActivity(new PackageTarget());
            }
        }

        //ATTENDANCE
        if (groupPosition == 3) {
            // Any child in this group opens the attendance map.
            openActivity(new AttendanceMap());
        }

    }

    private void cameraAlert() {

        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Change Profile Photo??")
                .setMessage("Press 'OK' to open camera")
                .setPositiveButton("OK", (dialog, which) -> {

                    Intent intent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Starts the camera only when some app can handle the capture intent;
                    // otherwise the OK press does nothing more.
                    if(intent.resolveActivity(getPackageManager())!=null){
                        startActivityForResult(intent,REQUEST_IMAGE_CAPTURE);
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no output location given, the camera returns a small bitmap in the data extra, and
        // that bitmap is what gets uploaded.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap bitmap = (Bitmap) extras.get("data");

            uploadAlert(bitmap);
        }

    }

    private void uploadAlert(Bitmap bitmap) {

        final LayoutInflater factory = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View myView = factory.inflate(R.layout.image_upload, null, false);
        ImageView imageView= myView.findViewById(R.id.uploadImage);
        imageView.setImageBitmap(bitmap);

        builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        // Not cancelable, so only Upload or Cancel closes the dialog.
        builder.setCancelable(false);
        builder.setView(myView);

        builder.setPositiveButton("Upload", (dialog, which) -> {


            ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
            // Encoded as JPEG at quality 100; the bytes are then streamed to storage.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();

            InputStream inputStream = new ByteArrayInputStream(bytes);
            storageRef.putStream(inputStream)
                    .addOnSuccessListener(taskSnapshot ->
                            storageRef.getDownloadUrl().addOnCompleteListener(task -> {

                                // If the download URL cannot be fetched, nothing is posted.
                                if (!task.isSuccessful()) return;
                                new L().info("" + task.getResult());

                                // For a download URL u, the body is {"Img":"u","TP":"MarketBoy"}.
                                String poJSONData = "{\"Img\":\""
                                    + task.getResult().toString()
                                    + "\",\"TP\":\"MarketBoy\"}";

                                Attendance.PostAttn postAttn = new Attendance.PostAttn(s -> {
                                    new L().info("output image\t" + s);

                                    // The server confirms with the quoted text "Y"; only then is
                                    // the new URL stored and the header photo reloaded.
                                    if (s.equals("\"Y\"")) {

                                        loginDB.upDateImageURL(task.getResult().toString(), loginDB.getImageUrl());
                                        new L().info("url from db" + loginDB.getImageUrl());
                                        loadwithGlide();
                                    }
                                });

                                new L().info("url\t"+url);
                                postAttn.execute(url, poJSONData);
                            })
                    );
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

        alertDialog = builder.create();
        // Fixes the dialog window at 400 by 400 pixels before it is shown.
        Objects.requireNonNull(alertDialog.getWindow()).setLayout(400,400);
        alertDialog.show();
    }

    private void loadwithGlide() {
        // The same placeholder shows while loading and when the stored URL fails to load; the URL
        // is trimmed first.
        Glide.with(this)
                .applyDefaultRequestOptions(
                        new RequestOptions()
                                .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                )
                .load(loginDB.getImageUrl().trim())
                .into(profile);
    }

    /**
     * Only the class of the given instance is used; the instance itself is not attached or
     * started.
     */
    private void openActivity(Activity activity) {
        startActivity(new Intent(this, activity.getClass()));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void prepareData() {
        // Only the MarketBoy type gets menu data.
        if (loginDB.getTP().equals("MarketBoy")) {
            heading_titles = Arrays.asList(getResources().getStringArray(R.array.heading_titles));

            List<String> report_titles = Arrays.asList(getResources().getStringArray(R.array.report_items));
            List<String> transaction_titles = Arrays.asList(getResources().getStringArray(R.array.transaction_items));
            List<String> master_titles = Arrays.asList(getResources().getStringArray(R.array.master_items));
            List<String> attendance_titles = Arrays.asList(getResources().getStringArray(R.array.attendance_items));

            heading_items = new HashMap<>();

            // Keys are the heading titles, so the first four headings must differ or a later list
            // replaces an earlier one. Their order matches the group indexes in handleMenuOne.
            heading_items.put(heading_titles.get(0), master_titles);

            heading_items.put(heading_titles.get(1), transaction_titles);

            heading_items.put(heading_titles.get(2), report_titles);
            heading_items.put(heading_titles.get(3), attendance_titles);

        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Drawer items only close the drawer; navigation happens through child clicks in the
        // expandable list.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The drawer opens each time the screen resumes, so returning from a sub-screen shows the
        // menu again.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reopens the database that onPause closed when the activity comes back through onStart.
        loginDB.openDB();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loginDB.closeDB();
    }
}
