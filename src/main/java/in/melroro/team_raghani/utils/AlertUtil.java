/*
 * Shows short messages to the user: two toast variants and an attention toast built from custom
 * layouts, plus two snackbars on an activity's content view, each with a Settings action. Every
 * method receives the context or activity it should use and keeps no state of its own, even though
 * the class extends AppCompatActivity.
 */
package in.melroro.team_raghani.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import in.melroro.team_raghani.R;

public class AlertUtil extends AppCompatActivity {

	/**
	 * Inflates the toast layout with no parent, puts the message in its text view, and shows it
	 * centred vertically, 300 pixels below centre, for the short duration.
	 */
	public void showCustomAlert(final Context context, final String Message) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.toast, null);
		TextView txt = ll.findViewById(R.id.textToast);
		txt.setText(Message);
		Toast toast = new Toast(context);
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 300);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Same as the two-argument version, but the caller's duration goes to Toast.setDuration, which
	 * takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void showCustomAlert(final Context context, final String Message, final int duration) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.toast, null);
		TextView txt = ll.findViewById(R.id.textToast);
		txt.setText(Message);
		Toast toast = new Toast(context);
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 300);
		toast.setDuration(duration);
		toast.show();
	}

	/**
	 * Uses the attention layout with its own text view id, centred at 150 pixels below centre, and
	 * always shows for the long duration.
	 */
	public void attnAlert(final Context context, final String Message) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.attn_toast, null);
		TextView txt = ll.findViewById(R.id.textToast1);
		txt.setText(Message);
		Toast toast = new Toast(context);
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER, 0, 150);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * The snackbar attaches to android.R.id.content, so the activity must already have its content
	 * view set.
	 */
	public void noInternetSnackBar(final Activity activity) {
		Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Your internet is not working", Snackbar.LENGTH_LONG);
		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.setAction("Settings", v -> {
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			// Opens a settings screen by its explicit component name. On devices without that
			// activity, the wireless settings open instead.
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		snackbar.show();
	}

	/**
	 * The Settings action opens the system location settings directly, with no fallback if that
	 * screen is missing.
	 */
	public void locationAlert(final Activity activity) {
		Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "Please turn on Location", Snackbar.LENGTH_LONG);
		snackbar.setActionTextColor(Color.YELLOW);
		snackbar.setAction("Settings", view -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
		snackbar.show();
	}
}
