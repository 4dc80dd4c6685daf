package com.otpless.v2.android.sdk.network.model;

/** The state endpoint's answer. */
public class StateApiResponse {
    private String state;

    public String getState() {
        return state;
    }
}
