package com.otpless.v2.android.sdk.network.model;

import java.util.List;

/** The channels that the merchant enabled for one kind of identifier (MOBILE or EMAIL). */
public class ChannelConfig {
    private String identifierType;
    private List<Channel> channel;

    public String getIdentifierType() {
        return identifierType;
    }

    public List<Channel> getChannel() {
        return channel;
    }

    public static class Channel {
        private String type;
        private String name;
        private Integer otpLength;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public Integer getOtpLength() {
            return otpLength;
        }
    }
}
