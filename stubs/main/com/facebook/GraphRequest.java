// Stands in for the Facebook SDK's GraphRequest: Facebook's Graph API can't be reached here, so the "me" request
// answers from the stand-in login's Profile, with the fields asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread; the object is null unless the token is the current login's. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Profile profile = Profile.getCurrentProfile();
            JSONObject me = null;
            if (profile != null && accessToken != null && accessToken == AccessToken.getCurrentAccessToken()) {
                Map<String, String> all = new HashMap<>();
                all.put("id", profile.getId());
                all.put("first_name", profile.getFirstName());
                all.put("last_name", profile.getLastName());
                all.put("email", profile.email);
                Map<String, String> asked = new HashMap<>();
                for (String field : parameters.getString("fields", "id").split(",")) {
                    if (all.containsKey(field.trim())) asked.put(field.trim(), all.get(field.trim()));
                }
                me = new JSONObject(asked);
            }
            callback.onCompleted(me, new GraphResponse(me));
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
