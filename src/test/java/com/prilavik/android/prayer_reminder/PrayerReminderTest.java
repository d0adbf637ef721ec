/*
 * Drives PrayerReminder under Robolectric the way a user would, through menu items, clicks and
 * typed text. It then checks the main text, the list rows, the files in the app's storage folder,
 * the scheduled alarm and the notification. Contacts come from a provider that each test fills
 * before starting the activity, and saved files are seeded the same way. Helpers idle the main
 * looper after clicks, so posted work has run before each assertion.
 */
package com.prilavik.android.prayer_reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each screen and the reminder used as a user uses them, then the alarm window, the people file
 * and storage.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerReminderTest {

	/**
	 * Runs before each test; the storage test later overrides the mounted state it sets here.
	 */
	@Before
	public void mountStorageAndContacts() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Call before start() so that the activity's first contact query already sees these names.
	 */
	static void addContacts(String... names) {
		for(String name : names) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		}
	}

	static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "PrayerReminder/" + name);
	}

	/**
	 * Creates the folder first because Files.writeString needs the parent to exist. Tests use this
	 * before start() to seed what the activity loads.
	 */
	static void save(String name, String text) throws Exception {
		saved(name).getParentFile().mkdirs();
		Files.writeString(saved(name).toPath(), text);
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its first screen is
	 * drawn.
	 */
	static ActivityController<PrayerReminder> start() {
		return Robolectric.buildActivity(PrayerReminder.class).setup();
	}

	static String text(PrayerReminder activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(PrayerReminder activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Idling runs whatever the click posted to the main thread before the test reads the views.
	 */
	static void click(PrayerReminder activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(PrayerReminder activity, int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	static ExpandableListView list(PrayerReminder activity) {
		return (ExpandableListView) activity.findViewById(R.id.ContactsRequestList);
	}

	/** Clicks a group row, or with child >= 0 that child's row after opening its group. */
	static void clickRow(PrayerReminder activity, int group, int child) {
		ExpandableListView list = list(activity);
		// A click on a collapsed group expands it, which gives the child a flat row position. For
		// example, clickRow(a, 1, 0) on a collapsed group clicks group 1, then its child 0.
		if(child < 0 || !list.isGroupExpanded(group))
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		if(child >= 0)
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** The rows as shown: each group's text, then its children's texts in brackets. */
	static String rows(PrayerReminder activity) {
		// Builds fresh views from the adapter with a null convertView instead of reading drawn
		// rows, so children of collapsed groups are listed too. An example result is "Bob [job|Add
		// request] Add person []".
		ExpandableListView list = list(activity);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder shown = new StringBuilder();
		for(int g = 0; g < adapter.getGroupCount(); g++) {
			shown.append(((TextView) adapter.getGroupView(g, false, null, list).findViewById(R.id.Groups)).getText()).append(" [");
			for(int c = 0; c < adapter.getChildrenCount(g); c++)
				shown.append(c > 0 ? "|" : "").append(((TextView) adapter.getChildView(g, c, false, null, list).findViewById(R.id.Child)).getText());
			shown.append("] ");
		}
		// trim drops the space left after the last group.
		return shown.toString().trim();
	}

	static ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Fills the settings form, then presses OK. */
	static void settings(PrayerReminder activity, int randomStart, int randomEnd, int startHour, int endHour) {
		menu(activity, R.id.Settings);
		type(activity, R.id.StartRandomMinutes, "" + randomStart);
		type(activity, R.id.EndRandomMinutes, "" + randomEnd);
		TimePicker start = (TimePicker) activity.findViewById(R.id.StartTimePicker);
		start.setHour(startHour);
		start.setMinute(0);
		TimePicker end = (TimePicker) activity.findViewById(R.id.EndTimePicker);
		end.setHour(endHour);
		end.setMinute(0);
		click(activity, R.id.SettingsOk);
	}

	/** Start and end hours of a window that holds now and the next two hours at any hour. */
	static int[] window() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return new int[] { Math.max(hour - 1, 0), (hour + 3) % 24 };
	}

	@Test
	public void startShowsARandomContactAndSetsTheAlarm() {
		addContacts("Bob", "Alice");
		PrayerReminder activity = start().get();
		String shown = text(activity, R.id.TextTest);
		// The pick is random, so either contact is accepted.
		assertTrue(shown, shown.equals("Please pray for Alice") || shown.equals("Please pray for Bob"));
		// The alarm's PendingIntent must target Receiver.
		assertEquals(Receiver.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void homeRedrawsTheCurrentRequest() {
		addContacts("Alice", "Bob", "Carol");
		ActivityController<PrayerReminder> controller = start();
		PrayerReminder activity = controller.get();
		String shown = text(activity, R.id.TextTest);
		menu(activity, R.id.Contacts);
		// Coming back home must show the same text, not a new pick.
		menu(activity, R.id.home);
		assertEquals(shown, text(activity, R.id.TextTest));
		// No refresh stays queued for a closed screen.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first runs every task that is due, so a zero next-task time means no delayed task
		// is left.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void showAnotherPicksANewRequest() {
		addContacts("Alice", "Bob", "Carol");
		PrayerReminder activity = start().get();
		String first = text(activity, R.id.TextTest);
		// The pick can repeat, so the loop retries up to 50 times before the inequality check.
		for(int i = 0; i < 50 && text(activity, R.id.TextTest).equals(first); i++)
			menu(activity, R.id.ShowAnother);
		assertNotEquals(first, text(activity, R.id.TextTest));
		assertTrue(text(activity, R.id.TextTest).startsWith("Please pray for "));
	}

	@Test
	public void peopleListShowsEachPersonOnceSortedWithoutCaseWithRequestsAndTheAddEntries() throws Exception {
		// Bob comes from both the file and the contacts and must appear once with his saved
		// request. Lowercase "alice" sorts first because case is ignored.
		save("PeopleAndRequests.xml", "<People>\n<Person name=\"Bob\">\n<Request request=\"job\" answered=\"false\" answer=\"\" />\n</Person>\n</People>");
		addContacts("Carol", "Bob", "alice");
		PrayerReminder activity = start().get();
		menu(activity, R.id.Contacts);
		assertEquals("alice [Add request] Bob [job|Add request] Carol [Add request] Add person []", rows(activity));
	}

	@Test
	public void addPersonAddsTheNameInOrderAndCancelAddsNothing() {
		addContacts("Alice", "Carol");
		PrayerReminder activity = start().get();
		menu(activity, R.id.Contacts);
		// With two contacts, group 2 is "Add person"; Cancel must leave the rows as they were.
		clickRow(activity, 2, -1);
		type(activity, R.id.Name, "Zed");
		click(activity, R.id.Cancel);
		assertEquals("Alice [Add request] Carol [Add request] Add person []", rows(activity));
		clickRow(activity, 2, -1);
		type(activity, R.id.Name, "bob");
		click(activity, R.id.PersonOk);
		// "bob" lands between Alice and Carol because case is ignored.
		assertEquals("Alice [Add request] bob [Add request] Carol [Add request] Add person []", rows(activity));
	}

	@Test
	public void addRequestListsItAndWritesTheFile() throws Exception {
		addContacts("Alice", "Bob");
		PrayerReminder activity = start().get();
		menu(activity, R.id.Contacts);
		// Bob has no requests, so his child 0 is "Add request".
		clickRow(activity, 1, 0);
		type(activity, R.id.Request, "a new job");
		click(activity, R.id.Ok);
		assertEquals("Alice [Add request] Bob [a new job|Add request] Add person []", rows(activity));
		// Every person is written, even one with no requests. Line separators are turned into \n
		// so the comparison does not depend on the platform.
		assertEquals("<People>\n<Person name=\"Alice\">\n</Person>\n<Person name=\"Bob\">\n"
				+ "<Request request=\"a new job\" answered=\"false\" answer=\"\" />\n</Person>\n</People>\n",
				Files.readString(saved("PeopleAndRequests.xml").toPath()).replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void editRequestFillsTheFormAndUpdatesTheRequest() throws Exception {
		save("PeopleAndRequests.xml", "<People>\n<Person name=\"Bob\">\n<Request request=\"job\" answered=\"true\" answer=\"found one\" />\n</Person>\n</People>");
		PrayerReminder activity = start().get();
		menu(activity, R.id.Contacts);
		clickRow(activity, 0, 0);
		assertEquals("job", text(activity, R.id.Request));
		assertEquals("found one", text(activity, R.id.Answer));
		assertTrue(((CheckBox) activity.findViewById(R.id.IsAnswered)).isChecked());
		type(activity, R.id.Request, "health");
		type(activity, R.id.Answer, "");
		// Clicking toggles the pre-checked box off.
		click(activity, R.id.IsAnswered);
		click(activity, R.id.Ok);
		assertEquals("Bob [health|Add request] Add person []", rows(activity));
		clickRow(activity, 0, 0);
		assertEquals("health", text(activity, R.id.Request));
		assertEquals("", text(activity, R.id.Answer));
		assertFalse(((CheckBox) activity.findViewById(R.id.IsAnswered)).isChecked());
	}

	@Test
	public void settingsStoresTheValuesAndMovesTheAlarmIntoTheWindow() throws Exception {
		ActivityController<PrayerReminder> controller = start();
		PrayerReminder activity = controller.get();
		menu(activity, R.id.Settings);
		// With no Settings file, the form shows the defaults 0, 60, 8 and 22, even after a pause
		// and resume.
		controller.pause().resume();
		assertEquals("0", text(activity, R.id.StartRandomMinutes));
		assertEquals("60", text(activity, R.id.EndRandomMinutes));
		assertEquals(8, ((TimePicker) activity.findViewById(R.id.StartTimePicker)).getHour());
		assertEquals(22, ((TimePicker) activity.findViewById(R.id.EndTimePicker)).getHour());
		click(activity, R.id.SettingsCancel);
		// Cancel returns to the main screen, which with no contacts shows the add prompt.
		assertTrue(text(activity, R.id.TextTest).startsWith("Please add"));
		int[] window = window();
		long before = System.currentTimeMillis();
		settings(activity, 100, 101, window[0], window[1]);
		long alarm = alarm().triggerAtTime;
		// window() keeps now + 100 to 101 minutes inside the window, so the alarm is not moved.
		// The upper bound uses the time after the call.
		assertTrue(alarm >= before + 100 * 60000 && alarm < System.currentTimeMillis() + 101 * 60000);
		// The file holds start hour, start minute, end hour, end minute, then the two random
		// minute bounds.
		assertEquals(window[0] + " 0 " + window[1] + " 0 100 101", Files.readString(saved("Settings").toPath()).trim());
		assertTrue(text(activity, R.id.TextTest).startsWith("Please add"));
	}

	@Test
	public void settingsWithStartNotBelowEndAlertsAndStoresNothing() {
		PrayerReminder activity = start().get();
		// Equal bounds, 30 and 30, are rejected because the start must be strictly lower; an empty
		// start is rejected the same way below.
		settings(activity, 30, 30, 8, 22);
		assertEquals("Start of random minutes must be less than end of random minutes.", alert());
		assertFalse(saved("Settings").exists());
		type(activity, R.id.StartRandomMinutes, "");
		click(activity, R.id.SettingsOk);
		assertEquals("Start of random minutes must be less than end of random minutes.", alert());
		assertFalse(saved("Settings").exists());
	}

	@Test
	public void reminderNotifiesAndItsTapOpensTheAppOnThatText() {
		addContacts("Alice");
		ActivityController<PrayerReminder> running = start();
		// Sends the alarm's own intent as a broadcast so that Receiver runs, then idles to deliver
		// it.
		Intent fired = shadowOf(alarm().operation).getSavedIntent();
		RuntimeEnvironment.getApplication().sendBroadcast(fired);
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Receiver.PrayerNotificationNumber);
		assertEquals("Prayer Time", notification.tickerText.toString());
		assertEquals("Prayer Request Updated", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String request = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(request, request.endsWith(" and ...\nPlease pray for Alice"));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

		// An activity opened from the tap shows the notification text with a further pick after
		// it. Recreating it on the settings screen brings back the default of 60.
		ActivityController<PrayerReminder> opened = Robolectric.buildActivity(PrayerReminder.class, tap).setup();
		assertEquals(request + "\nPlease pray for Alice", text(opened.get(), R.id.TextTest));
		menu(opened.get(), R.id.Settings);
		opened.recreate();
		assertEquals("60", text(opened.get(), R.id.EndRandomMinutes));

		// An activity that is already running gets the tap through newIntent and shows exactly the
		// notification text.
		running.pause().newIntent(tap).resume();
		assertEquals(request, text(running.get(), R.id.TextTest));
	}

	@Test
	public void savedPeopleAndSettingsComeBackOnTheNextStart() {
		addContacts("Alice");
		ActivityController<PrayerReminder> first = start();
		PrayerReminder activity = first.get();
		menu(activity, R.id.Contacts);
		clickRow(activity, 1, -1);
		// The name, request and answer hold &, <, > and quotes, so reading them back unchanged
		// shows they survive the people file.
		type(activity, R.id.Name, "Tom & \"Jerry\" <Cat>");
		click(activity, R.id.PersonOk);
		clickRow(activity, 1, 0);
		type(activity, R.id.Request, "peace <& \"quiet\">");
		type(activity, R.id.Answer, "a > b");
		click(activity, R.id.IsAnswered);
		click(activity, R.id.Ok);
		settings(activity, 5, 45, 7, 21);
		// The first activity is destroyed before the next one starts, so the next one can only
		// learn these values from the files.
		first.pause().stop().destroy();

		PrayerReminder next = start().get();
		menu(next, R.id.Contacts);
		assertEquals("Alice [Add request] Tom & \"Jerry\" <Cat> [peace <& \"quiet\">|Add request] Add person []", rows(next));
		clickRow(next, 1, 0);
		assertEquals("a > b", text(next, R.id.Answer));
		assertTrue(((CheckBox) next.findViewById(R.id.IsAnswered)).isChecked());
		menu(next, R.id.Settings);
		assertEquals("5", text(next, R.id.StartRandomMinutes));
		assertEquals("45", text(next, R.id.EndRandomMinutes));
		assertEquals(7, ((TimePicker) next.findViewById(R.id.StartTimePicker)).getHour());
		assertEquals(21, ((TimePicker) next.findViewById(R.id.EndTimePicker)).getHour());
	}

	@Test
	public void recreationKeepsTheScreenItsInputAndAddedPeople() {
		addContacts("Alice");
		ActivityController<PrayerReminder> controller = start();
		menu(controller.get(), R.id.Contacts);
		clickRow(controller.get(), 1, -1);
		type(controller.get(), R.id.Name, "Zed");
		click(controller.get(), R.id.PersonOk);
		controller.recreate();
		assertEquals("Alice [Add request] Zed [Add request] Add person []", rows(controller.get()));

		clickRow(controller.get(), 2, -1);
		type(controller.get(), R.id.Name, "half typed");
		controller.recreate();
		assertEquals("half typed", text(controller.get(), R.id.Name));

		click(controller.get(), R.id.Cancel);
		clickRow(controller.get(), 0, 0);
		type(controller.get(), R.id.Request, "unsaved");
		click(controller.get(), R.id.IsAnswered);
		controller.recreate();
		assertEquals("unsaved", text(controller.get(), R.id.Request));
		assertTrue(((CheckBox) controller.get().findViewById(R.id.IsAnswered)).isChecked());

		menu(controller.get(), R.id.Settings);
		type(controller.get(), R.id.StartRandomMinutes, "");
		type(controller.get(), R.id.EndRandomMinutes, "90");
		((TimePicker) controller.get().findViewById(R.id.StartTimePicker)).setHour(6);
		controller.recreate();
		assertEquals("", text(controller.get(), R.id.StartRandomMinutes));
		assertEquals("90", text(controller.get(), R.id.EndRandomMinutes));
		assertEquals(6, ((TimePicker) controller.get().findViewById(R.id.StartTimePicker)).getHour());
	}

	@Test
	public void alarmIsNowPlusTheDelayInsideTheWindowAndStaysWhileItFitsNewSettings() throws Exception {
		int[] window = window();
		// Random delay bounds of 1 and 2 minutes, with a window that holds now.
		save("Settings", window[0] + " 0 " + window[1] + " 0 1 2");
		long before = System.currentTimeMillis();
		PrayerReminder activity = start().get();
		long alarm = alarm().triggerAtTime;
		assertTrue(alarm >= before + 60000 && alarm < System.currentTimeMillis() + 120000);
		settings(activity, 0, 120, window[0], window[1]);
		// The new 0 to 120 minute range still covers the alarm already set, so it must stay
		// exactly where it was.
		assertEquals(alarm, alarm().triggerAtTime);
	}

	@Test
	public void alarmOutsideTheWindowLandsInItsNextStartHoursAndOneSpanningMidnightHoldsNow() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Calendar thisHour = Calendar.getInstance();
		thisHour.set(Calendar.MINUTE, 0);
		// Windows that begin in two hours and that ended two hours ago.
		for(int offset : new int[] { 2, 20 }) {
			save("Settings", (hour + offset) % 24 + " 0 " + (hour + offset + 2) % 24 + " 0 1 2");
			start();
			// With hour 10, offset 2 gives a 12 to 14 window starting today at 12. Offset 20 gives
			// 6 to 8, which ended at 8, so its next start is tomorrow at 06:00, which is 10:00
			// plus 20 hours. The alarm must fall in the first two hours of that window.
			long windowStart = thisHour.getTimeInMillis() + offset * 3600000L;
			long alarm = alarm().triggerAtTime;
			assertTrue(offset + ": " + alarm, alarm >= windowStart && alarm < windowStart + 2 * 3600000L);
		}
		// A window from three hours on to two hours on spans midnight and holds now.
		save("Settings", (hour + 3) % 24 + " 0 " + (hour + 2) % 24 + " 0 1 2");
		long before = System.currentTimeMillis();
		start();
		long alarm = alarm().triggerAtTime;
		assertTrue(alarm >= before + 60000 && alarm < System.currentTimeMillis() + 120000);
	}

	@Test
	public void aPeopleFileCutShortKeepsWhatWasRead() throws Exception {
		// The file breaks off inside a tag, but Bob was read before the break and must still be
		// shown.
		save("PeopleAndRequests.xml", "<People>\n<Person name=\"Bob\">\n</Person>\n<Pe");
		PrayerReminder activity = start().get();
		menu(activity, R.id.Contacts);
		assertEquals("Bob [Add request] Add person []", rows(activity));
	}

	@Test
	public void unmountedStorageShowsTheStorageAlert() {
		// This overrides the mounted state set before each test, and the main screen must still
		// show the add prompt behind the alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PrayerReminder activity = start().get();
		assertEquals("External Storage is currently unavaible.", alert());
		assertTrue(text(activity, R.id.TextTest).startsWith("Please add"));
	}
}
