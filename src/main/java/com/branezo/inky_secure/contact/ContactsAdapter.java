/*
 * Feeds an expandable list with contacts grouped under the upper-cased first character of their
 * names. addToGroup keeps the groups in ascending char order. Rows show labels read from
 * ContactPool when they are drawn, so each added cid must already be in the pool. A flat position
 * counts each group header followed by its children, in display order.
 */
package com.branezo.inky_secure.contact;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.branezo.inky_secure.R;

import java.util.ArrayList;

public class ContactsAdapter extends BaseExpandableListAdapter {
	
	private LayoutInflater inflater;
	private ArrayList<ContactGroup> groups;
	
	int nextIndex = 0;
	
	public ContactsAdapter (Context con)
	{
		groups = new ArrayList<ContactGroup> ();
		inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	//returns the "flat position" for a CID
	public Integer getFlatPositionForCid (int cid)
	{
		// Scans headers and children in display order. For example, groups A{5,7} and B{9} give 0
		// A, 1 cid5, 2 cid7, 3 B, 4 cid9, so cid 9 returns 4. A cid in no group returns null.
		int flatPos = -1; //because group inc it (increase by +1)
		
		for (int a=0; a<groups.size(); a++)
		{
			flatPos++; //for group
			
			for (int b=0; b<groups.get(a).items.size(); b++)
			{
				flatPos++; //for chid
				
				if (groups.get(a).items.get(b).cid == cid)
					return flatPos;
			}
		}
		
		return null;
	}
	
	public Integer getCid (int groupPosition, int childPosition)
	{
		// Indices past the end return null, but negative indices reach the list and throw.
		if (groupPosition < groups.size())
		{
			ContactGroup group = groups.get(groupPosition);
			
			if (childPosition < group.items.size())
				return group.items.get(childPosition).cid;
		}
		
		return null;
	}
	
	public void clear ()
	{
		groups.clear();
		nextIndex = 0;
	}
	
	public void addToGroup (String name, int cid)
	{
		// An empty name throws here. Letters are compared by char value, so digits sort before
		// letters.
		char first = name.toUpperCase().charAt(0);
		
		for (int i=0; i<groups.size(); i++)
		{
			ContactGroup group = groups.get(i);
			char hLetter = group.letter.charAt(0);
			
			if (hLetter == first)
			{
				group.addItem(cid);
				return;
			}
			else if (hLetter > first) {
				groups.add(i, new ContactGroup(this, Character.toString(first), cid));
				return;
			}
		}
		
		// No larger letter was found, so the new group goes last.
		groups.add(new ContactGroup(this, Character.toString(first), cid));
	}
	
	public int getFlatPosition (int groupPosition, int childPosition)
	{
		// Counts only up to groupPosition. If the child is not found, it returns the last position
		// counted, and -1 when there are no groups.
		int flatPos = -1; //because group inc it (increase by +1)
		
		for (int a=0; a<groups.size() && a<=groupPosition; a++)
		{
			flatPos++; //for group
			
			for (int b=0; b<groups.get(a).items.size(); b++)
			{
				flatPos++; //for chid
				
				if (a == groupPosition && b == childPosition)
					return flatPos;
			}
		}
		
		return flatPos;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {

		if (groupPosition < groups.size())
		{
			ContactGroup group = groups.get(groupPosition);
			if (childPosition < group.getItemCount())
				return group.getItem(childPosition);
		}
		
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group reports id 0, and hasStableIds returns false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ContactItem child = (ContactItem) getChild(groupPosition, childPosition);
		ViewHolder holder;
		
		// Only a fresh row is inflated and gets its TextView cached. Recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.contact_detail_item, null);
			holder = new ViewHolder(this);
			holder.textView = (TextView) convertView.findViewById(R.id.contact_item_name);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		if (child != null)
		{
			// The pool must hold this cid, because getContact returns null otherwise and reading
			// its label throws.
			VCard contact = ContactPool.getContact(child.cid);
			holder.textView.setText(contact.label);
		}
		else
			Log.e("ContactsAdapter::getChildView", "Invalid group at position "+groupPosition
																+", child: "+childPosition);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition < groups.size())
			return groups.get(groupPosition).getItemCount();
		else
			return 0;
	}

	@Override
	public Object getGroup(int position) {
		
		if (position < groups.size())
			return groups.get(position);
		
		return null;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int arg0) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ContactGroup group = (ContactGroup)getGroup(groupPosition);
		ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.contact_group_item, null);
			holder = new ViewHolder(this);
			holder.textView = (TextView) convertView.findViewById(R.id.contactGroupTitle);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		if (group != null)
		{
			holder.textView.setText(group.letter);
		}
		else
			Log.e("ContactsAdapter::getGroupView", "Invalid group at position "+groupPosition);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

}
