/*
 * Holds a name with an ordered list of Request objects, and flattens both into a Parcel and back.
 * writeToParcel writes the name, the request count, then four fields per request, and CREATOR
 * reads them in exactly that order, so the two must change together.
 */
package com.prilavik.android.prayer_reminder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One person to pray for and that person's requests. Parcelable, so onSaveInstanceState can keep
 * the people list across recreation.
 */
public class Person implements Parcelable {

	private String name;
	/**
	 * The order here is the position that editRequest takes and that the list's child index uses.
	 */
	private ArrayList<Request> requests;

	public Person(String name) {
		this.name = name;
		requests = new ArrayList<Request>();
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stored list itself, so callers can change its entries.
	 */
	public ArrayList<Request> getRequests() {
		return requests;
	}

	public void addRequest(Request request) {
		requests.add(request);
	}

	/**
	 * Replaces the Request object at an existing position rather than changing the old one.
	 */
	public void editRequest(Request edited, int requestPosition) {
		requests.set(requestPosition, edited);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		// The count goes first so the reader knows how many four-field blocks follow.
		out.writeInt(requests.size());
		for(Request request : requests) {
			out.writeString(request.getRequest());
			// Stored as 1 or 0 because the reader decodes it with == 1.
			out.writeInt(request.isAnswered() ? 1 : 0);
			out.writeString(request.getAnswer());
			out.writeStringList(request.getAllPrayerDates());
		}
	}

	public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
		public Person createFromParcel(Parcel in) {
			// The name is read first to match the write order.
			Person person = new Person(in.readString());
			int count = in.readInt();
			for(int i = 0; i < count; i++) {
				String request = in.readString();
				boolean answered = in.readInt() == 1;
				String answer = in.readString();
				ArrayList<String> dates = new ArrayList<String>();
				// readStringList fills the empty list that is passed in.
				in.readStringList(dates);
				person.addRequest(new Request(request, answered, answer, dates));
			}
			return person;
		}

		public Person[] newArray(int size) {
			return new Person[size];
		}
	};
}
