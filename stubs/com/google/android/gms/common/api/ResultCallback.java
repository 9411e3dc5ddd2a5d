// Stand-in for Google Play services' ResultCallback (sign-in services are not here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
