// Stand-in for TwitterOAuthView (the Twitter OAuth WebView): a made-up user authorizes at once,
// and the result is posted to the main Looper.
package com.telreno.spades.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import twitter4j.auth.AccessToken;

public class TwitterOAuthView extends View {

    public TwitterOAuthView(Context context) {
        super(context);
    }

    public void setDebugEnabled(boolean enabled) {
    }

    /**
     * Ignores the keys and callback URL and never calls onFailure; the real view uses them for the
     * OAuth flow and reports failed steps.
     */
    public void start(String consumerKey, String consumerSecret, String callbackUrl, boolean dummyCallbackUrl,
                      final Listener listener) {
        final AccessToken accessToken = new AccessToken("made-up-twitter-token", "made-up-twitter-secret", 100001L) {
            @Override
            public String getScreenName() {
                return "sam_player";
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(TwitterOAuthView.this, accessToken);
            }
        });
    }

    public interface Listener {
        void onSuccess(TwitterOAuthView view, AccessToken accessToken);

        void onFailure(TwitterOAuthView view, Result result);
    }

    public enum Result {
        SUCCESS, CANCELLATION, REQUEST_TOKEN_ERROR, AUTHORIZATION_ERROR, ACCESS_TOKEN_ERROR
    }
}
