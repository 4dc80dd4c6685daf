package com.otpless.v2.android.sdk.network.model;

/** An identity that the server knows to be bound to this device. */
public class DeviceBindIdentity {
    String identity;
    String identifier;
    String type;
    String contact;
    String uuid;
}
