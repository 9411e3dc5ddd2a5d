/*
 * Wraps a single GoogleApiClient for Play Games sign-in and achievements and reports results to a
 * native owner. create builds the process-wide instance and its client, with this object as the
 * connection listener. connect stores the owner and starts an asynchronous connection. That
 * connection ends in onConnected, reported as status 0, or onConnectionFailed, which either
 * launches the sign-in UI under RC_SIGN_IN or reports the error code. The activity must forward
 * its results to handleActivityResult, which reconnects on success and reports anything else.
 */
package com.ralretia.dowfoundation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

public class GooglePlayGames implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Request code that marks the sign-in UI's result so handleActivityResult can claim it.
	 */
	private static int RC_SIGN_IN = 9001;

	private static final String TAG = "GooglePlayGames";

	// Client used to connect to Google Play Games Services
	private GoogleApiClient fGoogleApiClient;

	/**
	 * Owner from the most recent connect call. Every connection report goes here, including those
	 * after a sign-in retry; the value is 0 before any connect.
	 */
	private long    fConnectOwner = 0;

	private static GooglePlayGames   gGooglePlayGames = null;
	private Activity                 fActivity;
	private Context                  fContext;

	public static void create(Activity iActivity, Context iContext) {
		// Assertions run only when enabled. Otherwise a second create silently replaces the
		// instance and its client.
		assert(gGooglePlayGames == null);
		gGooglePlayGames = new GooglePlayGames(iActivity, iContext);
		gGooglePlayGames.init();
	}

	public static GooglePlayGames instance() {
		assert(gGooglePlayGames != null);
		return gGooglePlayGames;
	}

	private GooglePlayGames(Activity iActivity, Context iContext) {
		fActivity = iActivity;
		fContext  = iContext;
	}

	public void connect(long iOwner) {
		Log.d(TAG, "connect()");

		fConnectOwner = iOwner;
		// Returns immediately; the outcome arrives later through onConnected or
		// onConnectionFailed.
		fGoogleApiClient.connect();
	}

	public void disconnect() {
		Log.d(TAG, "disconnect()");

		fGoogleApiClient.disconnect();			
	}

	public boolean isConnected() {
		boolean lReturn = false;

		if (fGoogleApiClient.isConnected()) {
			Log.d(TAG, "isConnected(): true");
			lReturn = true;
		}
		else {
			Log.d(TAG, "isConnected(): false");
		}

		return lReturn;
	}

	public void unlockAchievement(String iAchievement) {
		Log.d(TAG, "unlockAchievement(" + iAchievement + ")");

		Games.Achievements.unlock(fGoogleApiClient, iAchievement);
	}

	public void loadAchievements(long iOwner) {
		Log.d(TAG, "loadAchievements()");

		final long owner = iOwner;

		// false asks the service not to force a reload. The native side gets the status code, plus
		// the buffer only on STATUS_OK and null otherwise.
		Games.Achievements.load(fGoogleApiClient, false).setResultCallback(
				new ResultCallback<Achievements.LoadAchievementsResult>() {
					@Override
					public void onResult(Achievements.LoadAchievementsResult iResult) {
						Status status = iResult.getStatus();
						Log.d(TAG, "onResult(LoadAchievementsResult): status=" + status);
						if (status.getStatusCode() == GamesStatusCodes.STATUS_OK) {
							AchievementBuffer lBuffer   = iResult.getAchievements();
							int               nbrItems  = lBuffer.getCount();
							Achievement       item;

							for(int i = 0; i < nbrItems; i++) {
								item = lBuffer.get(i);
								item.getState();
							}
							onLoadAchievements(owner, status.getStatusCode(), lBuffer);
						} else {
							onLoadAchievements(owner, status.getStatusCode(), null);
						}

						// Releasing the result frees the buffer after onLoadAchievements returns,
						// so the native side must copy what it needs during that callback.
						iResult.release();
					}
				});
	}

	private void init() {
		// Create the client used to sign in to Google services.
		fGoogleApiClient = new GoogleApiClient.Builder(fContext)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Games.API).addScope(Games.SCOPE_GAMES)
		.build();			
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected() called. Sign in successful!");
		onConnect( fConnectOwner, 0 );
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);
		if (connectionResult.hasResolution()) {
			try {
				// Launches the sign-in UI, and no onConnect is sent until its result reaches
				// handleActivityResult. If the launch throws, the error code is reported instead.
				connectionResult.startResolutionForResult(fActivity, RC_SIGN_IN);
				Log.d(TAG, "onConnectionFailed() startResolutionForResult");
			} catch (Exception e) {
				onConnect( fConnectOwner, connectionResult.getErrorCode());
			}
		}
		else {
			onConnect( fConnectOwner, connectionResult.getErrorCode());
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Only logs; the native owner is not notified.
		Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean lConsumed = false;

		// Returns true only for RC_SIGN_IN, so the caller can pass other request codes elsewhere.
		if (requestCode == RC_SIGN_IN) {
			lConsumed = true;
			if (resultCode == Activity.RESULT_OK) {
				// Retries the connection, which reports again through onConnected or
				// onConnectionFailed.
				fGoogleApiClient.connect();
			}			
			else {
				Log.d(TAG, "handleActivityResult() called, resultCode: " + resultCode);

				// A cancelled sign-in (0) must not read as onConnected's success status.
				onConnect( fConnectOwner, resultCode == Activity.RESULT_CANCELED ? ConnectionResult.CANCELED : resultCode);
			}
		}

		return lConsumed;
	}	

	public native void onConnect(long owner, int status);
	public native void onLoadAchievements(long owner, int status, AchievementBuffer buffer);
}
