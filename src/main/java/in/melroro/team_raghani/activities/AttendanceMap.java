/*
 * Shows the GPS provider's last known fix as "latitude, longitude" and, when the attendance button
 * is tapped, posts those coordinates for the logged-in user. onCreate wires the views and asks
 * once for fine location if it is not yet granted. onResume refreshes the shared location field
 * each time the screen comes forward. markAttendance posts only what that field holds, so a null
 * location stops the post and shows the location alert instead.
 */
package in.melroro.team_raghani.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.utils.AlertUtil;

/**
 * Shows the phone's last known location and marks attendance there.
 */
public class AttendanceMap extends AppCompatActivity {

    LocationManager locationManager;
    /**
     * Written only in onResume; with GPS on but no permission it is left as it was, null on the
     * first resume.
     */
    Location location;
    TextView locationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_map);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationText = findViewById(R.id.textLocation);

        if (!hasPermission()) {
            // The grant is picked up by the hasPermission check in onResume when the screen comes
            // forward again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
        }

        findViewById(R.id.backAttn).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.buttonAttn).setOnClickListener(v -> markAttendance());
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getLastKnownLocation is reached only after hasPermission has returned true.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();

        // Turning GPS off clears any earlier fix, so markAttendance cannot post stale coordinates.
        // The provider is checked before the permission, so the alert shows even without
        // permission.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = null;
            new AlertUtil().locationAlert(this);
        } else if (hasPermission()) {
            // Gives null when GPS has no cached fix; the text then reads "Location not found".
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        locationText.setText(location == null ? "Location not found"
                : location.getLatitude() + ", " + location.getLongitude());
    }

    private void markAttendance() {
        if (location == null) {
            new AlertUtil().locationAlert(this);
            return;
        }

        // The cast fails unless the application object is JSONUser, which supplies the user
        // segment after the page name.
        String url = getResources().getString(R.string.basePOSTURL) + "MobileAttendance_P&"
                + ((JSONUser) getApplicationContext()).getUserDetails();
        // Coordinates go in as bare JSON numbers, e.g. 12.5 and 77.25 give
        // {"Lat":12.5,"Long":77.25}.
        String json = "{\"Lat\":" + location.getLatitude() + ",\"Long\":" + location.getLongitude() + "}";

        new Attendance.PostAttn(s -> {
            // Only a reply of exactly "Y" with its JSON quotes counts as marked; a bare Y or any
            // other body shows the failure alert.
            if (s.equals("\"Y\"")) {
                new AlertUtil().attnAlert(this, "Attendance marked");
            } else {
                new AlertUtil().showCustomAlert(this, "Attendance not marked");
            }
        }).execute(url, json);
    }
}
