/*
 * A Box inflated from follow_box whose image button follows a fixed Twitter account through
 * twitter4j. The constructor builds a Twitter client from the activity's stored access token and
 * the app's consumer key and secret string resources. Each click starts a new FollowTask, which
 * calls createFriendship off the UI thread. When that call returns a user, the task logs the
 * account's follower count and shows it in a toast.
 */
package com.telreno.spades.view;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telreno.spades.R;
import com.telreno.spades.SRActivity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class FollowButtonBox extends Box {

	private static final String TAG = FollowButtonBox.class.getSimpleName();


	private String screenName="examplecardgame";

	private Twitter twitter;

	
	public FollowButtonBox(final SRActivity activity) {
		super(activity, R.layout.follow_box);

		// If the activity returns a null token, the builder chain below throws a
		// NullPointerException at getToken.
		final AccessToken accessToken = activity.getTwitterAccessToken();

		final ConfigurationBuilder builder = new ConfigurationBuilder();
		final Configuration conf = builder.setOAuthAccessToken(accessToken.getToken())
				.setOAuthAccessTokenSecret(accessToken.getTokenSecret())
				.setOAuthConsumerKey(activity.getString(R.string.twitter_consumer_key))
				.setOAuthConsumerSecret(activity.getString(R.string.twitter_consumer_secret))
				.setDebugEnabled(true).build();
		twitter = new TwitterFactory(conf).getInstance();

		final ImageButton btn = (ImageButton) view.findViewById(R.id.twitterFollowBtn);
		ViewHelper.attach(btn);

		btn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// A new task is made on every click because an AsyncTask instance can be executed
				// only once.
				final FollowTask followTask = new FollowTask();
				followTask.execute();
			}
		});
		
		
	}

	class FollowTask extends AsyncTask<Void, Void, User> {

		@Override
		protected User doInBackground(final Void... voids) {

			// If the call fails, user stays null, and onPostExecute then has nothing to report.
			User user = null;
			try {
				user = twitter.createFriendship(screenName);
			} catch (final TwitterException e) {

			}
			return user;
		}

		@Override
		protected void onPostExecute(final User user) {
			// onPostExecute runs on the UI thread, which is why the Toast can be shown from here.
			if (user != null) {
				final int followersCount = user.getFollowersCount();
				Log.i(TAG, " " + followersCount + " users are following " + screenName + " including you");
				Toast.makeText(activity,"You are now following " + screenName + " with " + followersCount + " others.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
