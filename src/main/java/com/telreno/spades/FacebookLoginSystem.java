/*
 * Connects the game activity to the Facebook SDK for login, the player's name, friend lists,
 * partner invitations and challenges, using asynchronous Graph requests and SDK dialogs whose
 * callbacks report back to the activity. One CallbackManager, made in the constructor, receives
 * the login result and the result of every game request dialog, so the host activity must forward
 * its onActivityResult here. A login that includes the friends permission passes the token on,
 * fetches the name and prunes older app requests. Without that permission, a DELETE is sent to the
 * user's permissions and the user is logged out. The lifecycle hooks do nothing.
 */
package com.telreno.spades;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookLoginSystem extends AbstractSocialLoginSystem {

    private final static String TAG = FacebookLoginSystem.class.getSimpleName();

    /**
     * Orders friend profiles by their name field; optString turns a missing name into an empty
     * string, so such profiles sort first. The comparison is case-sensitive, so "bob" sorts after
     * "Zoe".
     */
    final Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            String lhsName = lhs.optString("name");
            String rhsName = rhs.optString("name");
            return lhsName.compareTo(rhsName);
        }
    };
    /**
     * Shared by the login callback and by every GameRequestDialog made in invite and
     * showChallenge; their results only arrive once onActivityResult passes them in.
     */
    private CallbackManager callbackManager;

    public FacebookLoginSystem(final SRActivity activity) {
        super(activity);
        FacebookSdk.sdkInitialize(activity);
        callbackManager = CallbackManager.Factory.create();

        // Registered once per instance; each later login started with logInWithReadPermissions
        // reports back through these three methods.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        handleAccessToken(accessToken);
                    }

                    @Override
                    public void onCancel() {
                        activity.showLoginError("Login canceled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // The SDK's exception message is shown to the user as the reason.
                        activity.showLoginError("Unable to login using facebook. \n\nReason: " + e.getMessage());
                    }
                });
    }

    /**
     * Accepts the token only when user_friends is among its granted permissions. In that case the
     * name is requested in the background, and the token goes to the activity without waiting for
     * it, so the activity may get the token before the name. Otherwise a DELETE on /me/permissions
     * is sent, the user is logged out when it completes, and a login error is shown at once.
     */
    private void handleAccessToken(final AccessToken accessToken) {
        if (accessToken.getPermissions().contains("user_friends")) {
            String token = accessToken.getToken();
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            // A failed request gives no object, and the name stays unset.
                            if (object != null) {
                                String name = object.optString("name");
                                activity.setLoginName(name);
                            }
                            Log.i(TAG, "Name Response:" + object);
                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the Graph response to the name field.
            parameters.putString("fields", "name");
            request.setParameters(parameters);
            request.executeAsync();

            activity.setLoginData(token);
            // Older app requests are pruned on every login that has the friends permission.
            deleteOldRequests();
        } else {
            // Built with the SDK's current token rather than the token passed in.
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/permissions",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            JSONObject object = graphResponse.getJSONObject();
                            Log.i(TAG, "delete permission result:" + object);
                            // Logout waits for the DELETE, whatever its result; with the current
                            // token then cleared, the next login call opens the login flow instead
                            // of reusing the token.
                            logout();
                        }
                    });
            request.setHttpMethod(HttpMethod.DELETE);
            request.executeAsync();
            // Shown at once, before the DELETE completes.
            activity.showLoginError("Friends list permission was not granted.\n\nThis app requires this permission to be able to invite friends.");
        }
    }

    @Override
    public void login() {
        if (AccessToken.getCurrentAccessToken() != null) {
            handleAccessToken(AccessToken.getCurrentAccessToken());
        } else {
            LoginManager.getInstance().logInWithReadPermissions(
                    activity,
                    Arrays.asList("public_profile", "user_friends"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this call, neither login nor game request dialogs report a result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public void logout() {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
    }

    @Override
    public void invalidateAndTry(String token) {
        logout();
        login();
    }

    /**
     * Takes a comma-separated list of app request ids and looks up only the last one; for
     * "11,22,33" a GET is sent to "/33". The activity receives that request's data field, or null
     * when the input is null or the response has no JSON object.
     */
    public void findActiveInvitation(final String objIds) {
        if (objIds == null) {
            activity.setActiveInvitation(null);
        } else {
            String[] idList = objIds.split(",");
            Log.i(TAG, "finding objIds = " + objIds);
            // split drops trailing empty strings, so this case arises for input made only of
            // commas, such as ",,".
            if (idList.length == 0) {
                activity.setActiveInvitation(null);
            } else {
                GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/" + idList[idList.length - 1],
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse graphResponse) {
                                JSONObject object = graphResponse.getJSONObject();
                                Log.i(TAG, "apprequest result:" + object);
                                if (object == null) {
                                    activity.setActiveInvitation(null);
                                } else {
                                    // Requests sent by invite carry the invitation id as data;
                                    // those sent by showChallenge carry "c_" plus the challenge
                                    // id.
                                    activity.setActiveInvitation(object.optString("data"));
                                }
                            }
                        });
                request.setHttpMethod(HttpMethod.GET);
                request.executeAsync();
            }
        }
    }

    @Override
    public void invite(final JSONObject invitation) {
        final String invitationId = invitation.optString("invitationId");
        // Each call makes a new dialog and callback, each registered on the shared
        // callbackManager.
        final GameRequestDialog requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(this.callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        String id = result.getRequestId();
                        Log.i(TAG, "Request Sent:" + id);
                        activity.onStartCountdown(invitation);
                        Toast.makeText(activity.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
                    }

                    public void onCancel() {
                        activity.cancelInvite();
                        Toast.makeText(activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                    }

                    public void onError(FacebookException error) {
                        Log.e(TAG, "Error", error);
                        if (error instanceof FacebookOperationCanceledException) {
                            Toast.makeText(activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                        }

                        activity.cancelInvite();
                    }
                });

        String partnerLoginSystemId = invitation.optString("partnerLoginSystemId");
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage("Lets play Spades together and smash our opponents!")
                .setTitle("Play as partners")
                .setData(invitationId)
                .setActionType(GameRequestContent.ActionType.SEND)
                .setTo(partnerLoginSystemId)
                .setObjectId(this.activity.getPartnerRequestObjectId())
                .build();
        requestDialog.show(content);
    }

    @Override
    public void queryFriends(final SocialQueryCallback<List<JSONObject>> callback) {
        Bundle bundle = new Bundle();
        bundle.putString("fields", "picture,name,id");
        GraphRequest friendsRequest = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray result, GraphResponse graphResponse) {
                        Log.i(TAG, "FriendsRequest result:" + result);
                        // A failed request gives no array: the list of friends is empty.
                        if (result == null) {
                            result = new JSONArray();
                        }
                        List<JSONObject> profiles = new ArrayList<JSONObject>(result.length());
                        for (int i = 0; i < result.length(); i++) {
                            profiles.add(result.optJSONObject(i));
                        }
                        Collections.sort(profiles, comparator);
                        callback.onResult(profiles);
                    }
                });
        friendsRequest.setParameters(bundle);
        friendsRequest.setHttpMethod(HttpMethod.GET);
        friendsRequest.executeAsync();
    }

    /**
     * Sends a DELETE for one app request id; the response is only logged, and nothing is reported
     * to the activity.
     */
    public void removeInvitation(final String objId) {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + objId,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        JSONObject object = graphResponse.getJSONObject();
                        Log.i(TAG, "delete apprequest result:" + object);
                    }
                });
        request.setHttpMethod(HttpMethod.DELETE);
        request.executeAsync();
    }

    /**
     * Lists the user's app requests with id, data and creation time, then deletes each entry after
     * the first in the returned order through removeInvitation. With three requests, the entries
     * at indexes 1 and 2 are deleted; with zero or one, nothing is.
     */
    public void deleteOldRequests() {
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id,data,created_time");
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/apprequests",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        JSONObject object = graphResponse.getJSONObject();
                        if (object != null) {
                            Log.i(TAG, "apprequests result:" + object);
                            JSONArray result = object.optJSONArray("data");
                            // Keeps the first request and removes the rest
                            for (int i = 1; i < result.length(); i++) {
                                JSONObject invitation = result.optJSONObject(i);
                                String id = invitation.optString("id");
                                removeInvitation(id);
                            }
                        }
                    }
                });
        request.setParameters(bundle);
        request.setHttpMethod(HttpMethod.GET);
        request.executeAsync();
    }

    @Override
    public void showChallenge(String partnerId, final String challengeId) {
        final GameRequestDialog requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(this.callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        String id = result.getRequestId();
                        Log.i(TAG, "Request Sent:" + id);
                        activity.commitChallenge(challengeId);
                        Toast.makeText(activity.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
                    }

                    public void onCancel() {
                        Toast.makeText(activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                    }

                    public void onError(FacebookException error) {
                        Log.e(TAG, "Error", error);
                        if (error instanceof FacebookOperationCanceledException) {
                            Toast.makeText(activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage("Lets compare scores after playing the same deals!")
                .setTitle("Spades Reflex Challenge!")
                .setData("c_" + challengeId)
                .setActionType(GameRequestContent.ActionType.TURN)
                .setTo(partnerId)
                .build();
        requestDialog.show(content);
    }
}
