/*
 * Signs in with a GoogleApiClient using the Plus API and turns the connected account into an OAuth
 * token for the game's login server. login connects the client, and onConnected starts a
 * background task that reads the account and display names and fetches the token, which reaches
 * the activity through setLoginData. A connection failure with a resolution starts a sign-in
 * activity under RC_SIGN_IN, and a token error the user can fix starts one under
 * MY_ACTIVITYS_AUTH_REQUEST_CODE. onActivityResult, which the host activity must forward, resumes
 * the matching step. Friend queries, invites and challenges do nothing here.
 */
package com.telreno.spades;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class GooglePlusLoginSystem extends AbstractSocialLoginSystem implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GooglePlusLoginSystem.class.getSimpleName();
    /**
     * Must differ from the auth request code, since onActivityResult tells the two flows apart
     * only by the request code.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Request code used to recover from auth token errors.
     */
    private static final int  MY_ACTIVITYS_AUTH_REQUEST_CODE = 1;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a sign-in resolution activity is open, so another connection failure does not
     * start a second one; cleared when its result arrives, OK or not.
     */
    private boolean mIntentInProgress;

    public GooglePlusLoginSystem(SRActivity activity) {
        super(activity);
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    @Override
    public void login() {
        mGoogleApiClient.connect();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // On success, sign-in resumes by connecting again, and an auth recovery fetches the token
        // again with nothing to clear. On failure, a refused auth recovery shows an error, while a
        // refused sign-in only clears the flag and leaves the client unconnected.
        if (responseCode == Activity.RESULT_OK) {
            if (requestCode == RC_SIGN_IN) {
                mIntentInProgress = false;
                // Skips a second connect while one is already underway.
                if (!mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
            } else if (requestCode == MY_ACTIVITYS_AUTH_REQUEST_CODE) {
                getAndUseAuthTokenInAsyncTask(null);
            }
        } else {
            if (requestCode == MY_ACTIVITYS_AUTH_REQUEST_CODE) {
                this.activity.showDisconnectedError("Access denied!\n\nSpades Reflex was not granted access to the Google+ account");
            } else if (requestCode == RC_SIGN_IN) {
                mIntentInProgress = false;
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void logout() {
        // Only disconnects the client; no cached token is cleared here.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Every connection, including a reconnect after onConnectionSuspended, fetches a fresh
        // token.
        getAndUseAuthTokenInAsyncTask(null);
    }

    /**
     * Clears the old token, if any, and fetches a new auth token in the background.
     * The token is passed to the activity, or the activity is told that no login is possible,
     * unless a recovery activity was started, whose result fetches the token again.
     */
    void getAndUseAuthTokenInAsyncTask(final String oldToken) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Set when a recovery activity was started, so onPostExecute does not report the
            // missing token as a failure; that activity's result fetches the token again.
            private boolean recovering;

            @Override
            protected String doInBackground(Void... params) {
                String token = null;

                try {
                    // Clearing the rejected token from the cache keeps getToken from returning it
                    // again.
                    if (oldToken != null) {
                        GoogleAuthUtil.clearToken(activity, oldToken);
                    }
                    String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                    Person currentPerson = Plus.PeopleApi
                            .getCurrentPerson(mGoogleApiClient);
                    if (currentPerson != null) {
                        // Called on the background thread, unlike setLoginData, which runs on the
                        // main thread in onPostExecute.
                        activity.setLoginName(currentPerson.getDisplayName());
                    }

                    Log.d(TAG, "Account Name:" + accountName);
                    // The "oauth2:" prefix followed by space-separated scope URLs asks for one
                    // access token that covers both scopes.
                    final String scopes = "oauth2:"
                            + "https://www.googleapis.com/auth/plus.login"
                            + " " + "https://www.googleapis.com/auth/plus.me";
                    Log.d(TAG, "Login with " + accountName + " using "
                            + scopes);

                    // getToken() blocks, so it is called on this
                    // background thread.
                    token = GoogleAuthUtil.getToken(activity, accountName,
                            scopes);
                } catch (final GooglePlayServicesAvailabilityException playEx) {
                    // Dialogs are created and shown on the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the auth request code, so a successful fix comes back through
                            // onActivityResult and fetches the token again. recovering stays false
                            // in this branch, so onPostExecute still reports that no login server
                            // is up.
                            Dialog alert = GooglePlayServicesUtil.getErrorDialog(
                                    playEx.getConnectionStatusCode(),
                                    activity,
                                    MY_ACTIVITYS_AUTH_REQUEST_CODE);
                            alert.show();
                        }
                    });
                } catch (UserRecoverableAuthException userAuthEx) {
                    recovering = true;
                    // Start the user recoverable action using the intent
                    // returned by
                    // getIntent()
                    activity.startActivityForResult(
                            userAuthEx.getIntent(),
                            MY_ACTIVITYS_AUTH_REQUEST_CODE);
                } catch (IOException transientEx) {
                    // Network or server error
                    Log.e(TAG, "Error while Getting auth key", transientEx);
                } catch (GoogleAuthException authEx) {
                    // Both this and the network error leave the token null, so onPostExecute
                    // reports that no login server is up.
                    Log.e(TAG, "Error while Getting auth key", authEx);
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                if (token == null) {
                    if (!recovering) {
                        activity.noLoginServerUp();
                    }
                } else {
                    activity.setLoginData(token);
                }
            }

        };
        // A new task is built on each call, since an AsyncTask runs only once.
        task.execute((Void) null);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; the next onConnected fetches a token again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolvable failure with no resolution open starts one. A failure without a resolution
        // reports that no login server is up. A resolvable failure while a resolution is open is
        // ignored until that resolution returns.
        if (!mIntentInProgress && result.hasResolution()) {
            try {
                mIntentInProgress = true;
                result.startResolutionForResult(activity, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        } else if (!result.hasResolution()) {
            activity.noLoginServerUp();
        }
    }

    @Override
    public void invalidateAndTry(String token) {
        getAndUseAuthTokenInAsyncTask(token);
    }

    @Override
    public void queryFriends(final SocialQueryCallback<List<JSONObject>> callback) {
    }

    @Override
    public void invite(final JSONObject invitation) {
    }

    @Override
    public void showChallenge(String partnerId, final String challengeId) {
    }
}
