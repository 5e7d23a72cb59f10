/*
 * Backs an expandable list with named groups of folder rows. Callers build the data with addGroup,
 * which returns the new group's index, then call addItem with that index and fill in the returned
 * item. Groups are shown by name and items by label. getGroupView and getChildView reuse recycled
 * row views through a FolderViewHolder stored as the view's tag, so a layout is inflated only when
 * no view is offered. All ids are zero and not stable, so rows are tracked by position only.
 */
package com.branezo.inky_secure.mailbox;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.branezo.inky_secure.R;

import java.util.ArrayList;

public class FolderListAdapter extends BaseExpandableListAdapter {
	private ArrayList<FolderGroup> groups;
	private LayoutInflater inflater;

	public FolderListAdapter(Context context) {
		groups = new ArrayList<FolderGroup>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	/**
	 * The returned index is what addItem, getGroup and getChild expect: the first call returns 0,
	 * the second returns 1.
	 */
	public int addGroup(String name) {
		FolderGroup group = new FolderGroup(this, name);
		groups.add(group);
		return groups.size() - 1;
	}


	/**
	 * Only the upper bound is checked, so the index must be non-negative. An index at or past the
	 * group count yields null instead of an item.
	 */
	public FolderItem addItem(int group) {
		if (group < groups.size()) {
			return groups.get(group).addItem();
		} else {
			return null;
		}
	}
	
	/**
	 * Drops every group and its items. No change notification is sent from here.
	 */
	public void clearGroups() {
		groups.clear();
	}
	
	@Override
	public Object getChild(int group, int child) {
		// Either index out of range gives null, which the view methods log instead of throwing.
		if (group < groups.size()) {
			FolderGroup folderGroup = groups.get(group);
			if (child < folderGroup.getItemCount()) {
				return folderGroup.getItem(child);
			}
		}
		
		return null;
	}

	@Override
	public long getChildId(int group, int child) {
		return 0L;
	}

	@Override
	public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
		FolderItem childItem = (FolderItem) getChild(group, child);
		
		FolderViewHolder holder;
		
		// A recycled view already carries its holder in its tag, so the lookup by id happens only
		// for freshly inflated rows.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.folder_list_child, null);
			
			holder = new FolderViewHolder(this);
			holder.label = (TextView) convertView.findViewById(R.id.folder_child_text);
			
			convertView.setTag(holder);
		} else {
			holder = (FolderViewHolder) convertView.getTag();
		}
		
		// For an invalid position the error is logged, and a reused view keeps whatever text it
		// last showed.
		if (null != childItem) {
			holder.label.setText(childItem.label);
		} else {
			Log.e("FolderAdapter::getChildView", "Invalid group at position " + group + ", child: " + child);
		}
		
		return convertView;
	}
	

	@Override
	public int getChildrenCount(int group) {
		// Out-of-range groups report no children rather than throwing.
		return group < groups.size()? groups.get(group).getItemCount() : 0;
	}

	@Override
	public Object getGroup(int group) {
		return group < groups.size()? groups.get(group) : null;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int group) {
		return 0L;
	}

	@Override
	public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
		FolderGroup folderGroup = (FolderGroup) getGroup(group);
		FolderViewHolder holder;
		
		if (null == convertView) {
			// Inflated without a parent, so the layout's own root layout parameters are not
			// applied against the list.
			convertView = inflater.inflate(R.layout.folder_list_parent, null);
			
			holder = new FolderViewHolder(this);
			holder.label = (TextView) convertView.findViewById(R.id.folder_parent_text);
			
			convertView.setTag(holder);			
		} else {
			holder = (FolderViewHolder) convertView.getTag();
		}
		
		if (null != folderGroup) {
			holder.label.setText(folderGroup.name);
		} else {
			Log.e("FolderAdapter::getGroupView", "Invalid group at position " + group);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int group, int child) {
		return true;
	}

}
