// Stand-in for Google Play services' GoogleApiClient (sign-in services are not here): nobody can
// sign in, so connect() answers onConnectionFailed with SIGN_IN_REQUIRED and no resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * connect() calls the failed listener at once with SIGN_IN_REQUIRED, where the real client
 * connects asynchronously; builder callbacks, APIs and scopes are ignored, and isConnected() is
 * always false.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mFailedListener);
        }
    }

    private final OnConnectionFailedListener mFailedListener;

    private GoogleApiClient(OnConnectionFailedListener failedListener) {
        mFailedListener = failedListener;
    }

    public void connect() {
        if (mFailedListener != null) {
            mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        }
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }
}
