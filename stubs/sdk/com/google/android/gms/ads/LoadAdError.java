/* Stand-in for Google Mobile Ads' LoadAdError: why an ad did not load. */
package com.google.android.gms.ads;

public final class LoadAdError {
    /** No ad to show: the only answer this stand-in gives. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
