/*
 * Models a verification's answer: the oneTap object and the signed-in user's uid under authDetail.
 * OneTap goes through its own Gson TypeAdapter, so the object is kept as raw JSON text instead of
 * being mapped to fields, and toJson() rebuilds it as an org.json JSONObject for the app.
 */
package com.otpless.v2.android.sdk.network.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

/** A verification's answer: the oneTap data that the app gets, and the signed-in user. */
public class TransactionStatusResponse {
    private OneTap oneTap;
    private AuthDetail authDetail;

    public OneTap getOneTap() {
        return oneTap;
    }

    public AuthDetail getAuthDetail() {
        return authDetail;
    }

    /** Kept as the server wrote it, since the app receives it whole. */
    @JsonAdapter(OneTap.Adapter.class)
    public static class OneTap {
        private final String json;

        OneTap(String json) {
            this.json = json;
        }

        public JSONObject toJson() {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                // Text that org.json cannot parse gives an empty object, so callers never see a
                // JSONException.
                return new JSONObject();
            }
        }

        static class Adapter extends TypeAdapter<OneTap> {
            @Override
            public void write(JsonWriter out, OneTap value) throws IOException {
                // jsonValue writes the stored text as it stands, unescaped, so the output holds
                // the same object the server sent.
                out.jsonValue(value.json);
            }

            @Override
            public OneTap read(JsonReader in) {
                JsonElement element = JsonParser.parseReader(in);
                // A JSON null, string, number or array becomes a null OneTap, so getOneTap() can
                // be null even when the key is present; parseReader consumes the whole element
                // either way, which keeps the reader in step.
                return element.isJsonObject() ? new OneTap(element.toString()) : null;
            }
        }
    }

    public static class AuthDetail {
        private User user;

        public User getUser() {
            return user;
        }
    }

    public static class User {
        private String uid;

        public String getUid() {
            return uid;
        }
    }
}
