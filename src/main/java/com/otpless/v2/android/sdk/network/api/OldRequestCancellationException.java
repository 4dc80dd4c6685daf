package com.otpless.v2.android.sdk.network.api;

import java.io.IOException;

/** A call that a newer call to the same endpoint replaced. */
public class OldRequestCancellationException extends IOException {
    public OldRequestCancellationException() {
        super("Cancelled: a newer request to the same endpoint replaced it");
    }
}
