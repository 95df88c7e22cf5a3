/*
 * Runnable that shows a notification built from the given text, then plays one of two raw sounds
 * through the service, depending on the sound id.
 */
package com.talmeria.service;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class BackgroundSoundTask implements Runnable {

	private final String soundPath;
	private final int soundId;
	final BackgroundService service;

	BackgroundSoundTask (BackgroundService service, String soundPath, int soundId) {
		super();
		this.service = service;
		this.soundPath = soundPath;
		this.soundId = soundId;
	}

	@Override
	public final void run() {
		AppUtil.showNotification (this.service.getApplicationContext(), this.soundPath);
		// An id of 19 selects the pillbox sound; every other id plays the reminder sound.
		service.playSound(soundId == 19 ? R.raw.pillbox : R.raw.reminder);
	}
}
