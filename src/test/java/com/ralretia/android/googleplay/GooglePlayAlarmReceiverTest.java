/*
 * Sends the alarm broadcast twice: with no expansion file it starts GooglePlayDownloadService, and
 * once writeObb has created one it starts nothing.
 */
package com.ralretia.android.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralretia.smallworld2.GameTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GooglePlayAlarmReceiverTest extends GameTestCase {
    @Test
    public void alarmStartsTheDownloadServiceOnlyWhileTheExpansionFileIsMissing() throws Exception {
        activity.sendBroadcast(new Intent(activity, GooglePlayAlarmReceiver.class));
        idle();
        assertEquals(GooglePlayDownloadService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        writeObb("assets/sounds/horn.ogg", "ogg");
        activity.sendBroadcast(new Intent(activity, GooglePlayAlarmReceiver.class));
        idle();
        // getNextStartedService already took the first start, so null here means the second
        // broadcast started no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
