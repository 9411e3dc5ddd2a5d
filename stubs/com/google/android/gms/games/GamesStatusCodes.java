// Stand-in for Google Play games' status codes (sign-in services are not here).
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
}
