/*
 * Static helpers that several Robolectric test classes share. One runs AsyncTask work on the
 * calling thread, one resets an app singleton through reflection, and three build PersonProfile
 * objects, one of which also saves and selects its profile in a DataStore.
 */
package com.talmeria;

import com.talmeria.data.DataStore;
import com.talmeria.data.PersonProfile;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Setup steps several test classes share. */
public final class TestSupport {
	private TestSupport() {
	}

	/** AsyncTasks run at once on the calling thread; their results are posted to the main looper. */
	public static void runAsyncTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable r) {
				// Running the task inline means doInBackground has finished when execute returns,
				// so a test only needs to idle the main looper to see onPostExecute.
				r.run();
			}
		});
	}

	/** An app singleton (its static field instance) is dropped, so the next getInstance makes it afresh. */
	public static void clearInstance(Class<?> type) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField("instance");
		f.setAccessible(true);
		// Null for both target and value, because the field is static. setAccessible is needed
		// because such a field is private, as in Speaker.
		f.set(null, null);
	}

	/** A new person as UserProfile fills one: name, height, born today. */
	public static PersonProfile person(String name) {
		PersonProfile p = new PersonProfile();
		p.setName(name);
		p.setGender(1);
		p.setBirthDate(Calendar.getInstance());
		return p;
	}

	/** Ann (resting rate 170, 60 kg), saved as UserProfile saves a new person and selected; returns her id. */
	public static int addPerson(DataStore store) {
		PersonProfile p = person("Ann");
		p.setHeight(170);
		p.setWeight(60);
		// Saved with true and then selected, so later DataStore calls act for this person.
		int id = store.saveProfile(p, true);
		store.selectPerson(id);
		return id;
	}

	/** An enabled adult born 1 Feb 1980, 70 kg, resting rate 175 (not yet saved). */
	public static PersonProfile adult(String name) {
		PersonProfile p = new PersonProfile();
		p.setName(name);
		Calendar born = Calendar.getInstance();
		// Calendar months are zero-based, so 1 is February.
		born.set(1980, 1, 1);
		p.setBirthDate(born);
		p.setWeight(70);
		p.setHeight(175);
		p.setEnabled(true);
		return p;
	}
}
