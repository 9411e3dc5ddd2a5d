/*
 * Shared record of the Amazon user id and authentication flag, written by AmazonStore. Native code
 * can ask for a one-time callback, which fires on the next setAuthenticated call whatever value
 * that call sets.
 */
package com.ralretia.dowfoundation;

import android.content.Context;

public class AmazonUser {
    private static AmazonUser s_AmazonUser = null;
    private String  platformUserId;
    private boolean authenticated;
    private long    fCounterpart = 0;
    private boolean counterpartRequiredAuthenticationCallback = false;
    private Context context;

    public AmazonUser(Context context) {
        this.context = context;
    }

    public static AmazonUser linkJNI(long iCounterpart) {
        // createAmazonUser must have run first; otherwise s_AmazonUser is null.
        assert(s_AmazonUser != null);
        s_AmazonUser.setCounterpart(iCounterpart);
        return s_AmazonUser;
    }

    private void setCounterpart(long iCounterpart) {
        fCounterpart = iCounterpart;
    }

    public static AmazonUser createAmazonUser(Context context) {
        // Only the first context is kept; later calls return the existing instance.
        if (s_AmazonUser == null) {
            s_AmazonUser = new AmazonUser(context);
        }

        return s_AmazonUser;
    }

    public static AmazonUser getAmazonUser() { return s_AmazonUser; }

    public String getPlatformUserId() {
        return platformUserId;
    }

    public void setPlatformUserId(String platformUserId) {
        this.platformUserId = platformUserId;
    }

    public boolean authenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;

        // The request is cleared before the callback, so each request yields one callback; a reset
        // to false, as in retrieveCurrentUserDigital, also fires it.
        if (counterpartRequiredAuthenticationCallback) {
            counterpartRequiredAuthenticationCallback = false;
            nativeAuthenticationCallback(fCounterpart);
        }
    }

    public void setCounterpartRequiredAuthenticationCallback() { counterpartRequiredAuthenticationCallback = true; }

    // JNI functions
    public native void nativeAuthenticationCallback(long iCounterpart);
}
