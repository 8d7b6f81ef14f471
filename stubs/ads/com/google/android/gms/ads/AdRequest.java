// Stand-in for Google's mobile ads SDK, which no registry here serves: there is no ad service.
package com.google.android.gms.ads;

/**
 * A request for an ad; it carries nothing, since there is no ad service to ask.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
