package com.otpless.v2.android.sdk.network.model;

import java.util.LinkedHashMap;
import java.util.Iterator;
import org.json.JSONObject;

/** The transaction intent's body: the session's fields, sent as a JSON object. */
public class PostIntentRequestBody extends LinkedHashMap<String, Object> {
    public PostIntentRequestBody(JSONObject session) {
        for (Iterator<String> keys = session.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(key, session.opt(key));
        }
    }
}
