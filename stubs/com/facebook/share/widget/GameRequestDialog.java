// Stand-in for the Facebook SDK's GameRequestDialog: every request is sent at once, gets a new id,
// and its data can be read back through GraphRequest "/<id>".
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.HashMap;
import java.util.Map;

public class GameRequestDialog {

    private static final Map<String, String> sentData = new HashMap<String, String>();
    private static long lastRequestId = 1000000;

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    /** The data of the request sent with this id, or null when this process sent none. Main thread only. */
    public static String getSentData(String requestId) {
        return sentData.get(requestId);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        final String requestId = String.valueOf(++lastRequestId);
        sentData.put(requestId, content.getData());
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new Result(requestId));
                }
            });
        }
    }

    public static final class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
