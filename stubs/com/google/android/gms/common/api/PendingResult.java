// Stand-in for Google Play services' PendingResult (sign-in services are not here): hands the
// result of a request to its callback.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    void setResultCallback(ResultCallback<? super R> callback);
}
