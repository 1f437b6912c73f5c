/*
 * Flattens an ordered list of sections into one range of positions, where each section takes one
 * title row plus its adapter's count. findSection maps a position to a section and a row inside
 * it, and getItem, getItemViewType, isEnabled and getView all go through it. Title rows are view
 * type 0 and adapter rows type 1. Counts are recomputed on every call, but only addSection
 * notifies observers.
 */
package com.velsanex.atom.locker.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velsanex.atom.locker.R;

import java.util.ArrayList;

/**
 * Joins several adapters into one list. Each section shows a title row followed by the rows of its
 * adapter. Title rows are not clickable.
 */
public class SectionAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * titles and adapters are parallel lists, one entry per section, kept aligned only by
	 * addSection.
	 */
	private ArrayList titles = new ArrayList();
	private ArrayList adapters = new ArrayList();

	public SectionAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		adapters.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < adapters.size(); i++) {
			count += 1 + ((Adapter) adapters.get(i)).getCount();
		}
		return count;
	}

	/**
	 * Returns the section that holds position, and leaves in local[0] the row inside that section,
	 * where -1 is the title row.
	 */
	private int findSection(int position, int[] local) {
		for (int i = 0; i < adapters.size(); i++) {
			int size = 1 + ((Adapter) adapters.get(i)).getCount();
			if (position < size) {
				local[0] = position - 1;
				return i;
			}
			// Example: with sections of 2 and 3 rows, the sizes are 3 and 4. Position 4 fails 4 <
			// 3 and becomes 1, so it is row 0 of section 1; position 3 becomes 0, so it is section
			// 1's title.
			position -= size;
		}
		return -1;
	}

	@Override
	public Object getItem(int position) {
		int[] local = new int[1];
		int section = findSection(position, local);
		if (local[0] < 0) {
			return titles.get(section);
		}
		return ((Adapter) adapters.get(section)).getItem(local[0]);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just flat positions, so a row's id shifts when an earlier section's adapter
		// changes size.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int[] local = new int[1];
		findSection(position, local);
		return local[0] < 0 ? 0 : 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = new int[1];
		int section = findSection(position, local);
		if (local[0] < 0) {
			TextView header = (TextView) inflater.inflate(R.layout.setting_section_header, parent, false);
			header.setText((String) titles.get(section));
			return header;
		}
		// Titles are type 0, so the list only passes in a recycled adapter row, never a title
		// view, though it may come from another section's adapter.
		return ((Adapter) adapters.get(section)).getView(local[0], convertView, parent);
	}
}
