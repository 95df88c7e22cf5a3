/*
 * Listener that plays a sound at the current media volume once the SoundPool has loaded it.
 */
package com.talmeria.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

	private final int soundId;
	final BackgroundService service;

	SoundLoadListener (BackgroundService service, int soundId) {
		super();
		this.service = service;
		this.soundId = soundId;
	}

	@Override
	public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		AudioManager audioManager = (AudioManager)this.service.getSystemService(Context.AUDIO_SERVICE);
		// Stream 3 is AudioManager.STREAM_MUSIC; a level of 6 out of 15 gives 0.4 for both
		// channels.
		float volume = (float)audioManager.getStreamVolume(3) / (float)audioManager.getStreamMaxVolume(3);
		// The stored id is played, not sampleId, and the load status is not checked; a loop value
		// of 1 plays the sound twice.
		soundPool.play(this.soundId, volume, volume, 1, 1, 1.0F);
	}

}
