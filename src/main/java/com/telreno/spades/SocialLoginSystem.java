/*
 * Contract the game activity uses for any social login: starting and ending a session, forwarding
 * activity results and lifecycle events, querying friends, and sending partner invitations and
 * challenges.
 */
package com.telreno.spades;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;

public interface SocialLoginSystem {

    void login();

    void onActivityResult(int requestCode, int responseCode, Intent intent);

    void onDestroy();

    void onPause();

    void onResume();

    void onSaveInstanceState(Bundle bundle);

    void onStop();

    void logout();

    void queryFriends(SocialQueryCallback<List<JSONObject>> callback);

    void invite(final JSONObject invitation);

    void invalidateAndTry(String token);

    void showChallenge(String partnerId, final String challengeId);
}
