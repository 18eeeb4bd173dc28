/*
 * Drives Twitter sign-in through an OAuth dialog and reacts to its outcome. login() builds a
 * TwitterOAuthDialog with this object as listener and asks the activity to show it; the dialog
 * starts the OAuth view, which calls back onSuccess or onFailure. Success hands the access token
 * to the activity, and failure shows a disconnect error. Both callbacks dismiss the dialog, so
 * they depend on login() having run first. The remaining lifecycle and social hooks do nothing.
 */
package com.telreno.spades.twitter;

import android.content.Intent;
import android.os.Bundle;

import com.telreno.spades.AbstractSocialLoginSystem;
import com.telreno.spades.SRActivity;
import com.telreno.spades.SocialQueryCallback;

import java.util.List;

import org.json.JSONObject;

import twitter4j.auth.AccessToken;

public class Twitter2LoginSystem extends AbstractSocialLoginSystem implements TwitterOAuthView.Listener {

	private static final String TAG = Twitter2LoginSystem.class.getSimpleName();

	/**
	 * Set by login() and read by both OAuth callbacks.
	 */
	private TwitterOAuthDialog oAuthDialog = null;

	public Twitter2LoginSystem(SRActivity activity) {
		super(activity);
	}

	@Override
	public void login() {
		oAuthDialog = new TwitterOAuthDialog(activity, this);
		activity.showDialog(oAuthDialog);
	}

	@Override
	public void logout() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void invite(JSONObject invite) {
	}

	@Override
	public void queryFriends(SocialQueryCallback<List<JSONObject>> callback) {
	}

	@Override
	public void showChallenge(String challengedUserId, String challengeId) {
	}

	@Override
	public void onSuccess(TwitterOAuthView view, AccessToken accessToken) {
		activity.setTwitterAccessToken(accessToken);
		oAuthDialog.dismiss();
	}

	@Override
	public void onFailure(TwitterOAuthView view, TwitterOAuthView.Result result) {
		oAuthDialog.dismiss();
		activity.showDisconnectedError("Access denied!\n\nSpades Reflex was not granted access to the Twitter account");
	}

}
