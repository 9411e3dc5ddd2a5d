/*
 * Checks that GooglePlayGames passes results to native under the ids it is given: connect(7)
 * reports SIGN_IN_REQUIRED, unlockAchievement adds no call, and loadAchievements(8) reports the
 * same code with null. Answers to request code 9001 reuse connection id 7. A cancelled answer
 * reports CANCELED, while RESULT_OK connects again and so gets SIGN_IN_REQUIRED once more.
 */
package com.ralretia.dowfoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.ralretia.smallworld2.GameTestCase;
import com.ralretia.smallworld2.NativeCalls;

import org.junit.Test;

import java.util.Arrays;

/** Nobody can sign in here: Play games answers every connection with SIGN_IN_REQUIRED. */
public class GooglePlayGamesTest extends GameTestCase {
    @Test
    public void connectionAchievementsAndSignInResultReachNative() {
        GooglePlayGames games = GooglePlayGames.instance();
        games.connect(7);
        assertFalse(games.isConnected());
        games.unlockAchievement("first_win");
        games.loadAchievements(8);
        games.disconnect();
        int signIn = ConnectionResult.SIGN_IN_REQUIRED;
        assertEquals(Arrays.asList("onConnect(7, " + signIn + ")", "onLoadAchievements(8, " + signIn + ", null)"),
                NativeCalls.calls);

        // The sign-in screen's answer: OK connects again, anything else goes to native.
        NativeCalls.calls.clear();
        games.handleActivityResult(9001, Activity.RESULT_CANCELED, null);
        games.handleActivityResult(9001, Activity.RESULT_OK, null);
        // 9002 is not handled, so the call returns false and adds nothing to the calls.
        assertFalse(games.handleActivityResult(9002, Activity.RESULT_OK, null));
        assertEquals(Arrays.asList("onConnect(7, " + ConnectionResult.CANCELED + ")", "onConnect(7, " + signIn + ")"), NativeCalls.calls);
    }
}
