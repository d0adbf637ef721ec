package com.prilavik.android.prayer_reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the people list, the reminder window and random-delay settings, and schedules the alarm
 * that fires Receiver. Settings and people are kept as files under a PrayerReminder folder on
 * external storage.
 */
public class PrayerReminderBackEnd {

	private ArrayList<Person> peopleToPrayFor;
	/**
	 * Epoch milliseconds of the pending alarm; 0 means none is set.
	 */
	private long nextAlarmTime;
	/**
	 * An empty string means no request has been chosen yet, and restart picks one.
	 */
	private String currentRequest;
	private Random randomGenerator;
	private AlarmManager alarm;
	private Activity callingActivity;
	
	public ArrayList<Person> getPeopleToPrayFor() {
		return peopleToPrayFor;
	}

	public void setPeopleToPrayFor(ArrayList<Person> peopleToPrayFor) {
		this.peopleToPrayFor = peopleToPrayFor;
	}

	public long getNextAlarmTime() {
		return nextAlarmTime;
	}


	public void setNextAlarmTime(long nextAlarmTime) {
		this.nextAlarmTime = nextAlarmTime;
	}


	public String getCurrentRequest() {
		return currentRequest;
	}

	public void setCurrentRequest(String currentRequest) {
		this.currentRequest = currentRequest;
	}



	//---------------SETTINGS---------------
	
	//Times of the day between which prayer requests will be shown...
	//2-digit hours must be entered in 24-hour format (10 PM is 22...)
	private int startTimeHour;
	private int startTimeMinute;
	private int endTimeHour;
	private int endTimeMinute;

	//the minute range between which each request randomly will be made.
	//Ex. if set from 0 to 60, one will randomly occur between every 0 and 60 minutes.
	private int randomMinuteStart;
	private int randomMinuteEnd;


	/**
	 * While true, restart also removes any shown reminder notification.
	 */
	private boolean isInForegroundMode;

	/**
	 * Order matters: settings must be loaded before restart, because setTimer reads them. The list
	 * must exist before loadPeopleToPrayFor fills it. The saved request and alarm time are
	 * restored before restart, so an alarm that is still pending is kept, not replaced.
	 */
	PrayerReminderBackEnd(Bundle savedInstanceState, AlarmManager alarm, 
			Activity callingActivity) {
		this.alarm = alarm;
		this.callingActivity = callingActivity;
		isInForegroundMode = true;
		loadSettings();
		nextAlarmTime = 0;
		randomGenerator = new Random();
		peopleToPrayFor = new ArrayList<Person>();  
		loadPeopleToPrayFor();
		currentRequest = "";
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("request"))
				currentRequest = savedInstanceState.getString("request");
			if(savedInstanceState.containsKey("nextAlarmTime"))
				nextAlarmTime = savedInstanceState.getLong("nextAlarmTime");
			if(savedInstanceState.containsKey("People"))
				peopleToPrayFor = savedInstanceState.getParcelableArrayList("People");
		}
		restart();
	}


	/**
	 * Defaults are 08:00 to 22:00 with a delay of 0 to 60 minutes. An empty read (missing file or
	 * storage) keeps them. Otherwise the file must hold six integers in saveSettings order, or
	 * nextInt throws.
	 */
	public void loadSettings() {
		startTimeHour = 8;
		startTimeMinute = 0;
		endTimeHour = 22;
		endTimeMinute = 0;
		randomMinuteStart = 0;
		randomMinuteEnd = 60;
		String toLoad = readExternalFile("PrayerReminder", "Settings");
		Scanner in = new Scanner(toLoad);
		if(!toLoad.equals("")) {
			startTimeHour = in.nextInt();
			startTimeMinute = in.nextInt();
			endTimeHour = in.nextInt();
			endTimeMinute = in.nextInt();
			randomMinuteStart = in.nextInt();
			randomMinuteEnd = in.nextInt();
		}
	}


	public void saveSettings() {
		// Example: "8 0 22 0 0 60".
		String toSave = startTimeHour + " " + startTimeMinute + " " + endTimeHour + 
				" " + endTimeMinute + " " + randomMinuteStart + " " + randomMinuteEnd;
		writeExternalFile("PrayerReminder", "Settings", toSave);
	}


	/**
	 * Rescheduling happens only when no alarm is set or the set one has passed. An alarm still
	 * pending from a saved state stays untouched.
	 */
	public void restart() {
		if(currentRequest.equals(""))
			currentRequest = getNewRequest();
		Date now = new Date();
		//Only reset when no alarm is set or the set one has already gone off.
		if(nextAlarmTime == 0 || nextAlarmTime <= now.getTime()) {
			if(isInForegroundMode()) {
				NotificationManager notificationManager = (NotificationManager)callingActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(Receiver.PrayerNotificationNumber);
			}
			// Called for its effect of replacing currentRequest. The returned text is not used.
			getNewRequest();
			setTimer();
		}
	}

	
	/**
	 * XML entries come first. A contact is added only when no entry has exactly the same name
	 * (case-sensitive). Duplicate names within the XML are kept.
	 */
	private void loadPeopleToPrayFor() {
		parsePeopleFromXML();
		String[] contactNames = loadContacts();
		//Merge the loaded and phone contacts.
		for(int i = 0; i < contactNames.length; i ++) {
			String name = contactNames[i];
			boolean alreadyThere = false;
			for(int j = 0; j < peopleToPrayFor.size(); j++) {
				if(peopleToPrayFor.get(j).getName().equals(name))
					alreadyThere = true;
			}
			if(!alreadyThere) {
				peopleToPrayFor.add(new Person(name));
			}
		}
		sortPeople();
	}

	
	/**
	 * The request code is fixed and FLAG_UPDATE_CURRENT is used, so each call yields the same
	 * PendingIntent with new extras. AlarmManager.set then replaces the earlier alarm instead of
	 * adding one.
	 */
	private void setTimer(long time) {
		Intent intent = new Intent(callingActivity.getBaseContext(), Receiver.class);
		// getNewRequest also overwrites currentRequest, so the screen and the alarm carry the same
		// pick.
		intent.putExtra("request", getNewRequest());
		//pending intents will be triggered at the specified time
		PendingIntent pending = PendingIntent.getBroadcast(
				callingActivity, Receiver.PrayerNotificationNumber,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarm.set(AlarmManager.RTC_WAKEUP, time, pending);
		this.nextAlarmTime = time;
	}


	/**
	 * The window uses today's date. Seconds and milliseconds come from now, since only hours and
	 * minutes are set. A start later than the end, as in 22:00 to 06:00, pushes the end a day on,
	 * or before today's end takes yesterday's start.
	 */
	private void setTimer() {
		Date date = new Date();
		Date startDate = new Date();
		startDate.setHours(startTimeHour);
		startDate.setMinutes(startTimeMinute);
		Date endDate = new Date();
		endDate.setHours(endTimeHour);
		endDate.setMinutes(endTimeMinute);
		if(startDate.after(endDate)) {
			Calendar cal = Calendar.getInstance();
			if(date.before(endDate)) {
				cal.setTime(startDate);
				cal.add(Calendar.HOUR, -24);
				startDate = cal.getTime();
			}
			else {
				cal.setTime(endDate);
				cal.add(Calendar.HOUR, 24);
				endDate = cal.getTime();
			}
		}
		// The delay is in seconds, from randomMinuteStart*60 up to randomMinuteEnd*60 - 1. With 0
		// and 60 that is 0 to 3599. nextInt throws IllegalArgumentException unless randomMinuteEnd
		// exceeds randomMinuteStart.
		int addSeconds = randomGenerator.nextInt((randomMinuteEnd - randomMinuteStart) * 60) +
				randomMinuteStart * 60;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, addSeconds);
		date = cal.getTime();
		// Both bounds are strict, so a time exactly at the start or end counts as outside.
		if(date.after(startDate) && date.before(endDate)) {
			//our tentative date falls within the reasonable range.
		}
		else {
			//adjust it to the window's start: today's if it is still ahead, else the next day's.
			Calendar newCal = Calendar.getInstance();
			newCal.setTime(startDate);
			if(date.after(startDate))
				newCal.add(Calendar.DAY_OF_MONTH, 1);
			newCal.set(Calendar.HOUR_OF_DAY, startTimeHour);
			newCal.set(Calendar.MINUTE, startTimeMinute);
			newCal.add(Calendar.SECOND, addSeconds);
			Date newDate = newCal.getTime();
			// The result is the start plus the delay, minus the overshoot past endDate, which counts
			// at most the delay. Example with 08:00 to 22:00: now is 21:50 and the delay is 1800 s,
			// giving 22:20. Next day 08:30 minus 20 minutes gives 08:10. From 23:00 it is 08:00, and
			// from 03:00 the same day's 08:30.
			long overshoot = Math.min(addSeconds * 1000L, Math.max(0, date.getTime() - endDate.getTime()));
			date = new Date(newDate.getTime() - overshoot);
		}
		setTimer(date.getTime());
	}


	/**
	 * The list is re-sorted, so positions used by addRequest and editRequest refer to name order
	 * and may shift after an add.
	 */
	public void addPersonToPrayFor(Person person) {
		peopleToPrayFor.add(person);
		sortPeople();
	}


	public void addRequest(Request request, int personPosition) {
		peopleToPrayFor.get(personPosition).addRequest(request);
	}

	public void editRequest(Request edited, int personPosition, int requestPosition) {
		peopleToPrayFor.get(personPosition).editRequest(edited, requestPosition);
	}

	/**
	 * The first pass, with eventType -1, only advances the parser. A parsed Person or Request is
	 * held until the next Person or Request tag, or the end of the document, flushes it. A parse
	 * error ends the document there.
	 */
	private void parsePeopleFromXML() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser people = factory.newPullParser();

			people.setInput(new StringReader(readExternalFile("PrayerReminder", "PeopleAndRequests.xml")));

			int eventType = -1;
			Person person = new Person("");
			String request = "";
			boolean answered = false;	
			String answer = "";
			ArrayList<String> datesPrayedForOn = new ArrayList<String>();
			boolean refreshPerson = false;
			boolean refreshRequest = false;
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if (eventType == XmlPullParser.START_TAG) {
					String nodeName = people.getName();
					if (nodeName.equals("Person")) {
						// The pending request must go to the previous person before that person is
						// stored and replaced.
						if(refreshRequest) {
							person.addRequest(new Request(request, answered, answer, datesPrayedForOn));
							refreshRequest = false;
						}
						if(refreshPerson) {
							peopleToPrayFor.add(person);
						}
						person = new Person(people.getAttributeValue(null,"name"));
						refreshPerson = true;
					}
					else if(nodeName.equals("Request")) {
						if(refreshRequest) {
							person.addRequest(new Request(request, answered, answer, 
									datesPrayedForOn));
						}
						request = people.getAttributeValue(null, "request");
						answered = people.getAttributeValue(null, "answered").equals("true");
						answer = people.getAttributeValue(null, "answer");
						datesPrayedForOn = new ArrayList<String>();
						refreshRequest = true;
					}
					else if(nodeName.equals("Date")) {
						// Each Date tag adds to the dates of the most recent Request.
						datesPrayedForOn.add(people.getAttributeValue(null, "date"));
					}
				}

				try {
					eventType = people.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					eventType = XmlPullParser.END_DOCUMENT;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The last person and request have no following tag to flush them.
			if(refreshRequest)
				person.addRequest(new Request(request, answered, answer, datesPrayedForOn));
			if(refreshPerson)
				peopleToPrayFor.add(person);
		} 
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Writes the layout the parser reads: People, then Person with name, then self-closing Request
	 * with request, answered and answer. Answered is written as "true" or "false" to match the
	 * parser's equals("true").
	 */
	public void writePeopleToXML() {
		try {
			String toWrite = "";
			toWrite += "<People>\n";
			for(int i = 0; i < peopleToPrayFor.size(); i++) {
				Person person = peopleToPrayFor.get(i);
				ArrayList<Request> requests = person.getRequests();
				toWrite += "<Person name=\"" + escapeXml(person.getName()) + "\">\n";
				for(int j = 0; j < requests.size(); j++) {
					Request request = requests.get(j);
					String requestString = "<Request request=\"" + escapeXml(request.getRequest()) +
							"\" answered=\"";
					if(request.isAnswered())
						requestString += "true";
					else
						requestString += "false";
					requestString += "\" answer=\"" + escapeXml(request.getAnswer()) + "\" />\n";
					
					toWrite += requestString;
				}
				toWrite += "</Person>\n";
			}
			toWrite += "</People>";
			writeExternalFile("PrayerReminder", "PeopleAndRequests.xml", toWrite);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	//Makes text safe to store inside an XML attribute.
	private String escapeXml(String text) {
		// "&" is replaced first. Otherwise the "&" in later entities would be escaped again.
		// Example: a<b gives a&lt;b. A null value becomes the text "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}


	/**
	 * The whole file is overwritten at <external root>/<directory>/<fileName>. Lines are rewritten
	 * with println, so the file gains a trailing line separator. When storage is not mounted
	 * writable, nothing is written and a dialog is shown, which needs callingActivity.
	 */
	private void writeExternalFile(String directory, String fileName, String toWrite) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			try {
				// We can read and write the media
				File root = Environment.getExternalStorageDirectory();
				File parent = new File(root.getAbsolutePath() + "/" + directory + "/");
				parent.mkdirs();
				File file = new File(parent.getPath() + "/" + fileName);
				if(!file.exists())
					file.createNewFile();
				PrintWriter out = new PrintWriter(file);
				Scanner scan = new Scanner(toWrite);
				while (scan.hasNextLine()) {
					String thisLine = scan.nextLine();
					out.println(thisLine);
				}
				out.close();
				scan.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
			builder.setMessage("External Storage is currently non-writable.");
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
	}

	
	/**
	 * A read-only mount is accepted. Lines are joined with "\n" and no trailing newline. A missing
	 * file or any error returns "", which callers treat as no data.
	 */
	private String readExternalFile(String directory, String fileName) {
		String toReturn = "";
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ||
				Environment.MEDIA_MOUNTED.equals(state)) {
			try {
				// We can read the media
				File root = Environment.getExternalStorageDirectory();
				File parent = new File(root.getAbsolutePath() + "/" + directory + "/");
				File file = new File(parent.getPath() + "/" + fileName);
				if(file.exists()) {
					Scanner in = new Scanner(file);
					while(in.hasNextLine()) {
						toReturn += in.nextLine();
						if(in.hasNextLine())
							toReturn += "\n";
					}
					in.close();
				}
				else
					throw new Exception("File does not exist");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
			builder.setMessage("External Storage is currently unavaible.");
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
		return toReturn;
	}

	
	public String getNewRequest() {
		String toReturn;
		//Get new request
		if(peopleToPrayFor.size() > 0)
		{				
			// Every person is equally likely. All of that person's requests are listed, answered
			// ones included.
			int randomNumber = randomGenerator.nextInt(peopleToPrayFor.size());
			Person person = peopleToPrayFor.get(randomNumber);
			toReturn = "Please pray for " + person.getName();
			
			if(person.getRequests().size() > 0) {
				toReturn += "\nSpecific requests you have for this person are: ";
				for(int i = 0; i < person.getRequests().size(); i++)
					toReturn += "\n" + person.getRequests().get(i).getRequest();
			}

			currentRequest = toReturn;
		}
		else 
		{
			//The user didn't add anyone to the people to pray for list
			currentRequest = "Please add some people to pray for... in the meantime, " +
					"please thank the Lord for something.";
			toReturn = currentRequest;
		}
		return toReturn;
	}


	/**
	 * Only contacts in visible groups are read, sorted by display name. No rows gives an empty
	 * array.
	 */
	private String[] loadContacts() {
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME
		};

		@SuppressWarnings("deprecation")
		Cursor cursor = this.callingActivity.managedQuery(ContactsContract.Contacts.CONTENT_URI,
				projection,
				ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'",
				null,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		cursor.moveToFirst();
		String[] names = new String[cursor.getCount()];
		for(int i = 0; i < names.length; i ++) 
		{
			names[i] = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			cursor.moveToNext();
		}
		this.callingActivity.stopManagingCursor(cursor);
		cursor.close();
		return names;
	}


	//------------------------------------------------Merge Sort------------------------------------------------
	/*
	 * This sorts all the people the user has set him/herself to pray for, i.e.
	 * both loaded and gathered, despite the fact that at the time of this method's
	 * being called, they are not yet stored separately, they simply lie as one another
	 * in the array List peopleToPrayFor...
	 */
	private void sortPeople() {
		// The field now points to a new list, so lists obtained earlier from getPeopleToPrayFor no
		// longer see later changes.
		peopleToPrayFor = sortPeople(peopleToPrayFor);
	}


	private ArrayList<Person> sortPeople(ArrayList<Person> peopleToSort) {
		if(peopleToSort.size() > 1) {
			int middle = peopleToSort.size() / 2;
			ArrayList<Person> left, right;
			left = new ArrayList<Person>(peopleToSort.subList(0, middle));
			right = new ArrayList<Person>(peopleToSort.subList(middle, peopleToSort.size()));
			left = sortPeople(left);
			right = sortPeople(right);
			peopleToSort = mergePeople(left, right);
		}
		return peopleToSort;
	}


	/**
	 * Empties both input lists while merging.
	 */
	private ArrayList<Person> mergePeople(ArrayList<Person> left, ArrayList<Person> right) {
		ArrayList<Person> toReturn = new ArrayList<Person>();
		while(left.size() > 0 || right.size() > 0) {
			if(left.size() > 0 && right.size() > 0) {
				// Names are compared in upper case. On equal names the right entry goes first, so
				// duplicates may swap order.
				if(left.get(0).getName().toUpperCase().compareTo(right.get(0).getName().toUpperCase()) < 0) {
					toReturn.add(left.get(0));
					left.remove(0);
				}
				else {
					toReturn.add(right.get(0));
					right.remove(0);
				}
			}
			else if(left.size() > 0) {
				toReturn.add(left.get(0));
				left.remove(0);
			}
			else {
				toReturn.add(right.get(0));
				right.remove(0);
			}
		}
		return toReturn;
	}



	//Makes sure the settings are not such that the current timer falls outside of them.
	public void checkTimerAgainstNewSettings() {
		Date date = new Date(nextAlarmTime);
		Date startDate = new Date();
		startDate.setHours(startTimeHour);
		startDate.setMinutes(startTimeMinute);
		Date endDate = new Date();
		endDate.setHours(endTimeHour);
		endDate.setMinutes(endTimeMinute);
		if(startDate.after(endDate)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(endDate);
			cal.add(Calendar.HOUR, 24);
			endDate = cal.getTime();
		}
		if(date.after(startDate) && date.before(endDate)) {
			//tentative time completely within window specified by settings.
			Date earliestAlarm = new Date();
			Date latestAlarm = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(earliestAlarm);
			cal.add(Calendar.MINUTE, randomMinuteStart);
			earliestAlarm = cal.getTime();
			cal.setTime(latestAlarm);
			cal.add(Calendar.MINUTE, randomMinuteEnd);
			latestAlarm = cal.getTime();
			if(date.after(earliestAlarm) && date.before(latestAlarm)) {
				//It still falls within the randomness interval
			}
			else {
				setTimer();
			}
		}
		else {
			setTimer();
		}
	}


	
	//---------------------------------Method to handle settings manipulation---------------------------------

	public void setStartTimeHour(int startTimeHour) {
		this.startTimeHour = startTimeHour;
	}

	public int getStartTimeHour() {
		return startTimeHour;
	}

	public void setStartTimeMinute(int startTimeMinute) {
		this.startTimeMinute = startTimeMinute;
	}

	public int getStartTimeMinute() {
		return startTimeMinute;
	}

	public void setEndTimeHour(int endTimeHour) {
		this.endTimeHour = endTimeHour;
	}

	public int getEndTimeHour() {
		return endTimeHour;
	}

	public void setEndTimeMinute(int endTimeMinute) {
		this.endTimeMinute = endTimeMinute;
	}

	public int getEndTimeMinute() {
		return endTimeMinute;
	}

	public void setRandomMinuteStart(int randomMinuteStart) {
		this.randomMinuteStart = randomMinuteStart;
	}

	public int getRandomMinuteStart() {
		return randomMinuteStart;
	}

	public void setRandomMinuteEnd(int randomMinuteEnd) {
		this.randomMinuteEnd = randomMinuteEnd;
	}

	public int getRandomMinuteEnd() {
		return randomMinuteEnd;
	}


	public void setInForegroundMode(boolean isInForegroundMode) {
		this.isInForegroundMode = isInForegroundMode;
	}


	public boolean isInForegroundMode() {
		return isInForegroundMode;
	}

}
