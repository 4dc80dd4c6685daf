/*
 * Holds the merchant config endpoint's answer: the enabled channels per identifier type, the
 * identities bound to this device, the merchant's config flags, the device-binding terms and the
 * MFA flag, each read through a getter.
 */
package com.otpless.v2.android.sdk.network.model;

import java.util.List;

/** The merchant config endpoint's answer. */
public class MerchantConfigResponse {
    private List<ChannelConfig> channelConfig;
    private List<DeviceBindIdentity> deviceBindIdentities;
    private Merchant merchant;
    private TermsAndConditions deviceBindingTnc;
    /**
     * A primitive, so it reads false when never set, while the object fields read null; check
     * getMerchant() and getConfig() for null before reading the discovery flag.
     */
    private boolean isMFAEnabled;

    public List<ChannelConfig> getChannelConfig() {
        return channelConfig;
    }

    public List<DeviceBindIdentity> getDeviceBindIdentities() {
        return deviceBindIdentities;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public TermsAndConditions getDeviceBindingTnc() {
        return deviceBindingTnc;
    }

    public boolean isMFAEnabled() {
        return isMFAEnabled;
    }

    public static class Merchant {
        private Config config;

        public Config getConfig() {
            return config;
        }
    }

    public static class Config {
        private boolean isIdentityDiscoveryUiDisabled;

        public boolean isIdentityDiscoveryUiDisabled() {
            return isIdentityDiscoveryUiDisabled;
        }
    }
}
