// Stand-in for Google Play games' achievements API (sign-in services are not here).
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Achievements {
    interface LoadAchievementsResult {
        Status getStatus();
        AchievementBuffer getAchievements();
        void release();
    }

    void unlock(GoogleApiClient client, String id);

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
}
