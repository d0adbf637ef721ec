/*
 * Holds one prayer request: its text, whether it was answered, the answer text, and prayer dates
 * kept as Date.toString strings.
 */
package com.prilavik.android.prayer_reminder;

import java.util.ArrayList;
import java.util.Date;

public class Request
{
	private String request;
	
	private boolean answered;
	//the answer from Jesus (Hopefully XD) Either to be quoted textually or summarized by the user.
	private String answer;
	private ArrayList<String> allPrayerDates;

	/**
	 * A new request starts unanswered with an empty answer and one date, the moment it was
	 * constructed.
	 */
	public Request(String request)
	{
		setAnswered(false);
		setRequest(request);
		setAnswer("");
		Date lastPrayedForOn = new Date();
		allPrayerDates = new ArrayList<String>();
		allPrayerDates.add(lastPrayedForOn.toString());
	}

	public Request(String request, boolean answered, String answer, ArrayList<String> allPrayerDates)
	{
		this.request = request;
		this.answered = answered;
		this.answer = answer;
		// A null list becomes empty, so the getter never returns null. Any other list is stored as
		// passed, so later changes the caller makes to it show up here.
		if(allPrayerDates == null)
			allPrayerDates = new ArrayList<String>();
		this.allPrayerDates = allPrayerDates;
	}
	
	
	public ArrayList<String> getAllPrayerDates()
	{
		return allPrayerDates;
	}


	public void setAnswer(String answer)
	{
		this.answer = answer;
	}
	
	public String getAnswer()
	{
		return answer;
	}

	public void setRequest(String request)
	{
		this.request = request;
	}

	public String getRequest()
	{
		return request;
	}

	public void setAnswered(boolean answered)
	{
		this.answered = answered;
	}

	public boolean isAnswered()
	{
		return answered;
	}
}
