/*
 * Talks to the login servers over HTTPS. Each request builds a JSON action, and a LoginTask posts
 * it in the background to the candidate URLs in order until one returns a non-empty body. The URL
 * list is the lines of a stored app file followed by one URL chosen by build type. Results come
 * back on the main thread to the callbacks in reflexLogin and addSubscription, which hand the
 * parsed reply to the online interaction or the activity.
 */
package com.telreno.spades.service.online;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.telreno.spades.BuildConfig;
import com.telreno.spades.SRActivity;
import com.telreno.spades.service.Interaction;
import com.telreno.spades.service.offline.JSONUtil;
import com.telreno.spades.util.Purchase;
import com.telreno.spades.util.SRInAppPurchaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class SRLoginHelper {

    private static final int DEFAULT_BUFFER_SIZE = 4096;
    private static final String F_LOGIN_URLS = "newLoginUrls";
    private static final String TAG = SRLoginHelper.class.getSimpleName();
    private final SRActivity activity;

    public SRLoginHelper(SRActivity activity) {
        this.activity = activity;
    }

    /**
     * The data field is the first letter of the login system's enum name followed by the OAuth
     * data, so a constant named Xyz with data abc gives Xabc; if every URL fails, the activity is
     * told no login server is up.
     */
    public void reflexLogin(Interaction.LoginSystem loginSystem, String oAuthData, OnlineInteraction onlineInteraction) {
        JSONObject loginAction = new JSONObject();
        JSONUtil.put(loginAction, "actionName", "Login");
        JSONUtil.put(loginAction, "gameType", "Spades");
        JSONUtil.put(loginAction, "device", "Android");
        String oauthKey = loginSystem.name().charAt(0) + oAuthData;
        JSONUtil.put(loginAction, "data", oauthKey);

        List<String> urls = loginUrls(activity);

        LoginTask task = new LoginTask(loginAction) {
            @Override
            protected void onPostExecute(LoginResult result) {
                Log.i(TAG, "Login Response " + result);

                if (result.success) {
                    onlineInteraction.tokenResponseWithSocketToken(JSONUtil.parse(result.loginData));
                } else {
                    activity.noLoginServerUp();
                }
            }
        };
        task.execute(urls.toArray(new String[0]));
    }

    /**
     * On success the purchase is consumed and the server reply is fired as an event; on failure
     * nothing is reported.
     */
    public void addSubscription(Interaction.LoginSystem loginSystem, String oAuthData,
                                final  SRInAppPurchaseHelper purchaseUtil, final Purchase purchase) {
        JSONObject loginAction = new JSONObject();
        JSONUtil.put(loginAction, "actionName", "Subscribe");
        String oauthKey = loginSystem.name().charAt(0) + oAuthData;
        JSONUtil.put(loginAction, "loginData", oauthKey);
        JSONUtil.put(loginAction, "receiptData", purchase.getOrderId());
        // The day count is fixed at 365, and both device fields carry the device model.
        JSONUtil.put(loginAction, "numberOfDays", Integer.valueOf(365));
        JSONUtil.put(loginAction, "gameType", "Spades");
        JSONUtil.put(loginAction, "subscribedVia", Build.MODEL);
        JSONUtil.put(loginAction, "subscriptionDevice", Build.MODEL);

        List<String> urls = loginUrls(activity);

        LoginTask task = new LoginTask(loginAction) {
            @Override
            protected void onPostExecute(LoginResult result) {
                Log.i(TAG, "Subscribe Response " + result);

                if (result.success) {
                    purchaseUtil.consumeSubscription(purchase);
                    JSONObject e = JSONUtil.parse(result.loginData);
                    activity.fireEvent(e);
                }
            }
        };
        task.execute(urls.toArray(new String[0]));
    }

    /**
     * Host names are checked as the platform checks them.
     */
    static final javax.net.ssl.HostnameVerifier VERIFY_HOST = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    /**
     * Server certificates are checked against the platform's trusted certificates, for this
     * connection alone.
     */
    private static void trustDefaultCertificates(HttpsURLConnection con) {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // No trust managers given: the platform's own are used.
            sc.init(null, null, new SecureRandom());
            con.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // On failure the connection keeps its own socket factory and the request still goes
            // ahead.
            Log.e(TAG, "Unable to connect to login.", e);
        }

    }

    /**
     * Subclasses supply onPostExecute; the request body is fixed at construction and encoded with
     * the platform default charset.
     */
    static abstract class LoginTask extends AsyncTask<String, String, LoginResult> {
        private final byte[] requestData;

        public LoginTask(JSONObject loginAction) {
            requestData = loginAction.toString().getBytes();
        }

        @Override
        protected LoginResult doInBackground(String... urls) {
            // URLs are tried in the given order; the first non-empty body wins and later URLs are
            // not contacted.
            for (String sUrl : urls) {
                HttpsURLConnection urlConnection = null;
                try {
                    Log.d(TAG, "trying login url: " + sUrl);
                    URL url = new URL(sUrl);
                    // The cast throws for a non-HTTPS URL; like any failure in this block, it is
                    // logged and the next URL is tried.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    trustDefaultCertificates(urlConnection);
                    urlConnection.setHostnameVerifier(VERIFY_HOST);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    out.write(requestData);
                    out.flush();

                    // getInputStream throws for an HTTP error status, which also moves on to the
                    // next URL.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    String loginResponse = readToString(in);

                    Log.d(TAG, "loginResponse: " + loginResponse);
                    // An empty body counts as a failure of this URL, not as a result.
                    if (loginResponse != null && !loginResponse.isEmpty()) {
                        return new LoginResult(loginResponse);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to connect to login.", e);
                } finally {
                    // Each attempt's connection is released before the next URL is tried.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            // Reached when every URL failed or the list was empty.
            return new LoginResult(false);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

    }

    /**
     * Reads 4096-character chunks with the platform default charset until the end of the stream;
     * the stream itself is left open.
     */
    public static String readToString(InputStream input) throws IOException {
        StringWriter sw = new StringWriter();
        InputStreamReader in = new InputStreamReader(input);
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        for (int n; -1 != (n = in.read(buffer)); ) {
            sw.write(buffer, 0, n);
        }
        return sw.toString();
    }

    /**
     * Stored URLs come first, so they are tried before the build-type URL; an unknown build type
     * adds nothing, so with no stored file the list can be empty and LoginTask then fails at once.
     */
    public static List<String> loginUrls(Context context) {
        List<String> loginUrls = fileToList(context, F_LOGIN_URLS);

        if ("release".equals(BuildConfig.BUILD_TYPE)) {
            // The system property points the app at another login server, e.g. on this machine.
            loginUrls.add(System.getProperty("spades.loginUrl", "https://203.0.113.10:8443"));
        } else if ("uat".equals(BuildConfig.BUILD_TYPE)) {
            loginUrls.add("https://203.0.113.11:8443"); // uat
        } else if ("dev".equals(BuildConfig.BUILD_TYPE) || "debug".equals(BuildConfig.BUILD_TYPE)) {
            loginUrls.add("https://192.168.1.4:8443");
        }

        return loginUrls;
    }

    /**
     * Each line of the app-private file becomes one URL, blank lines included; checking fileList
     * first means a missing file gives an empty list without trying to open it.
     */
    private static List<String> fileToList(Context context, String fLoginUrls) {
        List<String> urls = new ArrayList<>();
        try {
            if (Arrays.asList(context.fileList()).contains(F_LOGIN_URLS)) {
                InputStream inputStream = context.openFileInput(F_LOGIN_URLS);
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    urls.add(line);
                }
                r.close();
            }
        } catch (IOException e) {
            // return empty or whatever is in it
        }
        return urls;
    }

    /**
     * Either success with the response text or failure with null data; toString leaves out
     * loginData, so the logged responses show only the flag.
     */
    static class LoginResult {
        private final String loginData;
        private final boolean success;

        LoginResult(boolean success) {
            loginData = null;
            this.success = success;
        }

        LoginResult(String loginData) {
            this.loginData = loginData;
            this.success = true;
        }

        @Override
        public String toString() {
            return "LoginResult{" +
                    "success=" + success +
                    '}';
        }
    }
}
