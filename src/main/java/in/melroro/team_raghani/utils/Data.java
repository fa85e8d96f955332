/*
 * Fetches the body of a URL as a string with an HTTP GET on an AsyncTask worker thread. Downloader
 * starts an Async task and waits on get(), which blocks the calling thread until the download
 * ends. AsyncTsk does the same download but passes the result to an AsyncResponse callback in
 * onPostExecute, which runs on the main thread. Both tasks read only the first URL given and
 * return "failed" when the URL is malformed or I/O fails.
 */
package in.melroro.team_raghani.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * Data is for easy asynchronous downloading of feeds
 */
public class Data {

	/**
	 * Returns the page body, "failed" when the task hit a network error, or null when the wait is
	 * interrupted or the task throws.
	 */
	public String Downloader(final String feed) {
		String feedResult = null;
		try {
			feedResult = new Async().execute(feed).get();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} catch (final ExecutionException e) {
			e.printStackTrace();
		}

		return feedResult;
	}


	public static class AsyncTsk extends AsyncTask<String, Void, String> {

		public interface AsyncResponse {
			void processFinish(String output) throws JSONException;
		}

		/**
		 * Callback given at construction; onPostExecute calls it without a null check.
		 */
		AsyncResponse del;

		public AsyncTsk(AsyncResponse del) {
			this.del = del;
		}

		@Override
		protected String doInBackground(final String... urls) {

			// Stays as the result when an exception is caught before the body is read in full.
			String result = "failed";
			new L().info("New Async: " + Thread.currentThread().getId() + "url \t" + urls[0]);
			HttpURLConnection connection = null;

			try {
				final URL url = new URL(urls[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				// Connect and read each time out after 15 seconds, which surfaces as an
				// IOException and yields "failed".
				connection.setReadTimeout(15000);
				connection.setConnectTimeout(15000);
				connection.connect();

				final InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
				final BufferedReader br = new BufferedReader(streamReader);
				final StringBuilder sb = new StringBuilder();
				String line;
				// readLine drops line terminators, so a multi-line response comes back joined into
				// one line with no separators.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				streamReader.close();
				br.close();
				result = sb.toString();

			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike; the null check covers a MalformedURLException
				// thrown before any connection existed.
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			try {
				// Receives "failed" on error just as it receives a body, so the callback must test
				// for that string; a JSONException it throws is only printed.
				del.processFinish(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Same download as AsyncTsk but with no callback; Downloader reads its result through get().
	 */
	public static class Async extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(final String... urls) {
			String result = "failed";
			new L().info("ASync Thread id: " + Thread.currentThread().getId());
			HttpURLConnection connection = null;

			try {
				final URL url = new URL(urls[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setReadTimeout(15000);
				connection.setConnectTimeout(15000);
				connection.connect();

				final InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
				final BufferedReader br = new BufferedReader(streamReader);
				final StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				streamReader.close();
				br.close();
				result = sb.toString();

			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}
	}

}
