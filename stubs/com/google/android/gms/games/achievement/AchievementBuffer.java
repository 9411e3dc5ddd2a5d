// Stand-in for Google Play games' AchievementBuffer (sign-in services are not here).
package com.google.android.gms.games.achievement;

public interface AchievementBuffer {
    int getCount();
    Achievement get(int position);
}
