/*
 * Checks that DataStore saves data and reads it back, using Robolectric's application context.
 * Each test starts from a store that was closed and opened again, with one person added by
 * TestSupport, and tearDown closes it so the static instance does not carry over to the next test.
 * The weight helper builds manual monitor-0 readings at a given epoch time, which the tests save
 * with putReadingAndSave and read back through the listing, date-range, edit, delete, list-item,
 * autocomplete and device queries.
 */
package com.talmeria.data;

import static org.junit.Assert.*;

import android.content.Context;
import com.talmeria.TestSupport;
import org.robolectric.RuntimeEnvironment;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	private Context context;
	private DataStore store;
	private int personId;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Closing first makes getInstance build a new store for this test instead of reusing one
		// opened by an earlier test.
		DataStore.close();
		store = DataStore.getInstance(context);
		personId = TestSupport.addPerson(store);
	}

	@After
	public void tearDown() {
		DataStore.close();
	}

	/**
	 * Builds a manual reading for monitor 0 and the person from setUp, so setUp must have run
	 * first; the time goes in through a Calendar set from epoch millis.
	 */
	private Reading weight(String value, long time) {
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(0);
		r.setReading1(value);
		r.setManual(true);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		r.setDateTime(c);
		return r;
	}

	@Test
	public void personMonitorAndReadingComeBackAfterReopen() {
		MeasurementType monitor = store.getMonitor2(0);
		monitor.setActive(true);
		monitor.setUnit1(1);
		// putMonitor(..., true) stores the changed monitor so it is still there after the store is
		// reopened below.
		store.putMonitor(monitor, true);
		assertTrue(store.putReadingAndSave(weight("80.5", 1000000L)));

		// Closing and reopening makes every later value come from storage; selectPerson must run
		// before the static getProfile2, getMonitor2 and getReading calls.
		DataStore.close();
		store = DataStore.getInstance(context);
		assertEquals(1, store.getProfileCount());
		store.selectPerson(personId);
		assertEquals("Ann", DataStore.getProfile2().getName());
		assertEquals(personId, DataStore.getProfile2().getPersonId());
		assertEquals(1, DataStore.getProfile2().getGender());
		assertEquals(170.0, DataStore.getProfile2().getHeight(), 0.001);
		assertTrue(DataStore.getMonitor2(0).isActive());
		assertEquals(1, DataStore.getMonitor2(0).getUnit1());
		assertEquals(80.5, Double.parseDouble(DataStore.getReading(0).getReading1()), 0.001);
		List<Reading> list = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, list.size());
		assertTrue(list.get(0).isManual());
		assertEquals(1000000L, list.get(0).getDateTime().getTimeInMillis());
		// The default of -1 makes the check fail if the person id was never written to the
		// preferences.
		assertEquals(personId, context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getInt("com.talmeria.personid", -1));
	}

	@Test
	public void readingsListIsNewestFirstAndDateRangeIsInclusive() {
		// The readings go in at 1000, 3000 and 2000, so the order below can only come from sorting
		// by time: newest first gives 72, 71, 70.
		store.putReadingAndSave(weight("70", 1000L));
		store.putReadingAndSave(weight("72", 3000L));
		store.putReadingAndSave(weight("71", 2000L));
		List<Reading> all = store.getReadings2(personId, 0, 1, "5000", 0, 0, false, false, null, null, null, false);
		assertEquals(3, all.size());
		assertEquals(72.0, Double.parseDouble(all.get(0).getReading1()), 0.001);
		assertEquals(70.0, Double.parseDouble(all.get(2).getReading1()), 0.001);
		// With from 1000, to 2000 and the flag true, both ends count: the readings at 1000 and
		// 2000 are returned and the one at 3000 is not, so 2.
		List<Reading> range = store.getReadings2(personId, 0, 1, "5000", 1000L, 2000L, true, false, null, null, null, false);
		assertEquals(2, range.size());
		assertEquals(0, store.getReadingsForMonitor(personId + 1, 0).size());
	}

	@Test
	public void editedReadingUpdatesItsRowAndDeleteRemovesIt() {
		Reading r = weight("80", 5000L);
		store.putReadingAndSave(r);
		// putReadingAndSave writes the new row's id back into r, so storeReading updates that row
		// and the list still holds one reading.
		assertTrue(r.getId() > 0);
		r.setReading1("79");
		assertTrue(store.storeReading(r));
		List<Reading> list = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, list.size());
		assertEquals(79.0, Double.parseDouble(list.get(0).getReading1()), 0.001);
		store.deleteReading2(list.get(0));
		assertEquals(0, store.getReadingsForMonitor(personId, 0).size());
	}

	@Test
	public void listItemsAreStoredListedAndDeleted() {
		SessionSettings item = new SessionSettings();
		item.setPersonId(personId);
		item.setMonitorId(9);
		item.setDescription("Rowing");
		store.addListItem2(item, true);
		// Monitor 9 may already hold other items, so the test looks for the entry by its
		// description instead of checking the list size.
		List<SessionSettings> items = store.getListItems2(personId, 9);
		SessionSettings found = null;
		for (SessionSettings s : items)
			if ("Rowing".equals(s.getDescription()))
				found = s;
		assertNotNull(found);
		assertTrue(java.util.Arrays.asList(store.getListItemNames(personId, 9)).contains("Rowing"));
		store.deleteListItem2(found);
		for (SessionSettings s : store.getListItems2(personId, 9))
			assertNotEquals("Rowing", s.getDescription());
	}

	@Test
	public void autocompleteGivesDistinctNonEmptyEntriesOfOnePerson() {
		Reading a = weight("1", 1000L);
		a.setMonitorId(19);
		a.setReading18("Aspirin");
		store.putReadingAndSave(a);
		Reading b = weight("1", 2000L);
		b.setMonitorId(19);
		b.setReading18("Aspirin");
		store.putReadingAndSave(b);
		Reading c = weight("1", 3000L);
		c.setMonitorId(19);
		c.setReading18(" ");
		store.putReadingAndSave(c);
		// Two "Aspirin" entries and one blank entry give one result, so duplicates and blank
		// values are dropped; another person's query returns an empty list.
		assertEquals(java.util.Collections.singletonList("Aspirin"), store.getAutoCompleteEntries(personId, 19, "reading18"));
		assertTrue(store.getAutoCompleteEntries(personId + 1, 19, "reading18").isEmpty());
	}

	/** A monitor counts a device as in use when one of its sensors is stored active (the PWR meter, 11, for glucose). */
	@Test
	public void activeSensorMakesItsMonitorsDeviceActive() {
		assertFalse(DataStore.isDeviceActive(2));
		BluetoothDevice2 meter = DataStore.getSensor2(11);
		// The id is set on the sensor before putSensor stores it as active.
		meter.setSensorId(11);
		meter.setActive(true);
		store.putSensor(meter, true);
		assertTrue(DataStore.isDeviceActive(2));
		assertFalse(DataStore.isDeviceActive(0));
	}
}
