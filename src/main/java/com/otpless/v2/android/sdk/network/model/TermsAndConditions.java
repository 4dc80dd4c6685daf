/*
 * Carries the device-binding terms (two titles, consent text and a link) as a Parcelable, so they
 * can travel in an Intent or Bundle. writeToParcel and CREATOR must keep the same field order:
 * firstTitle, secondTitle, consentText, link.
 */
package com.otpless.v2.android.sdk.network.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The terms that the one-tap sheet shows under the identities. */
public class TermsAndConditions implements Parcelable {
    private String firstTitle;
    private String secondTitle;
    private String consentText;
    private String link;

    public TermsAndConditions(String firstTitle, String secondTitle, String consentText, String link) {
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        this.consentText = consentText;
        this.link = link;
    }

    public String getFirstTitle() {
        return firstTitle;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public String getConsentText() {
        return consentText;
    }

    public String getLink() {
        return link;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstTitle);
        dest.writeString(secondTitle);
        dest.writeString(consentText);
        dest.writeString(link);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    public static final Creator<TermsAndConditions> CREATOR = new Creator<TermsAndConditions>() {
        @Override
        public TermsAndConditions createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four readString calls return the
            // strings in the order writeToParcel wrote them; reordering either side swaps fields
            // silently, and null fields come back as null.
            return new TermsAndConditions(source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public TermsAndConditions[] newArray(int size) {
            return new TermsAndConditions[size];
        }
    };
}
