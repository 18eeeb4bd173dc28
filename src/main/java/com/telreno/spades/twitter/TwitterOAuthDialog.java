/*
 * Hosts a TwitterOAuthView in a game-themed dialog and starts the OAuth flow when the dialog
 * starts, using the consumer key, secret and callback URL from string resources and passing the
 * login system as the listener for the result.
 */
package com.telreno.spades.twitter;

import android.app.Dialog;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

/**
 * Dialog hosting the Twitter OAuth view.
 */
public class TwitterOAuthDialog extends Dialog {

	private final SRActivity activity;
	private TwitterOAuthView view;
	private boolean oauthStarted;
	private Twitter2LoginSystem twitterLoginSystem;

	private static final boolean DUMMY_CALLBACK_URL = false;

	public TwitterOAuthDialog(SRActivity activity, Twitter2LoginSystem twitterLoginSystem) {
		super(activity, R.style.GameDialogTheme);
		this.activity = activity;
		this.twitterLoginSystem = twitterLoginSystem;
		view = new TwitterOAuthView(activity);
		view.setDebugEnabled(true);
		setContentView(view);
		oauthStarted = false;
	}

	/**
	 * onStart runs each time the dialog is shown, so the OAuth flow restarts on every show.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		oauthStarted = true;
		view.start(activity.getString(R.string.twitter_consumer_key), activity.getString(R.string.twitter_consumer_secret), activity.getString(R.string.twitter_callback_url), DUMMY_CALLBACK_URL, twitterLoginSystem);
	}

}
