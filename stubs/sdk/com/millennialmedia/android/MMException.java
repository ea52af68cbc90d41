/* Stand-in for the ad network SDK (not the real one): only the members that the Lorsalor wrappers call. A load with an app id reports success to its listener on the main looper; an empty or missing id reports failure. */
package com.millennialmedia.android;

public class MMException extends Exception {
    public static final int INVALID_APID = 2;
    private final int code;

    public MMException(int code) {
        super("MMSDK error " + code);
        this.code = code;
    }

    public int getCode() { return code; }
}
