/*
 * Robolectric tests that send broadcasts to the alarm and device admin receivers and idle the main
 * looper so the broadcasts are delivered. They then check the side effects: music stream volume
 * and the media players created, or the latest toast text. The setup accepts any data source a
 * player is given and records every created player in played.
 */
package com.telmelor.aafesrestowner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmAndAdminTest {
	Application app;
	AudioManager audio;
	List<MediaPlayer> played = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
	}

	void alarm(String siren) {
		// The volume is set low first so the last step can show that a turned-off siren leaves it
		// at 1.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		app.getSharedPreferences("imenuNoSiren", Context.MODE_PRIVATE).edit().putString("NoInternetSiren", siren).commit();
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sirenPlaysAtFullVolumeUnlessTurnedOff() {
		// No NoInternetSiren value is stored yet, so the test expects the default to play at
		// maximum volume.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played.get(0)).getState());
		// The padding shows that surrounding spaces are ignored: " 1 " still plays and makes a
		// second player, while "0" adds none.
		alarm(" 1 ");
		assertEquals(2, played.size());
		alarm("0");
		assertEquals(2, played.size());
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	String admin(String action) {
		app.sendBroadcast(new Intent(action).setClass(app, DeviceAdminSample.class));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void deviceAdminShowsItsStatus() {
		assertEquals("Admin receiver status enabled", admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		assertEquals("Admin receiver password changed", admin(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
		assertEquals("Admin receiver status disabled", admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		// The disable-request text is checked from the returned CharSequence rather than from a
		// toast.
		assertEquals("Admin receiver status disable warning", new DeviceAdminSample().onDisableRequested(app, new Intent()).toString());
	}
}
