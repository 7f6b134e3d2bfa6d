/*
 * Carries the pay URL, merchant id, stitching id and toolbar colour from the caller into the
 * browsing screen, plus two flags that the screen flips as it goes. The four strings are fixed at
 * construction, and only the flags change, through their setters. writeToParcel and the Parcel
 * constructor must keep the same field order, four strings then two ints, so that a request read
 * back from extras or saved state matches the one written.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the browsing screen opens and for whom, with the screen's progress (browser launched, new
 * intent received), parcelled under "BrowsingActivityRequest" in its extras and saved state.
 */
public class BrowsingRequest implements Parcelable {
    private final String payUrl;
    private final String merchantId;
    private final String stitchingId;
    private final String customTabToolbarColor;
    /**
     * Kept in the parcel next to the strings, so a screen rebuilt from saved state still knows the
     * browser was already opened and does not open it again.
     */
    private boolean isBrowserLaunched;
    private boolean isNewIntentCalled;

    public BrowsingRequest(String payUrl, String merchantId, String stitchingId, String customTabToolbarColor) {
        this.payUrl = payUrl;
        this.merchantId = merchantId;
        this.stitchingId = stitchingId;
        this.customTabToolbarColor = customTabToolbarColor;
    }

    protected BrowsingRequest(Parcel in) {
        // Reads in the exact order writeToParcel wrote, and a null string written by writeString
        // reads back as null.
        this(in.readString(), in.readString(), in.readString(), in.readString());
        // Each flag travels as an int, 1 or 0, and any non-zero value reads back as true.
        isBrowserLaunched = in.readInt() != 0;
        isNewIntentCalled = in.readInt() != 0;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getStitchingId() {
        return stitchingId;
    }

    public String getCustomTabToolbarColor() {
        return customTabToolbarColor;
    }

    public boolean isBrowserLaunched() {
        return isBrowserLaunched;
    }

    public void setIsBrowserLaunched(boolean isBrowserLaunched) {
        this.isBrowserLaunched = isBrowserLaunched;
    }

    public boolean isNewIntentCalled() {
        return isNewIntentCalled;
    }

    public void setIsNewIntentCalled(boolean isNewIntentCalled) {
        this.isNewIntentCalled = isNewIntentCalled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(payUrl);
        dest.writeString(merchantId);
        dest.writeString(stitchingId);
        dest.writeString(customTabToolbarColor);
        dest.writeInt(isBrowserLaunched ? 1 : 0);
        dest.writeInt(isNewIntentCalled ? 1 : 0);
    }

    public static final Creator<BrowsingRequest> CREATOR = new Creator<BrowsingRequest>() {
        @Override
        public BrowsingRequest createFromParcel(Parcel in) {
            return new BrowsingRequest(in);
        }

        @Override
        public BrowsingRequest[] newArray(int size) {
            return new BrowsingRequest[size];
        }
    };
}
