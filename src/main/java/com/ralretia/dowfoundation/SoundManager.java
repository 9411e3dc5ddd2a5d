/*
 * Plays named sounds through MediaPlayer, loading them from the app's assets or from an expansion
 * archive, and groups them into named categories. Each category has its own volume and a rule for
 * mixing with other music, and a mute flag covers all categories. SoundManager looks up or creates
 * a Category for each call, a Category keeps the AudioPlayer objects for each sound id, and each
 * AudioPlayer wraps one MediaPlayer with its own fade timer. Start, stop and volume changes are
 * reported through native methods that receive the owner handle given at construction. Audio focus
 * is requested when a manager is built or resumed, and the flag recording it is static, so all
 * instances share it.
 */
package com.ralretia.dowfoundation;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SoundManager {
    
    /**
     * Debug messages are written only when this flag is true, while logError writes regardless.
     */
    boolean mDebugLog = false;
    final String mDebugTag = "SoundManager";
    void logDebug(String msg) {
        if(mDebugLog) Log.d(mDebugTag, msg);

    }

    void logError(String msg) {
        Log.e(mDebugTag, msg);
    }
    
    /**
     * Native callbacks; every call from this class passes fOwner, the value given to newInstance,
     * as the first argument.
     */
    public native void onPlayerStarted(long nativeObj, String soundId, String category);
    public native void onPlayerStopped(long nativeObj, String soundId, String category);
    public native void onAllPlayersStopped(long nativeObj, String category);
    public native void onVolumeChanged(long nativeObj, float volume, String category);

    private long fOwner = 0;

    // NOTE: Apparently, not synchronized
    private HashMap<String, Category> fIdToCategory = new HashMap<String, Category>(); 
    
	/**
	 * Global mute across all categories; getActualVolume turns it into 0 without touching any
	 * category's stored volume.
	 */
	private boolean fIsMute = false;
    
	/**
	 * Static, so once one manager holds focus, retainAudioFocus skips the request for every
	 * instance until releaseAudioFocus clears it.
	 */
	protected static boolean fIsAudioFocusRetained = false;
	/**
	 * Kept so that abandonAudioFocus receives the same listener that requested focus.
	 */
	private AudioManager.OnAudioFocusChangeListener fFocusListener;
    
    /**
     * Returns null for a category that was never created, so queries about unknown categories
     * don't create one the way getCategory does.
     */
    private Category.AudioPlayer getExistingPlayer(String iName, String iCategory) {
        Category cat = fIdToCategory.get(iCategory);
        return (cat == null)?null:cat.getExistingPlayer(iName);
    }


    
    /**
     * Creates and registers the category on first use; the id is the map key, so each distinct
     * string maps to one Category.
     */
    Category getCategory(String iCategory) {
        Category cat = fIdToCategory.get(iCategory);
        if (cat != null) return cat;
        cat = new Category(iCategory);
        fIdToCategory.put(iCategory, cat);
        return cat;
    }

    
    public static SoundManager newInstance(long iOwner) {
        return new SoundManager(iOwner);
    }

    /**
     * Focus is requested at once; if other music is active then, the request waits until a later
     * resume.
     */
    protected SoundManager(long iOwner) {
        fOwner = iOwner;
        retainAudioFocus();
    }
    
    protected static boolean isAudioFocusRetained() {
        return fIsAudioFocusRetained;
    }
    
    protected void retainAudioFocus() {
        // When focus is already held, isNativePlayerPlaying returns false, so the second test is
        // what blocks a repeated request; active music from elsewhere blocks it through the first.
        if (!isNativePlayerPlaying() && !fIsAudioFocusRetained) {
            fIsAudioFocusRetained = true;
            
            // Only a permanent loss has an effect, and it clears the flag so the next resume can
            // request focus again; transient losses and gain leave playback untouched.
            fFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {

                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // permanent loss: give the focus back
                            releaseAudioFocus();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;

                    }
                }
            };

            AudioManager am = (AudioManager)SystemUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(fFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }
    
    protected void releaseAudioFocus() {
        // Does nothing when focus isn't held, so a second call has no effect.
        if (fIsAudioFocusRetained) {
            AudioManager am = (AudioManager)SystemUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(fFocusListener);
            fFocusListener = null;
            fIsAudioFocusRetained = false;
        }
    }
    


	public boolean isMute() {
		return fIsMute;
	}

	public void setMute(boolean iMute) {
		// Only a real change pushes new volumes to the players of every registered category; each
		// category keeps its own stored volume.
		if (fIsMute != iMute) {
			fIsMute = iMute;
            for (Category cat : fIdToCategory.values()) {
            	cat.updatePlayersVolume();
            }
		}
	}


    /**
     * Uses a throwaway category that is not registered, so the probe player never reaches the
     * category map or the native callbacks, and is released once measured. A missing file makes
     * createPlayer return null, and getDuration then throws.
     */
    public float durationOfSound(String iSoundName) {
        Category cat = new Category(""); 
        Category.AudioPlayer p = cat.createPlayer(iSoundName);
        float duration = p.getDuration();
        p.fMediaPlayer.release();
        return duration;
    }


    /**
     * Returns the sound's duration in seconds, or 0 when it can't be found or prepared.
     */
    public float play(String iSoundName, String iCategory, boolean iFadingIn, boolean iForcePlay) {
        Category cat = getCategory(iCategory);
        return cat.play(iSoundName, iFadingIn, iForcePlay);
    }
    
    public void playLoop(String iSoundName, String iCategory, boolean iFadingIn) {
        Category cat = getCategory(iCategory);
        cat.playLoop(iSoundName, iFadingIn);
    }
    
    /**
     * True while at least one player for the sound is registered, including a paused one or one
     * still fading out; players leave the registry when they finish or are stopped.
     */
    public boolean isPlayed(String iSoundName, String iCategory) {
        Category.AudioPlayer player = getExistingPlayer(iSoundName, iCategory);
        return player != null;
    }
    
    /**
     * Only the first registered player for the sound is stopped, so extra players started with
     * iForcePlay keep playing.
     */
    public void stop(String iSoundName, String iCategory, boolean iFadingOut) {
        Category.AudioPlayer player = getExistingPlayer(iSoundName, iCategory);
        if (player != null) {
        	player.stop(iFadingOut);
        }
    }
    
    public boolean isNativePlayerPlaying() {
        if (fIsAudioFocusRetained) {
            // If we already retain audio focus, here the native player must have relinquished it...
            return false;
        }
        // Without held focus, any active music stream counts as another player.
        AudioManager am = (AudioManager)SystemUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        return am.isMusicActive();
    }

    
    /**
     * Reading creates the category if needed, so an unknown category reports the default of 1.
     */
    public float volumeOfCategory(String iCategory) {
        Category cat = getCategory(iCategory);
        return cat.getVolume();
    }


    public void setVolumeOfCategory(float iVolume, String iCategory) {
        Category cat = getCategory(iCategory);
        cat.setVolume(iVolume);
    }


    /**
     * Like the volume getter, this creates the category on first query; the default is true, which
     * means mixing is allowed.
     */
    public boolean isMixWithNativeMusicPlayerEnabledForCategory(String iCategory) {
        Category cat = getCategory(iCategory);
        return cat.isMixWithNativeMusicPlayerEnabled();
    }

    public void enableMixWithNativeMusicPlayerForCategory(String iCategory, boolean iEnable) {
        Category cat = getCategory(iCategory);
        cat.enableMixWithNativeMusicPlayer(iEnable);
    }
    

    /**
     * Unknown categories are ignored with no callback. Otherwise onAllPlayersStopped fires right
     * after the stop calls, even while players are still fading out.
     */
    public void stopSoundsOfCategory(String iCategory, boolean iFadingOut) {
        Category cat = fIdToCategory.get(iCategory);
        if (cat != null) {
        	cat.stopSounds(iFadingOut);
        	onAllPlayersStopped(fOwner, iCategory);
        }
    }


    /**
     * Pausing keeps audio focus, and resume asks for it again before restarting the categories.
     */
    public void pause() {
    	for (Category cat: fIdToCategory.values()) {
    		cat.pause();
    	}
    }    
   
    
    public void resume() {
    	retainAudioFocus();
    	for (Category cat: fIdToCategory.values()) {
    		cat.resume();
    	}
    }

    
    
    /* ============================================================================ */
    // A category of sounds.
    class Category {
        public Category(String iId) {
            fId = iId;
        }
        
        private String fId;
        /**
         * Maps a sound id to its currently registered players, and a list exists only while it is
         * non-empty. Access goes through a lock on the map itself, because fade timer threads also
         * reach it through stop.
         */
        private HashMap<String, Vector<AudioPlayer>> fIdToPlayers = new HashMap<String, Vector<AudioPlayer>>();
        /**
         * Players with a running fade timer, added by startFadeTimer and removed by stopFadeTimer.
         */
        private Vector<AudioPlayer> fFadingPlayers = new Vector<AudioPlayer>();
        /**
         * Volume as set by the caller, while the players receive getActualVolume, which may be 0
         * instead.
         */
        private float fVolume = 1;
        private boolean fMixWithNativePlayer = true;
        
        /**
         * Copies the players into a new list under the lock, so callers can iterate while stop or
         * completion removes entries from the map.
         */
        private Vector<AudioPlayer> allPlayers() {
            synchronized(fIdToPlayers) {
                Vector<AudioPlayer> allPlayers = new Vector<AudioPlayer>();
                for (Vector<AudioPlayer> players: fIdToPlayers.values()) {
                    if (players != null) {
                        for (AudioPlayer player: players) {
                            allPlayers.add(player);
                        }
                    }
                }
                return allPlayers;
            }
        }
        
        // Get an existing player for this sound, if it exists
        public AudioPlayer getExistingPlayer(String iPlayerId) {
        	AudioPlayer result = null;
            synchronized(fIdToPlayers) {
                Vector<AudioPlayer> players = fIdToPlayers.get(iPlayerId);
                if (players != null && !players.isEmpty()) {
                	// The earliest added player for the id is returned, and play, playLoop and
                	// stop act on that one when several exist.
                	result = players.get(0);
                } 
            }
            return result;
        }
        
        /**
         * Returns null only when the sound file is found in no location; other setup errors still
         * yield a player.
         */
        private AudioPlayer createPlayer(String iName) {
            AudioPlayer player = null; 
            try {
                player = new AudioPlayer(iName); 
            } catch (FileNotFoundException e) {

            }
            return player;
        }
        
        public float getVolume() {
            return fVolume;
        }

        /**
         * For example, a volume of 0.8 with mute off gives 0.8 if mixing is enabled or no other
         * music plays. With mixing disabled while other music is active it gives 0, and mute gives
         * 0 as well.
         */
        private float getActualVolume() {
        	return (!fIsMute &&
        			(fMixWithNativePlayer || !isNativePlayerPlaying()))?fVolume: 0;
        }

		private void updatePlayersVolume() {
            float volume = getActualVolume();
			for (AudioPlayer player: allPlayers()) {
                player.setVolume(volume);
            }
		}

        // Sets the volume of this category and notifies the owner.
        public void setVolume(float iVolume) {
            // Exact float comparison: only a changed value updates the players and notifies the
            // owner.
            if (iVolume != fVolume) {
                fVolume = iVolume;
                updatePlayersVolume();
                onVolumeChanged(fOwner, fVolume, fId);
            }
        }
        
        public boolean isMixWithNativeMusicPlayerEnabled() {
            return fMixWithNativePlayer;
        }
        
        public void enableMixWithNativeMusicPlayer(boolean iEnable) {
            if (fMixWithNativePlayer != iEnable) {
                fMixWithNativePlayer = iEnable;
                // Players are refreshed on every toggle, though the actual volume only changes
                // while other music plays.
                updatePlayersVolume();
            }
        }

        public void playLoop(String iSoundName, boolean iFadingIn) {
            // Reuses the existing player, so a looping sound isn't started twice; addAndPlay won't
            // register it again, and play() leaves a running player alone.
            AudioPlayer player = getExistingPlayer(iSoundName);
        	if (player == null) {
	            player = createPlayer(iSoundName);
	            if (player == null) return; 
        	}

            addAndPlay(player, iFadingIn);
            
	        // Set after the start, so on a reused one-shot player it also turns the sound into a
	        // loop.
	        player.setLooping(true);
        }
        
        // Plays a sound
        // Returns the duration in seconds
        public float play(String iSoundName, boolean iFadingIn, boolean iForcePlay) {
       	
        	// Are we already playing this sound?
            AudioPlayer player = getExistingPlayer(iSoundName);
        	// With iForcePlay a second player for the same sound starts alongside the first.
        	// Otherwise an existing player is left as it is and only its duration is returned.
        	if (iForcePlay || player == null) {
	            player = createPlayer(iSoundName);
	            if (player == null) return 0;
	            
	            player.setLooping(false);
	            addAndPlay(player, iFadingIn);
        	}
        	// Duration in seconds of the new or existing player, or 0 when it can't be prepared.
        	return player.getDuration();
        }
        
        private void addAndPlay(AudioPlayer iPlayer, boolean iFadingIn) {
            
        	// Add to players list.
            String playerId = iPlayer.getId();
            synchronized(fIdToPlayers) {
                Vector<AudioPlayer> players = fIdToPlayers.get(playerId);
                // The first player for an id creates its list.
                if (players == null) {
                    players = new Vector<AudioPlayer>();
                    fIdToPlayers.put(playerId, players);
                }

                // Don't add the same player twice
                if (!players.contains(iPlayer)) {
                    players.add(iPlayer);
                }
            }
	        
	        // Actually play
            float volume = getActualVolume();
	        // An actual volume of 0 is applied directly rather than faded toward.
	        if (volume == 0)
	        	iFadingIn = false; // should we fade up even this way to maintain timing?
	        if (iFadingIn) {
	        	// Starts from 0 and rises by kFadeIncrement every 50 ms, so a target of 0.5 is
	        	// reached after about ten ticks, half a second.
	        	iPlayer.fadeInToVolume(volume);
	        } else {
	            iPlayer.setVolume(volume);
	        }
            // A player that failed to prepare or start is released by play() and ends at once.
	        if (iPlayer.play()) {
	            onPlayerStarted(fOwner, playerId, fId);
	        } else {
	            onPlayerStopped(iPlayer);
	        }
        }
        
        
        void stopSounds(boolean iFadingOut) {
            try {
                for (AudioPlayer player: allPlayers()) {
                    player.stop(iFadingOut);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * Unregisters the player and drops an emptied list so that isPlayed sees no sound, then
         * tells the owner. It is reached from completion, from stop, from the end of a fade-out
         * and from a failed start.
         */
        protected void onPlayerStopped(AudioPlayer iPlayer) {
            String id = iPlayer.getId();
            synchronized(fIdToPlayers) {
                Vector<AudioPlayer> players = fIdToPlayers.get(id);
                if (players != null) {
                    players.remove(iPlayer);
                    if (players.isEmpty()) {
                        fIdToPlayers.remove(id);
                    }
                }
            }
            // SoundManager.this is needed because this inner method shares its name with the
            // native callback.
            SoundManager.this.onPlayerStopped(fOwner, id, fId);
        }

        // Pauses all sounds of this category
        public void pause() {
        	for (AudioPlayer player: allPlayers()) {
                player.pause();
            }
        }

        // Resumes all sounds of this category
        public void resume() {
        	for (AudioPlayer player: allPlayers()) {
                player.resume();
            }

        	// Refreshes every category, not only this one. Because SoundManager.resume calls this
        	// for each category, the refresh runs once per category.
        	for (Category cat : fIdToCategory.values()) {
            	cat.updatePlayersVolume();
            }
        }
        
        /* ============================================================================ */

        class AudioPlayer {
            private MediaPlayer fMediaPlayer;
            /**
             * Set once prepare succeeds and cleared whenever the MediaPlayer is released; play,
             * stop and getDuration use it to tell a usable player from a released one.
             */
            private boolean fIsPrepared = false;
            /**
             * Last volume applied, which the fade task steps from.
             */
            private float fVolume = 0;
            private String fId;
            private Timer fFadeTimer;
            
            /**
             * The id is a file name without its extension, and .ogg is tried before .mp3.
             */
            AudioPlayer(String iId) throws FileNotFoundException {
                fId = iId;
                try {
                    fMediaPlayer = new MediaPlayer();
                    fMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    fMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                // A looping player never gets here, so it stays registered until
                                // it is stopped.
                                if (!mp.isLooping()) {
                                    fMediaPlayer.release();
                                    fIsPrepared = false;
                                    Category.this.onPlayerStopped(AudioPlayer.this);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    fMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            // return false so OnCompletionListener called
                            return false;
                        }
                    });
                    
                    // Assume sound files (for location) are somewhere in the assets folder.
                   	AssetFileDescriptor descriptor = getDescriptor(fId+".ogg");
                   	if (descriptor == null) {
                   		descriptor = getDescriptor(fId+".mp3");
                   	}

                    // A sound found nowhere reaches createPlayer, which then returns no player.
                    if (descriptor == null) {
                    	throw new FileNotFoundException("Could not get asset "+iId);
                	}
                	// Offset and length are needed because the descriptor may point inside a
                	// larger file, such as the APK or the expansion archive.
                	long length = descriptor.getLength();
                	fMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), length);
                	descriptor.close();
                } catch(FileNotFoundException ex) {
                    // Released before rethrowing, since createPlayer discards this player.
                    fMediaPlayer.release();
                    throw ex;
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            /**
             * Tries, in order, the asset root, sounds/ in the assets, and then assets/ and
             * assets/sounds/ inside the expansion archive when SystemUtils reports its path.
             * Returns null if all of them fail.
             */
            private AssetFileDescriptor getDescriptor(String filename) {
            	AssetFileDescriptor assetFile = null;

                try {
                    AssetManager assetManager = SystemUtils.getContext().getAssets();
                    assetFile = assetManager.openFd(filename);
                } catch (Exception e) {
                    try {
                        AssetManager assetManager = SystemUtils.getContext().getAssets();
                        assetFile = assetManager.openFd("sounds/"+filename);
                    } catch (Exception e2) {
                        try {
                            String obbFilePath = SystemUtils.obbFilePath();
                            if (obbFilePath != null) {
                                String fileRelativePath = "assets/"+filename;
                                ZipResourceFile obbZip = new ZipResourceFile(obbFilePath);
                                assetFile = obbZip.getAssetFileDescriptor(fileRelativePath);
                                if (assetFile == null) {
                                    fileRelativePath = "assets/sounds/"+filename;
                                    assetFile = obbZip.getAssetFileDescriptor(fileRelativePath);
                                }
                            }

                        } catch(Exception e3) {

                        }
                    }

                }

                return assetFile;

            }
            
            public String getId() {
                return fId;
            }
            
            /**
             * Cancelling and purging stops further ticks; calling it when no fade runs only
             * removes the player from fFadingPlayers.
             */
            void stopFadeTimer() {
            	if (fFadeTimer != null) {
                    fFadeTimer.cancel();
                    fFadeTimer.purge();
                    fFadeTimer = null;
            	}
                fFadingPlayers.remove(this);
            }
            
            /**
             * Any earlier fade is cancelled first, so a fade-out started during a fade-in takes
             * over from the current volume.
             */
            void startFadeTimer(float iFadeIncrement, float iFinalVolume) {
                stopFadeTimer();

                fFadingPlayers.add(this);
                // Daemon timer, so a running fade doesn't keep the JVM alive.
                fFadeTimer = new Timer(true);
                final int delay = 50;
                class Task extends TimerTask {
                    private float fFadeIncrement;
                    private float fFinalVolume;
                    
                    public Task(float iFadeIncrement, float iFinalVolume) {
                        fFadeIncrement = iFadeIncrement;
                        fFinalVolume = iFinalVolume;
                    }
                    
                    @Override
                    public void run() {
                        boolean finished = false;
                        // Steps from the current volume, so a fade-out from 0.8 in steps of -0.05
                        // reaches 0 after about 16 ticks, roughly 0.8 seconds.
                        float newVolume = fVolume+fFadeIncrement; 
                        if (fFadeIncrement < 0) {
                            if (newVolume <= fFinalVolume) {
                                newVolume = fFinalVolume;
                                finished = true;
                            }
                        } else if (fFadeIncrement > 0) {
                            if (newVolume > fFinalVolume) {
                                newVolume = fFinalVolume;
                                finished = true;
                            }
                        }

                        setVolume(newVolume);

                        if (finished) {
                            // A finished fade-out then releases the player and reports it stopped
                            // through stop(false), while a finished fade-in only stops its timer.
                            stopFadeTimer();
                            if (fFadeIncrement < 0) {
                                stop(false);
                            }
                        }
                    }
                };

                // First tick after 50 ms and then one every 50 ms, on the timer's own thread.
                fFadeTimer.scheduleAtFixedRate(new Task(iFadeIncrement, iFinalVolume), delay, delay);
            }
            
            /**
             * Step per 50 ms tick, so a full fade between 0 and 1 takes about a second.
             */
            static final float kFadeIncrement = 0.05f;
            
            void fadeInToVolume(float iVolume) {
            	// Fade in only if needs to increase volume
            	if (iVolume != 0) {
            		setVolume(0);
                    startFadeTimer(kFadeIncrement, iVolume);
            	} else {
                    setVolume(iVolume);
            	}
            }
            
            void setVolume(float iVolume) {
                try {
                    fMediaPlayer.setVolume(iVolume, iVolume);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                // Updated even when the MediaPlayer call throws, so fades keep advancing.
                fVolume = iVolume;
            }
            
            void setLooping(boolean iLooping) {
            	try {
            		fMediaPlayer.setLooping(iLooping);
            	} catch (Exception ex) {
                    ex.printStackTrace();
            	}
            }
            
            // Start playing; false, with the player released, when prepare or start failed.
            boolean play() {
                try {
                    // A player that is already playing does nothing on a second call; a paused
                    // one is started again without a new prepare.
                    if (!fMediaPlayer.isPlaying()) {
                        if (!fIsPrepared) {
                            // prepare() is synchronous, so the first play of a sound blocks until
                            // its data is ready.
                            fMediaPlayer.prepare();
                            fIsPrepared = true;
                        }
                        fMediaPlayer.start();
                    }
                    return true;
                } catch(Exception ex) {
                    System.err.printf("Error when starting to play: %s%n", ex);
                    fMediaPlayer.release();
                    fIsPrepared = false;
                    return false;
                }
            }

            /**
             * Prepares the player if it isn't prepared yet, so asking for a duration can leave a
             * player prepared but not started.
             */
            float getDuration() {
                if (!fIsPrepared) {
                	try {
                		fMediaPlayer.prepare();
                		fIsPrepared = true;
                	} catch (Exception ex) {
                        System.err.printf("Error when preparing sound: %s%n", ex);
                        return 0;
                	}
                }

                float durationInMilliseconds = 0;
                try {
                    durationInMilliseconds = fMediaPlayer.getDuration();
                } catch (Exception ex) {
                    System.err.printf("Error when getting duration: %s%n", ex);
                }
                // Converts milliseconds to seconds, so 2500 becomes 2.5; the result is 0 when
                // getDuration throws.
                return durationInMilliseconds/1000;
            }
            
            // Stop playing.
            void stop(boolean iFadingOut) {
                try {
                    // A paused player is stopped and released too, so resume() doesn't start it
                    // again; a released one is left alone.
                    if (fIsPrepared) {
                        if (iFadingOut) {
                            // The fade ends in stop(false), which does the release and the
                            // callback.
                            startFadeTimer(-kFadeIncrement, 0);
                        } else {
                            stopFadeTimer();
                            fMediaPlayer.release();
                            fIsPrepared = false;
                            Category.this.onPlayerStopped(AudioPlayer.this);
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            /**
             * Pausing keeps fIsPrepared set, so stop still treats the player as live.
             */
            void pause() {
            	try {
            		if (fMediaPlayer != null)
            			fMediaPlayer.pause();
            	} catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            /**
             * Continues from where pause left off, and any failure is printed and skipped.
             */
            void resume() {
            	try {
            		if (fMediaPlayer != null)
            			fMediaPlayer.start();
            	} catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }
}
