/*
 * Turns a list of Person objects into a two-level list where each name is a group, its request
 * texts are that group's children, and an extra child and an extra last group stand for the add
 * entries. Any position at or past the end of the stored data maps to one of those add entries.
 * Only the row text changes per position, so the row views are inflated once and then reused.
 */
package com.prilavik.android.prayer_reminder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The people list: one group per person with that person's request texts as children and an
 * "add request" entry last, then one "add person" group with no children. It keeps its own copy
 * of the names and texts, which addChild and editChild update apart from the back end.
 */
public class CustomExpandableListViewAdaptor extends BaseExpandableListAdapter {

	/**
	 * Parallel to requests: index i here and index i there belong to the same person, and no
	 * method adds a group, so both lists keep the same length.
	 */
	private ArrayList<String> names;
	private ArrayList<ArrayList<String>> requests;

	/**
	 * Copies only the strings, so later changes to the Person objects show up only in a newly
	 * built adaptor.
	 */
	public CustomExpandableListViewAdaptor(ArrayList<Person> people) {
		names = new ArrayList<String>();
		requests = new ArrayList<ArrayList<String>>();
		for(Person person : people) {
			names.add(person.getName());
			ArrayList<String> texts = new ArrayList<String>();
			for(Request request : person.getRequests())
				texts.add(request.getRequest());
			requests.add(texts);
		}
	}

	/**
	 * personPosition must name a real person; the add-person group has no list behind it. The new
	 * text lands just above "Add request", because that entry's index is always the list size.
	 */
	public void addChild(int personPosition, String request) {
		requests.get(personPosition).add(request);
		notifyDataSetChanged();
	}

	/**
	 * requestPosition must be an existing text; the add entry's index equals the size and cannot
	 * be set.
	 */
	public void editChild(int personPosition, int requestPosition, String request) {
		requests.get(personPosition).set(requestPosition, request);
		notifyDataSetChanged();
	}

	public int getGroupCount() {
		// The extra group is "Add person", at index names.size().
		return names.size() + 1;
	}

	/**
	 * For example, a person with two requests has three children, and child 2 is "Add request".
	 */
	public int getChildrenCount(int groupPosition) {
		if(groupPosition < names.size())
			return requests.get(groupPosition).size() + 1;
		return 0;
	}

	public Object getGroup(int groupPosition) {
		if(groupPosition < names.size())
			return names.get(groupPosition);
		return "Add person";
	}

	/**
	 * Only reached for person groups, since the last group reports no children. For Bob with
	 * ["job"], child 0 gives "job" and child 1 gives "Add request".
	 */
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<String> texts = requests.get(groupPosition);
		if(childPosition < texts.size())
			return texts.get(childPosition);
		return "Add request";
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Ids are bare positions, so they do not follow an item when the data shifts.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A view is inflated only when the list offers none to recycle; a reused view just gets
		// new text, with attachToRoot false because the list adds rows itself.
		if(convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_layout, parent, false);
		((TextView) convertView.findViewById(R.id.Groups)).setText((String) getGroup(groupPosition));
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if(convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_layout, parent, false);
		((TextView) convertView.findViewById(R.id.Child)).setText((String) getChild(groupPosition, childPosition));
		return convertView;
	}
}
