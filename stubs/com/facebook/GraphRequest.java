// Stand-in for the Facebook SDK's GraphRequest: answers for the made-up user without any network,
// always on the main Looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {

    private static final String USER_ID = "100001";
    private static final String USER_NAME = "Sam Player";
    private static final List<Map<String, Object>> FRIENDS = Arrays.asList(
            friend("100004", "Carol Partner"),
            friend("100002", "Alice Partner"),
            friend("100003", "Bob Partner"));

    private final String path;
    private final Callback callback;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private HttpMethod httpMethod = HttpMethod.GET;

    private GraphRequest(String path, Callback callback, GraphJSONObjectCallback objectCallback,
                         GraphJSONArrayCallback arrayCallback) {
        this.path = path;
        this.callback = callback;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    private static Map<String, Object> friend(String id, String name) {
        Map<String, Object> url = Collections.<String, Object>singletonMap("url",
                "http://localhost/" + id + "/picture");
        Map<String, Object> friend = new HashMap<String, Object>();
        friend.put("id", id);
        friend.put("name", name);
        friend.put("picture", Collections.singletonMap("data", url));
        return friend;
    }

    /**
     * The access token is ignored here, as in the other two factories; the SDK sends it with the
     * request.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest("/me", null, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest("/me/friends", null, null, callback);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(graphPath, callback, null, null);
    }

    /**
     * Parameters are dropped here, whereas the SDK sends them with the request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Unlike the SDK, which sends the request to the Graph API over the network and returns a
     * GraphRequestAsyncTask, this stub answers from fixed data on the main Looper and returns
     * nothing.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (objectCallback != null) {
                    Map<String, Object> me = new HashMap<String, Object>();
                    me.put("id", USER_ID);
                    me.put("name", USER_NAME);
                    JSONObject object = new JSONObject(me);
                    objectCallback.onCompleted(object, new GraphResponse(object));
                } else if (arrayCallback != null) {
                    JSONArray friends = new JSONArray(FRIENDS);
                    arrayCallback.onCompleted(friends,
                            new GraphResponse(new JSONObject(Collections.singletonMap("data", friends))));
                } else {
                    callback.onCompleted(new GraphResponse(answerPath()));
                }
            }
        });
    }

    private JSONObject answerPath() {
        if (httpMethod == HttpMethod.DELETE) {
            return null;
        }
        if (path.equals("/me/apprequests")) {
            return new JSONObject(Collections.singletonMap("data", new JSONArray()));
        }
        // "/<requestId>": the data of the game request sent with that id, when this process sent it
        String id = path.substring(1);
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("id", id);
        String data = GameRequestDialog.getSentData(id);
        if (data != null) {
            request.put("data", data);
        }
        return new JSONObject(request);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }
}
