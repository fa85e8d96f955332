/*
 * Shows a server-rendered report in a full-screen WebView. onCreate reads the report name from the
 * "pn" extra, plus the optional "customerCode" and "year" extras. It builds one address per known
 * report from the report base address, the application's user details and a JSONData parameter,
 * then loads the address whose report name matches. A WebViewClient shows a progress dialog while
 * pages load, answers HTTP authentication only for the report host, and keeps navigation inside
 * the WebView. When offline, no page is loaded and a snackbar is shown instead.
 */
package in.melroro.team_raghani.activities.report;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.JSONUser;
import in.melroro.team_raghani.utils.AlertUtil;
import in.melroro.team_raghani.utils.Connectivity;
import in.melroro.team_raghani.utils.L;

public class WebReport extends AppCompatActivity {

    WebView webView;
    /**
     * Report name taken from the "pn" extra. onCreate calls trim on it, so the extra must be
     * present.
     */
    String PN;
    /**
     * Left null when the "customerCode" extra is absent. String concatenation then puts the text
     * null into the customer addresses.
     */
    String CS_CODE;
    /**
     * Left null when the "year" extra is absent, with the same effect on the package-target
     * address.
     */
    String selectedYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();

        // The fullscreen window flag and the system UI flags together hide the status bar and the
        // navigation bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_web_report);
        findViewById(R.id.backReport).setOnClickListener(view -> onBackPressed());

        webView = findViewById(R.id.reportWeb);

        PN = getIntent().getStringExtra("pn");

        if (getIntent().hasExtra("customerCode")){
            CS_CODE = getIntent().getStringExtra("customerCode");
        }

        if (getIntent().hasExtra("year")){
            selectedYear = getIntent().getStringExtra("year");
        }

        String url, pvrUrl, customerHistoryUrl, pendingOrderCustomerUrl, pendingOrderSupplierUrl,packageTargetUrl;
        // The application object is cast to JSONUser, so the app's Application class must be that
        // type. Its user details are spliced into every address as a query parameter.
        String userDetails = ((JSONUser) WebReport.this.getApplicationContext()).getUserDetails();
        // The outstanding report sends CAP 0, TP 1 and the customer code. Every address ends with
        // rc:Toolbar=False.
        url = this.getResources().getString(R.string.reportURL) + PN + "&" + userDetails + "&JSONData={\"CAP\":\"0\",\"TP\":\"1\",\"CS_CODE\":\"" + CS_CODE + "\"}&rc:Toolbar=False";
        // The PVR address sends only the customer code as JSONData.
        pvrUrl = this.getResources().getString(R.string.reportURL) + PN + "&" + userDetails + "&JSONData={\"CS_CODE\":\"" + CS_CODE + "\"}&rc:Toolbar=False";

        // The two pending-order addresses differ only in CAP, which is Customerwise or
        // Supplierwise. Neither sends a customer code.
        pendingOrderCustomerUrl = this.getResources().getString(R.string.reportURL) + PN + "&" + userDetails + "&JSONData={\"CAP\":\"Customerwise\",\"TP\":\"1\"}&rc:Toolbar=False";
        pendingOrderSupplierUrl = this.getResources().getString(R.string.reportURL) + PN + "&" + userDetails + "&JSONData={\"CAP\":\"Supplierwise\",\"TP\":\"1\"}&rc:Toolbar=False";

        customerHistoryUrl = this.getResources().getString(R.string.reportURL) + PN + "&" + userDetails + "&JSONData={\"CS_CODE\":\"" + CS_CODE + "\"}&rc:Toolbar=False";
        // The selected year is sent as the Yr field of JSONData.
        packageTargetUrl = this.getResources().getString(R.string.reportURL) + PN + "&" + userDetails + "&JSONData={\"Yr\":\"" + selectedYear + "\"}&rc:Toolbar=False";


        // Created once and reused for every page load that the client reports.
        final ProgressDialog progressDialog = new ProgressDialog(WebReport.this, R.style.AppTheme2);
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialog.setMessage("Loading Report");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        // Only the host part of the report base address is kept, so a path or query on the base
        // address does not affect matching. If no host can be parsed, this is null and every
        // challenge falls to the base call.
        final String reportHost = Uri.parse(this.getResources().getString(R.string.reportURL).trim()).getHost();

        WebViewClient client = new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                // Credentials are supplied only when the challenging host matches the report host,
                // ignoring case.
                // Other hosts get the base call, whose default is to cancel the request.
                if (host != null && reportHost != null && host.equalsIgnoreCase(reportHost)) {
                    handler.proceed("REPORT_USER_PLACEHOLDER", "REPORT_PASSWORD_PLACEHOLDER");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown on each page start the WebView reports. Because setCancelable(false) is
                // set, the user cannot dismiss it.
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismissal waits two seconds after the page finishes. The Handler is created on
                // the UI thread, so the dismiss runs there.
                new Handler().postDelayed(progressDialog::dismiss, 2000);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each link itself instead of handing it to
                // another app.
                return false;
            }

        };

        // Script and zoom support are turned on before any address is loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(client);

        if (Connectivity.isConnected(WebReport.this)) {
            int reportType;
            // The report name is first mapped to a code. An unknown name gives -1, which the
            // second switch turns into an error alert with no page loaded.
            switch (PN.trim()) {
                case "RptMobilePVR_P":
                    reportType = 1;
                    break;
                case "MobileCustomerOutstanding_P":
                    reportType = 0;
                    break;
                case "MobileCustomerHistory_P":
                    reportType = 2;
                    break;
                case "MobilePendingOrderCustomerWise_P":
                    reportType = 3;
                    break;
                case "MobilePendingOrderSupplierWise_P":
                    reportType = 4;
                    break;
                case "RptPackageTarget2_P":
                    reportType =5;
                    break;
                default:
                    reportType = -1;
                    break;

            }

            switch (reportType) {
                case 1:
                    webView.loadUrl(pvrUrl);
                    break;
                case 2:
                    webView.loadUrl(customerHistoryUrl);
                    break;
                case 0:
                    // The general outstanding address is the only one trimmed before loading.
                    webView.loadUrl(url.trim());
                    break;
                case 5:
                    webView.loadUrl(packageTargetUrl);
                    new L().info("CH: \t"+packageTargetUrl);
                    break;
                case 3:
                    webView.loadUrl(pendingOrderCustomerUrl);
                    break;
                case 4:
                    webView.loadUrl(pendingOrderSupplierUrl);
                    break;

                default:
                    new AlertUtil().showCustomAlert(WebReport.this,"Error");
                    break;
            }
        } else {

            // Offline, the dialog is never shown, because no page load starts.
            new AlertUtil().noInternetSnackBar(WebReport.this);

        }

    }


    @Override
    public void finish() {
        super.finish();
        // Reverse slide, played on every finish including back presses.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }
}
