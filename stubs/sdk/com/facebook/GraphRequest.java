/* Facebook SDK stand-in: see CallbackManager. */
package com.facebook;

import android.os.Bundle;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Answers on the caller's thread with a live token: a GET with the graph's JSON for its path, a
 * POST to me/feed with a new post id when the token holds publish_actions; anything else with an
 * error.
 */
public class GraphRequest {
    /** The stand-in graph: a path's JSON, filled only by a test. */
    public static final Map<String, JSONObject> graph = new ConcurrentHashMap<>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        JSONObject json = null;
        if (accessToken != null && !accessToken.isExpired()) {
            if (httpMethod == HttpMethod.GET) {
                json = graph.get(graphPath);
            } else if (graphPath.equals("me/feed") && accessToken.getPermissions().contains("publish_actions")) {
                json = new JSONObject(Collections.singletonMap("id", UUID.randomUUID().toString()));
            }
        }
        callback.onCompleted(new GraphResponse(json, json == null ? new FacebookRequestError(httpMethod + " " + graphPath + " failed") : null));
    }
}
