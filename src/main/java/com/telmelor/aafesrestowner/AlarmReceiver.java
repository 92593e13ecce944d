/*
 * Plays a siren at full media volume each time this receiver gets a broadcast, unless the
 * "NoInternetSiren" preference holds something other than "1".
 */
package com.telmelor.aafesrestowner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
/**
 * Shared instance, created by getInstance on its first call.
 */
public static AlarmReceiver alarmReceiver;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("internet", "still offline");
		playNoInternetSiren(context);
	}

	public static AlarmReceiver getInstance() {
		if (alarmReceiver == null) {
			alarmReceiver = new AlarmReceiver();
		}
		return alarmReceiver;
	}
	
	public void playNoInternetSiren(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("imenuNoSiren", Context.MODE_PRIVATE); 
		Log.d("test", "SharedPreferences NoInternetSiren: " + pref.getString("NoInternetSiren", "1"));
		// A missing preference defaults to "1", so the siren plays unless another value was
		// stored; spaces around the value are trimmed before comparing.
		if(pref.getString("NoInternetSiren", "1").trim().equals("1")){
			AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			int maxVolumeVal = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Sets the music stream to its maximum with no UI flags so the siren is heard; the
			// volume stays at maximum afterwards.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeVal, 0);
			MediaPlayer siren = MediaPlayer.create(ctx, R.raw.nointernet);
			// Each siren gets its own MediaPlayer, which is released when playback ends.
			siren.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			siren.start();
		}
	}
}
