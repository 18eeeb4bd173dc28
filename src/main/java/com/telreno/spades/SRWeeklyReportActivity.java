/*
 * Shows a weekly report for the URI that opened the activity: on each start the URI's scheme is
 * set to http, and the report is downloaded in the background and parsed as JSON behind a progress
 * dialog. A parsed object is drawn into the report layout by SRWeeklyChartHelper; a failed or
 * empty download sends the user to SRActivity instead. The back button also starts SRActivity.
 */
package com.telreno.spades;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.service.online.SRLoginHelper;
import com.telreno.spades.view.SRWeeklyChartHelper;
import com.telreno.spades.view.ViewHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class SRWeeklyReportActivity extends FragmentActivity {

    private static final String TAG = SRWeeklyReportActivity.class.getSimpleName();

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.weekly_report_activity);

        ImageButton backBtn = findViewById(R.id.navigationBackBtn);
        ViewHelper.attach(backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SRWeeklyReportActivity.this, SRActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the activity downloads the report again. Only the
        // scheme is replaced; the host, path and query stay as given.
        Uri intentUri = getIntent().getData();
        JSONAsyncTask asyncTask = new JSONAsyncTask();
        String url = intentUri.buildUpon().scheme("http").build().toString();
        Log.i(TAG, "URL:" + url);
        asyncTask.execute(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses one dialog while it is open; it cannot be cancelled, so the user waits until the
     * download ends.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Dropping the reference lets the next showProgressDialog build a new dialog.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Installs multidex support as soon as the base context exists, before onCreate runs.
        MultiDex.install(this);
    }

    class JSONAsyncTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            showProgressDialog("Downloading Weekly Report.");
        }

        @Override
        protected JSONObject doInBackground(String... urls) {

            // Tries each URL in order and returns the first non-empty response parsed as JSON; any
            // exception, from connecting to parsing, moves on to the next URL. onStart passes only
            // one URL.
            for (String sUrl : urls) {
                try {
                    Log.d(TAG, "trying login url: " + sUrl);
                    URL url = new URL(sUrl);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    InputStream in = new BufferedInputStream(
                            urlConnection.getInputStream());
                    String reportResponse = SRLoginHelper.readToString(in);
                    Log.d(TAG, "reportResponse: " + reportResponse);
                    if (reportResponse != null && !reportResponse.isEmpty()) {
                        return JSONUtil.parse(reportResponse);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to connect to login.", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            hideProgressDialog();
            // Null means no URL gave a usable response.
            if (result == null) {
                Intent intent = new Intent(SRWeeklyReportActivity.this, SRActivity.class);
                startActivity(intent);
            } else {
                TextView navBarTxt = findViewById(R.id.navigationBarTxt);
                LinearLayout weeklyReport = findViewById(R.id.weekly_report);
                SRWeeklyChartHelper.setReport(SRWeeklyReportActivity.this, navBarTxt, weeklyReport, result);
            }
        }
    }
}
