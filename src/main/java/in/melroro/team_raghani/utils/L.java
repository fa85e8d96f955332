/*
 * Writes info-level log lines under the "response" tag, each prefixed by a tab.
 */
package in.melroro.team_raghani.utils;

import android.util.Log;

public class L {
	public void info(final String message) {
		Log.i("response", "\t" + message);
	}
}
