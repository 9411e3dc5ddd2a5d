/*
 * Tests SoundManager against Robolectric's MediaPlayer and AudioManager shadows. Setup gives each
 * data source its asset offset as a name, so the media info provider can tell click.ogg and
 * both.ogg apart from the other files. It also keeps every descriptor and every created player's
 * shadow in order. The tests play, loop, stop, fade, mute, mix and pause sounds by id and
 * category. They reach the underlying players by reflection and check the calls sent to native,
 * each carrying the manager id 3.
 */
package com.ralretia.dowfoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ralretia.smallworld2.GameTestCase;
import com.ralretia.smallworld2.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoundManagerTest extends GameTestCase {
    private SoundManager sounds;
    private ShadowAudioManager audio;
    /**
     * The first test checks that every descriptor collected here is closed by its end.
     */
    private final List<FileDescriptor> descriptors = new ArrayList<>();
    /**
     * Shadows are kept in creation order, so an index picks the nth player made in a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void createSoundManager() throws Exception {
        // A data source is known by its offset; .ogg files last 2.5 s, .mp3 files 4 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            descriptors.add(fd);
            // Sounds read from the same asset file share one file descriptor, so only the offset
            // tells them apart.
            return "at " + offset;
        });
        // Players throw in a wrong state, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // The offsets are read before the provider is installed, because the lambda must capture
        // them as local values.
        long oggOffset = offsetOf("both.ogg");
        long clickOffset = offsetOf("click.ogg");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource("at " + oggOffset))
                        || source.equals(DataSource.toDataSource("at " + clickOffset)) ? 2500 : 4000, 0));
        audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // The field is static, so it is reset before each manager is created.
        SoundManager.fIsAudioFocusRetained = false;
        sounds = SoundManager.newInstance(3);
    }

    private long offsetOf(String asset) throws IOException {
        try (AssetFileDescriptor descriptor = activity.getAssets().openFd(asset)) {
            return descriptor.getStartOffset();
        }
    }

    private MediaPlayer mediaPlayer(String id, String category) {
        // The MediaPlayer is private to the player object, so it is read by reflection.
        return ReflectionHelpers.getField(sounds.getCategory(category).getExistingPlayer(id), "fMediaPlayer");
    }

    @Test
    public void playsSoundsFromAssetsSoundsFolderAndExpansionFileThenStopsThem() throws Exception {
        // horn.mp3 is written only into the expansion file, so playing "horn" has to find it
        // there.
        writeObb("assets/sounds/horn.mp3", "mp3");
        assertEquals(2.5f, sounds.play("click", "sfx", false, false), 0);
        assertEquals(4f, sounds.play("theme", "music", false, false), 0);
        assertEquals(4f, sounds.play("horn", "sfx", false, false), 0);
        // Measuring both.ogg creates a fourth player and releases it, which is why players.get(3)
        // ends in END.
        assertEquals(2.5f, sounds.durationOfSound("both"), 0);
        assertEquals(ShadowMediaPlayer.State.END, players.get(3).getState());
        assertTrue(mediaPlayer("click", "sfx").isPlaying() && sounds.isPlayed("horn", "sfx"));

        // Playing the still-playing click with the last argument false adds no call. With true it
        // starts click again and reports onPlayerStarted.
        sounds.play("click", "sfx", false, false);
        assertEquals(3, NativeCalls.calls.size());
        sounds.play("click", "sfx", false, true);
        assertEquals(Arrays.asList("onPlayerStarted(3, click, sfx)", "onPlayerStarted(3, theme, music)",
                "onPlayerStarted(3, horn, sfx)", "onPlayerStarted(3, click, sfx)"), NativeCalls.calls);

        NativeCalls.calls.clear();
        sounds.stop("theme", "music", false);
        assertFalse(sounds.isPlayed("theme", "music"));
        // Stopping "sfx" ends with onAllPlayersStopped for that category, while the unknown
        // category adds nothing after it.
        sounds.stopSoundsOfCategory("sfx", false);
        sounds.stopSoundsOfCategory("unknown", false);
        assertFalse(sounds.isPlayed("click", "sfx") || sounds.isPlayed("horn", "sfx"));
        assertEquals("onPlayerStopped(3, theme, music)", NativeCalls.calls.get(0));
        // The list holds theme's stop plus three more from the sfx category.
        assertEquals(3, NativeCalls.named("onPlayerStopped").size() - 1);
        assertEquals("onAllPlayersStopped(3, sfx)", NativeCalls.calls.get(NativeCalls.calls.size() - 1));
        assertTrue(descriptors.size() == 5 && descriptors.stream().noneMatch(FileDescriptor::valid));
    }

    @Test
    public void soundFoundNowhereOrUnplayableIsNotPlayed() throws Exception {
        // A sound found nowhere returns 0, creates no player and sends no call, for looping as
        // well.
        assertEquals(0f, sounds.play("nowhere", "sfx", false, false), 0);
        sounds.playLoop("nowhere", "sfx", false);
        assertFalse(sounds.isPlayed("nowhere", "sfx"));
        assertTrue(NativeCalls.calls.isEmpty());

        // The IOException is raised when click's source is set. play then returns 0, reports
        // onPlayerStopped and releases the player, and since "nowhere" made no player, that player
        // is index 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource("at " + offsetOf("click.ogg")), new IOException("damaged"));
        assertEquals(0f, sounds.play("click", "sfx", false, false), 0);
        assertFalse(sounds.isPlayed("click", "sfx"));
        assertEquals(Arrays.asList("onPlayerStopped(3, click, sfx)"), NativeCalls.calls);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void fadeOutStopsThePlayer() throws Exception {
        sounds.play("click", "sfx", false, false);
        // With fading on, stop returns while the sound still plays. The loop waits up to 60 × 50
        // ms = 3 s for it to end.
        sounds.stop("click", "sfx", true);
        assertTrue(sounds.isPlayed("click", "sfx"));
        for (int i = 0; i < 60 && sounds.isPlayed("click", "sfx"); i++) {
            Thread.sleep(50);
        }
        assertFalse(sounds.isPlayed("click", "sfx"));
        // Index 1 follows the onPlayerStarted at index 0.
        assertEquals("onPlayerStopped(3, click, sfx)", NativeCalls.calls.get(1));
    }

    @Test
    public void volumeMuteMixingAndFocusApplyToPlayingSounds() {
        // Creating the manager already asked for focus with AUDIOFOCUS_GAIN.
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        sounds.playLoop("theme", "music", false);
        MediaPlayer theme = mediaPlayer("theme", "music");
        assertTrue(theme.isLooping());

        sounds.setVolumeOfCategory(0.5f, "music");
        // Setting the same volume twice reports onVolumeChanged only once.
        sounds.setVolumeOfCategory(0.5f, "music");
        assertEquals(Arrays.asList("onPlayerStarted(3, theme, music)", "onVolumeChanged(3, 0.5, music)"), NativeCalls.calls);
        assertEquals(0.5f, shadowOf(theme).getLeftVolume(), 0);
        sounds.setMute(true);
        // Muting sets the player to 0, and unmuting brings back the category volume of 0.5 rather
        // than full volume.
        assertEquals(0f, shadowOf(theme).getLeftVolume(), 0);
        sounds.setMute(false);
        assertEquals(0.5f, shadowOf(theme).getLeftVolume(), 0);

        // Another app takes the focus for its music: a category that doesn't mix with it goes silent.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Losing focus abandons it through the same listener that requested it.
        assertSame(focus.listener, audio.getLastAbandonedAudioFocusListener());
        audio.setIsMusicActive(true);
        // While other music is active and this category does not mix with it, its players are set
        // to volume 0.
        sounds.enableMixWithNativeMusicPlayerForCategory("music", false);
        assertEquals(0f, shadowOf(theme).getLeftVolume(), 0);

        sounds.pause();
        assertFalse(theme.isPlaying());
        // Resuming plays again but asks for no new focus while the other music is still active.
        sounds.resume();
        assertTrue(theme.isPlaying());
        assertSame(focus, audio.getLastAudioFocusRequest());
        audio.setIsMusicActive(false);
        // Once the other music stops, resume restores 0.5 and makes a fresh focus request.
        sounds.resume();
        assertEquals(0.5f, shadowOf(theme).getLeftVolume(), 0);
        assertTrue(focus != audio.getLastAudioFocusRequest());

        // A paused loop plays again, and a stop while paused ends it for good.
        sounds.pause();
        // playLoop on a paused loop restarts the same MediaPlayer.
        sounds.playLoop("theme", "music", false);
        assertTrue(theme.isPlaying());
        sounds.pause();
        // Stopping while paused means the following resume does not bring the sound back.
        sounds.stopSoundsOfCategory("music", false);
        sounds.resume();
        assertFalse(sounds.isPlayed("theme", "music"));
    }
}
