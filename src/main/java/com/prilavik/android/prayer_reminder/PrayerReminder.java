/*
 * Runs a single-activity prayer reminder that switches among a main screen, a
 * contacts-and-requests list, a settings form, an add-person form and a request form by replacing
 * the content view, with changeView recording the screen that Cancel returns to. People, requests,
 * the shown request, alarm times and settings live in the backend; the activity reads them into
 * forms and writes edits back, mirroring list changes in the adapter. Form input, screen ids and
 * positions are saved in onSaveInstanceState, read back in onCreate, and rebuilt by refreshUI from
 * onResume. A delayed message, rescheduled each time the current request is shown, redraws the
 * main screen just after the next alarm.
 */
package com.prilavik.android.prayer_reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

public class PrayerReminder extends Activity {
	/**
	 * Holds the people, requests, current request, alarm timing and settings that every screen
	 * reads and writes.
	 */
	private PrayerReminderBackEnd backend;
	/**
	 * Layout id of the screen now shown; refreshUI, onSaveInstanceState and RefreshHandler all
	 * branch on it.
	 */
	private int currentViewId;
	/**
	 * Carries the timed main-screen refresh; every message uses the id
	 * Receiver.PrayerNotificationNumber, so removeMessages with that id drops any pending refresh.
	 */
	private RefreshHandler handle;
	/**
	 * Layout id that cancelHit returns to.
	 */
	private int previousViewId;
	/**
	 * When true, the person, request and settings screens fill their fields from the editing
	 * values below rather than from the backend or the layout defaults. Each of those screens sets
	 * it after filling, and the main screen, the contacts list and the Settings menu item clear
	 * it.
	 */
	private boolean loadEditingInfo;
	private CustomExpandableListViewAdaptor adapter;
	/**
	 * Group index of the person being edited on the request screen, saved with the form so it can
	 * be rebuilt.
	 */
	private int personNumber;
	/**
	 * Index of the request being edited, or -1 when the request screen is adding a new one;
	 * refreshUI picks the add or edit form from this.
	 */
	private int requestNumber;
	/**
	 * The editing values are set only in onCreate, from defaults or the saved bundle, so they hold
	 * the input of the form that was open when state was saved.
	 */
	private String editingRequest;
	private String editingAnswer;
	private boolean editingIsAnswered;
	private String editingName;
	private int editingStartHour;
	private int editingStartMinute;
	private int editingEndHour;
	private int editingEndMinute;
	private String editingRandomStart;
	private String editingRandomEnd;
	
	
	/**
	 * Clears the editing flag so the next form opens fresh, then redraws the main screen and
	 * reschedules the timed refresh through displayCurrentRequest.
	 */
	public void refreshMainScreen(){
		loadEditingInfo = false;
		backend.restart();
		changeView(R.layout.main);
		displayCurrentRequest();
	}
	
	/**
	 * Rebuilds whichever screen currentViewId names by calling its builder. Since the target
	 * equals currentViewId, changeView leaves previousViewId alone, so Cancel still returns where
	 * it did.
	 */
	public void refreshUI(){
		if(currentViewId == R.layout.main){
			refreshMainScreen();
		}else if(currentViewId == R.layout.contactsandrequests){
			viewContacts();
		}else if(currentViewId == R.layout.settings){
			viewSettingsClick();
		}else if(currentViewId == R.layout.person){
			addPersonClick();
		}else if(currentViewId == R.layout.request){
			// -1 was set by addRequestClick, so the add form is rebuilt rather than an edit of an
			// existing request.
			if(requestNumber == -1){
				addRequestClick(personNumber);
			}else{
				requestClick(personNumber,  requestNumber);
			}
		}else{
			// Other layouts are only inflated again, without the setup a builder method would do.
			setContentView(currentViewId);
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the main layout before any restore; onResume relies on its text view being present
        // to decide that the restored screen must be built.
        setContentView(R.layout.main);
        previousViewId = R.layout.main;
        currentViewId = R.layout.main;
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The backend is given the saved bundle, which holds the people list, request and alarm
        // time written in onSaveInstanceState.
        backend = new PrayerReminderBackEnd(savedInstanceState, alarm, this);
        personNumber = -1;
        requestNumber = -1;
        editingRequest = "";
        editingAnswer = "";
        editingName = "";
        editingIsAnswered = false;
        loadEditingInfo = false;
        editingStartHour = 0;
        editingStartMinute = 0;
        editingEndHour = 0;
        editingEndMinute = 0;
        editingRandomStart = "";
        editingRandomEnd = "";
        handle = new RefreshHandler();
        // Queues an immediate refresh. RefreshHandler acts on it only if the main screen is still
        // current when it arrives, and a redraw of the main screen before then replaces it.
        handle.sendEmptyMessage(Receiver.PrayerNotificationNumber);
        backend.setInForegroundMode(true);
        // Each key is read only if present, because onSaveInstanceState writes form values only
        // for the screen that was current.
        if(savedInstanceState != null){
        	if(savedInstanceState.containsKey("currentViewId")){
        		currentViewId = savedInstanceState.getInt("currentViewId");
        	}
        	if(savedInstanceState.containsKey("previousViewId")){
        		previousViewId = savedInstanceState.getInt("previousViewId");
        	}
        	if(savedInstanceState.containsKey("personNumber")){
        		personNumber = savedInstanceState.getInt("personNumber");
        	}
        	if(savedInstanceState.containsKey("requestNumber")){
        		requestNumber = savedInstanceState.getInt("requestNumber");
        	}
        	if(savedInstanceState.containsKey("editingRequest")){
        		editingRequest = savedInstanceState.getString("editingRequest");
        	}
        	if(savedInstanceState.containsKey("editingAnswer")){
        		editingAnswer = savedInstanceState.getString("editingAnswer");
        	}
        	if(savedInstanceState.containsKey("editingName")){
        		editingName = savedInstanceState.getString("editingName");
        	}
        	if(savedInstanceState.containsKey("editingIsAnswered")){
        		editingIsAnswered = savedInstanceState.getBoolean("editingIsAnswered");
        	}
        	if(savedInstanceState.containsKey("loadEditingInfo")){
        		loadEditingInfo = savedInstanceState.getBoolean("loadEditingInfo");
        	}
        	if(savedInstanceState.containsKey("editingStartMinute")){
        		editingStartMinute = savedInstanceState.getInt("editingStartMinute");
        	}
        	if(savedInstanceState.containsKey("editingStartHour")){
        		editingStartHour = savedInstanceState.getInt("editingStartHour");
        	}
        	if(savedInstanceState.containsKey("editingEndHour")){
        		editingEndHour = savedInstanceState.getInt("editingEndHour");
        	}
        	if(savedInstanceState.containsKey("editingEndMinute")){
        		editingEndMinute = savedInstanceState.getInt("editingEndMinute");
        	}
        	if(savedInstanceState.containsKey("editingRandomStart")){
        		editingRandomStart = savedInstanceState.getString("editingRandomStart");
        	}
        	if(savedInstanceState.containsKey("editingRandomEnd")){
        		editingRandomEnd = savedInstanceState.getString("editingRandomEnd");
        	}
        }
        Bundle extras = this.getIntent().getExtras();
        // After recreation the restored request and screen stand, so the extra is taken once.
        if(savedInstanceState == null && extras != null && extras.containsKey("newRequest")){
			String currentRequest = extras.getString("newRequest");
			// Appends the backend's new request to the extra on a new line: an extra "A" with a
			// new request "B" becomes "A\nB", stored as the current request.
			currentRequest += ("\n" + this.backend.getNewRequest());
			backend.setCurrentRequest(currentRequest);
			changeView(R.layout.main);
		}	
        // The adapter is built once here from the people list; addPerson replaces it and
        // addRequest and editRequest update it in place.
        adapter = new CustomExpandableListViewAdaptor(backend.getPeopleToPrayFor());
    }
    @Override
    protected void onSaveInstanceState(Bundle outState){
      super.onSaveInstanceState(outState);
      // People, request and next alarm time are always saved; the form keys below depend on the
      // screen shown.
      outState.putParcelableArrayList("People", backend.getPeopleToPrayFor());
      outState.putString("request", backend.getCurrentRequest());
      outState.putLong("nextAlarmTime", backend.getNextAlarmTime());
      outState.putInt("currentViewId", currentViewId);
      outState.putInt("previousViewId", previousViewId);
      // Form input is read straight from the views of the current layout, so each findViewById
      // here only finds its view when that layout is shown.
      if(currentViewId == R.layout.request){
    	  outState.putInt("requestNumber", requestNumber);
    	  outState.putInt("personNumber", personNumber);
    	  outState.putString("editingRequest", ((EditText) findViewById(R.id.Request)).getText().toString());
    	  outState.putString("editingAnswer", ((EditText) findViewById(R.id.Answer)).getText().toString());
    	  outState.putBoolean("editingIsAnswered", ((CheckBox) findViewById(R.id.IsAnswered)).isChecked());
      }
      if(currentViewId == R.layout.person){
    	  outState.putString("editingName", ((EditText) findViewById(R.id.Name)).getText().toString());
      }
      if(currentViewId == R.layout.settings){
    	  outState.putString("editingRandomStart", ((EditText) findViewById(R.id.StartRandomMinutes)).getText().toString());
    	  outState.putString("editingRandomEnd", ((EditText) findViewById(R.id.EndRandomMinutes)).getText().toString());
    	  TimePicker startPicker = ((TimePicker) findViewById(R.id.StartTimePicker));
    	  outState.putInt("editingStartHour", startPicker.getCurrentHour());
    	  outState.putInt("editingStartMinute", startPicker.getCurrentMinute());
    	  TimePicker endPicker = ((TimePicker) findViewById(R.id.EndTimePicker));
    	  outState.putInt("editingEndHour", endPicker.getCurrentHour());
    	  outState.putInt("editingEndMinute", endPicker.getCurrentMinute());
      }
      // Saved so a recreated activity knows to refill the form from the saved values instead of
      // the backend.
      outState.putBoolean("loadEditingInfo", loadEditingInfo);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.mainmenu, menu);
    	return true;
    }
    
    /**
     * Shows the backend's new request on the main screen without rescheduling the timed refresh.
     */
    public void displayNewRequest(){
    	this.changeText(backend.getNewRequest());
    }
    
    public void displayCurrentRequest(){
    	// schedule a refresh shortly after the next alarm fires
    	long timeUntilNext = backend.getNextAlarmTime() - new Date().getTime();
    	// Drops any pending refresh first so at most one is queued. With the next alarm 60,000 ms
    	// away the refresh comes at 61,000 ms; an alarm already past gives a negative delay, which
    	// Handler treats as zero.
    	handle.removeMessages(Receiver.PrayerNotificationNumber);
    	handle.sendEmptyMessageDelayed(Receiver.PrayerNotificationNumber, timeUntilNext + 1000);
    	this.changeText(backend.getCurrentRequest());
    }
    
    /**
     * Switches to the main layout first, because the text view exists only there.
     */
    private void changeText(String item){
    	changeView(R.layout.main);
    	TextView requestView = (TextView) findViewById(R.id.TextTest);
    	requestView.setText(item);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue = true;
        switch (item.getItemId()) {
        case R.id.home:
        	this.refreshMainScreen();
            break;
        case R.id.Contacts:
        	this.viewContacts();
            break;
        case R.id.ShowAnother:
        	this.displayNewRequest();
        	break;
        case R.id.Settings:
        	// Cleared so the settings form loads the backend's stored values, not values left from
        	// an earlier saved state.
        	loadEditingInfo = false;
        	this.viewSettingsClick();
            break;
        default:
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
    
    
    
    
    public void viewContacts(){
    	this.changeView(R.layout.contactsandrequests);
    	loadEditingInfo = false;
    	// The list view is new after each setContentView, so the shared adapter and both listeners
    	// are attached on every visit.
    	ExpandableListView listView = (ExpandableListView) findViewById(R.id.ContactsRequestList);
    	listView.setAdapter(adapter);
    	listView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// the last child of each group is the "add request" entry
				if(adapter.getChildrenCount(groupPosition) - 1 == childPosition){
					addRequestClick(groupPosition);
				}else{
				requestClick(groupPosition, childPosition);
				}
				// Returning false leaves the click unconsumed so the list's default handling still
				// runs.
				return false;
			}
		});
    	listView.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// the last group is the "add person" entry
				if(adapter.getGroupCount() - 1 == groupPosition){
					addPersonClick();
				}
				// Returning false lets the list expand or collapse the group as usual, including
				// for ordinary person groups.
				return false;
			}
		});
        
    }
    public void viewSettingsClick(){
    	this.changeView(R.layout.settings);
    	Button cancelButton = (Button) findViewById(R.id.SettingsCancel);
    	Button okButton = (Button) findViewById(R.id.SettingsOk);
    	EditText startMinutes = (EditText) findViewById(R.id.StartRandomMinutes);
    	EditText endMinutes = (EditText) findViewById(R.id.EndRandomMinutes);
    	TimePicker startTimePicker = (TimePicker) findViewById(R.id.StartTimePicker);
    	TimePicker endTimePicker = (TimePicker) findViewById(R.id.EndTimePicker);
    	// After recreation the saved, possibly unsaved, input is shown; otherwise the stored
    	// settings are.
    	if(loadEditingInfo){
    		startMinutes.setText(editingRandomStart);
    		endMinutes.setText(editingRandomEnd);
    		startTimePicker.setCurrentHour(editingStartHour);
    		startTimePicker.setCurrentMinute(editingStartMinute);
    		endTimePicker.setCurrentHour(editingEndHour);
    		endTimePicker.setCurrentMinute(editingEndMinute);
    	}else{
    		startMinutes.setText(this.backend.getRandomMinuteStart() + "");
    		endMinutes.setText(this.backend.getRandomMinuteEnd() + "");
    		startTimePicker.setCurrentHour(this.backend.getStartTimeHour());
    		startTimePicker.setCurrentMinute(this.backend.getStartTimeMinute());
    		endTimePicker.setCurrentHour(this.backend.getEndTimeHour());
    		endTimePicker.setCurrentMinute(this.backend.getEndTimeMinute());
    	}
    	// Set after filling so a rebuild after recreation shows the saved input rather than
    	// resetting to stored values.
    	loadEditingInfo = true;
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelHit();
			}
		});
    	// Kept for the dialog builder, because inside the listener this refers to the listener,
    	// not the activity.
    	final Context c = this;
    	okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText startMinutes = (EditText) findViewById(R.id.StartRandomMinutes);
		    	EditText endMinutes = (EditText) findViewById(R.id.EndRandomMinutes);
		    	TimePicker startTimePicker = (TimePicker) findViewById(R.id.StartTimePicker);
		    	TimePicker endTimePicker = (TimePicker) findViewById(R.id.EndTimePicker);
		    	 // The start must be strictly below the end: 5 and 10 are accepted, 10 and 10 are
		    	 // rejected, and so is an empty field. The screen is left before the new settings are stored.
		    	 boolean inOrder;
		    	 try{
		    		 inOrder = Integer.parseInt(startMinutes.getText().toString()) < Integer.parseInt(endMinutes.getText().toString());
		    	 }catch(NumberFormatException e){
		    		 inOrder = false;
		    	 }
		    	 if(inOrder){
		    		 cancelHit();
		    	    // These parses succeed because the same text has just parsed in the check
		    	    // above.
		    	    setSettings(Integer.parseInt(startMinutes.getText().toString()), Integer.parseInt(endMinutes.getText().toString()), startTimePicker.getCurrentHour(), startTimePicker.getCurrentMinute(), endTimePicker.getCurrentHour(), 
							endTimePicker.getCurrentMinute());
		    	 }else{
		    	 	AlertDialog.Builder builder = new AlertDialog.Builder(c);
		    	 	builder.setMessage("Start of random minutes must be less than end of random minutes.");
		    	 	AlertDialog dialog = builder.create();
		    	 	dialog.show();
		    	 }
			}
		});
    }
    
    public void cancelHit(){
    	// Main and the contacts list are rebuilt through their builders, which also clear the
    	// editing flag.
    	if(this.previousViewId == R.layout.main){
    		this.refreshMainScreen();
    	}else if(this.previousViewId == R.layout.contactsandrequests){
    		this.viewContacts();
    	}else{
    			setContentView(this.previousViewId);
    			// Assigned directly rather than through changeView, so previousViewId keeps its
    			// value.
    			currentViewId = previousViewId;
    	}
    }
    
    public void setSettings(int randomMinuteStart, int randomMinuteEnd, int startTimeHour, int startTimeMinute, int endTimeHour, int endTimeMinute){
    	this.backend.setRandomMinuteStart(randomMinuteStart);
    	this.backend.setRandomMinuteEnd(randomMinuteEnd);
    	this.backend.setStartTimeHour(startTimeHour);
    	this.backend.setStartTimeMinute(startTimeMinute);
    	this.backend.setEndTimeHour(endTimeHour);
    	this.backend.setEndTimeMinute(endTimeMinute);
    	// The values are stored before the timer check, so the check sees the new window and
    	// random-minute range.
    	backend.saveSettings();
    	backend.checkTimerAgainstNewSettings();
    }

    public void addPersonClick(){
    	this.changeView(R.layout.person);
    	Button cancelButton = (Button) findViewById(R.id.Cancel);
    	Button okButton = (Button) findViewById(R.id.PersonOk);
    	// Without the flag the name field keeps its layout default.
    	if(loadEditingInfo){
    		EditText toLoad = (EditText) this.findViewById(R.id.Name);
    		toLoad.setText(editingName);
    	}
    	loadEditingInfo = true;
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelHit();
			}
		});
    	okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView name = (TextView) findViewById(R.id.Name);
				// addPerson replaces the adapter; viewContacts then attaches the new one to the
				// list.
				addPerson(name.getText().toString());
				viewContacts();
			}
		});
    }
    
    public void addPerson(String name){
    	backend.addPersonToPrayFor(new Person(name));
    	// A new adapter is built over the backend's list rather than adding a group, so it only
    	// appears once setAdapter is called again.
    	adapter = new CustomExpandableListViewAdaptor(backend.getPeopleToPrayFor());
    }
    
    public void addRequestClick(final int personPosition){
    	personNumber = personPosition;
    	// Marks the form as adding, so refreshUI and the saved state rebuild the add form.
    	requestNumber = -1;
    	this.changeView(R.layout.request);
    	Button okButton = (Button) findViewById(R.id.Ok);
    	if(loadEditingInfo){
    		TextView requestText = (TextView) findViewById(R.id.Request);
    		TextView answerText = (TextView) findViewById(R.id.Answer);
    		CheckBox isAnsweredBox = (CheckBox) findViewById(R.id.IsAnswered);
    		requestText.setText(editingRequest);
    		answerText.setText(editingAnswer);
    		isAnsweredBox.setChecked(editingIsAnswered);
    	}
    	loadEditingInfo = true;
    	okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView requestText = (TextView) findViewById(R.id.Request);
	    		TextView answerText = (TextView) findViewById(R.id.Answer);
	    		CheckBox isAnsweredBox = (CheckBox) findViewById(R.id.IsAnswered);
				Request newRequest = new Request(requestText.getText().toString(), isAnsweredBox.isChecked(), answerText.getText().toString(), null);
				addRequest(newRequest, personPosition);
				// Written to storage after the request is added to both backend and adapter.
				backend.writePeopleToXML();
				viewContacts();
			}
		});
    }
    
    public void addRequest(Request newRequest, int personPosition){
    	backend.addRequest(newRequest, personPosition);
    	// Adds the request text to the person's group so the list shows it without a rebuild.
    	this.adapter.addChild(personPosition, newRequest.getRequest());
    }
    
    public void requestClick(final int personPosition, final int requestPosition){
    	personNumber = personPosition;
    	requestNumber = requestPosition;
    	this.changeView(R.layout.request);
    	TextView requestText = (TextView) findViewById(R.id.Request);
		TextView answerText = (TextView) findViewById(R.id.Answer);
		CheckBox isAnsweredBox = (CheckBox) findViewById(R.id.IsAnswered);
		Button okButton = (Button) findViewById(R.id.Ok);
		// Both positions must be in range of the backend's lists, or the get calls throw
		// IndexOutOfBoundsException.
		Request request = backend.getPeopleToPrayFor().get(personPosition).getRequests().get(requestPosition);
		if(loadEditingInfo){
			requestText.setText(editingRequest);
    		answerText.setText(editingAnswer);
    		isAnsweredBox.setChecked(editingIsAnswered);
		}else{
			requestText.setText(request.getRequest());
			answerText.setText(request.getAnswer());
			isAnsweredBox.setChecked(request.isAnswered());
		}
    	loadEditingInfo = true;
    	okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView requestText = (TextView) findViewById(R.id.Request);
	    		TextView answerText = (TextView) findViewById(R.id.Answer);
	    		CheckBox isAnsweredBox = (CheckBox) findViewById(R.id.IsAnswered);
				editRequest(personPosition, requestPosition, requestText.getText().toString(), answerText.getText().toString(), isAnsweredBox.isChecked());
				viewContacts();
			}
		});
    }

	/**
	 * Acts only on the settings Cancel button; views with any other id are ignored.
	 */
	public void onButtonClick(View v){
		if(v.getId() == R.id.SettingsCancel){
			this.cancelHit();
		}
	}

    
    public void editRequest(int personPosition, int requestPosition, String requestText, String answer, boolean isAnswered){
    	// The request object from the backend's list is changed in place, then passed back with
    	// its positions so the backend can record the edit.
    	Request request = backend.getPeopleToPrayFor().get(personPosition).getRequests().get(requestPosition);
    	request.setRequest(requestText);
    	request.setAnswer(answer);
    	request.setAnswered(isAnswered);
    	backend.editRequest(request, personPosition, requestPosition);
    	// Updates only the shown text for that child.
    	this.adapter.editChild(personPosition, requestPosition, requestText);
    }


    @Override
    public void onPause() {
    	super.onPause();
    	// Tells the backend the activity has left the foreground; onResume sets it back.
    	backend.setInForegroundMode(false);
    }
  @Override
    public void onResume() {
    	super.onResume();
    	// onCreate shows only the main layout. This call builds whichever screen was restored into
    	// currentViewId. A form still showing after a pause keeps its input.
    	backend.setInForegroundMode(true);
    	// On the main screen the refresh always runs, which also reschedules the timed refresh.
    	if(!loadEditingInfo || findViewById(R.id.TextTest) != null)
    		refreshUI();
    }
  
  @Override
  public void onNewIntent(Intent intent){
	  super.onNewIntent(intent);
	  Bundle extras = intent.getExtras();
	  // Only stores the request; unlike onCreate no new request is appended, and the text shows
	  // once the main screen is next drawn.
	  if(extras != null && extras.containsKey("newRequest")){
		  backend.setCurrentRequest(extras.getString("newRequest"));
	  }
  }
  
  private void changeView(final int idToMakeCurrent){
	  // The previous screen moves only when the target differs, so with person open after
	  // contacts, redrawing person keeps contacts as the Cancel target.
	  if(currentViewId != idToMakeCurrent){
		  previousViewId = currentViewId;
		  currentViewId = idToMakeCurrent;
	  }
	  setContentView(idToMakeCurrent);
  }
  
  @Override
  public void onDestroy(){
	  super.onDestroy();
	  // Drops the queued refresh so it cannot run after the activity is gone.
	  handle.removeMessages(Receiver.PrayerNotificationNumber);
  }
  
  /** Refreshes the UI when a message arrives while the main screen is shown. */
  class RefreshHandler extends Handler{

  	@Override
  	public void handleMessage(Message msg){
  		// The handler was created on the UI thread in onCreate, so this runs there; the check
  		// keeps a timed refresh from replacing a form being edited.
  		if(currentViewId == R.layout.main){
  			refreshUI();
  		}
  	}
  }
  
  @Override
  public void onConfigurationChanged(Configuration config){
	  // Adds nothing to the default handling.
	  super.onConfigurationChanged(config);
  }
}
