// Stand-in for Google Play games' Achievement (sign-in services are not here).
package com.google.android.gms.games.achievement;

public interface Achievement {
    int getState();
}
