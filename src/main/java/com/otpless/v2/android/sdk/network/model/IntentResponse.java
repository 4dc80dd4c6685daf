package com.otpless.v2.android.sdk.network.model;

/**
 * The transaction intent's answer. A link (opened for another app to answer), a silent-auth URL or a
 * passkey request ({isRegistration, data} for the credential manager) means that the verification
 * happens outside the app.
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
    private String passkeyRequest;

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

    public String getPasskeyRequest() {
        return passkeyRequest;
    }
}
