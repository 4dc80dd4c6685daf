package com.otpless.v2.android.sdk.network.model;

/**
 * The transaction intent's answer. A link (opened for another app to answer) or a silent-auth URL
 * means that the verification happens outside the app.
 */
public class IntentResponse {
    private String requestId;
    private String channel;
    private String authType;
    private String deliveryChannel;
    private Integer otpLength;
    private String token;
    private String asId;
    private String link;
    private String silentAuthUrl;

    public String getRequestId() {
        return requestId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAuthType() {
        return authType;
    }

    public String getDeliveryChannel() {
        return deliveryChannel;
    }

    public Integer getOtpLength() {
        return otpLength;
    }

    public String getToken() {
        return token;
    }

    public String getAsId() {
        return asId;
    }

    public String getLink() {
        return link;
    }

    public String getSilentAuthUrl() {
        return silentAuthUrl;
    }
}
