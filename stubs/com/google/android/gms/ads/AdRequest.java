// Stand-in for the mobile ads SDK's AdRequest (not served by any registry here): a request with nothing in it.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
