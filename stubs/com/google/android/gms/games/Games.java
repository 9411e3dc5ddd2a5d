// Stand-in for Google Play games' entry point (sign-in services are not here): nobody is signed in,
// so unlocking does nothing and loading achievements answers SIGN_IN_REQUIRED with no buffer.
package com.google.android.gms.games;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Achievements Achievements = new Achievements() {
        @Override
        public void unlock(GoogleApiClient client, String id) {
        }

        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
            // The callback runs inside setResultCallback, unlike the real result, which calls it
            // later.
            return callback -> callback.onResult(new LoadAchievementsResult() {
                @Override
                public Status getStatus() {
                    return new Status(ConnectionResult.SIGN_IN_REQUIRED);
                }

                @Override
                public AchievementBuffer getAchievements() {
                    return null;
                }

                @Override
                public void release() {
                }
            });
        }
    };
}
