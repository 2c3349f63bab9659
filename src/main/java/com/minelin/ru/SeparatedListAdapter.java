/*
 * Each section takes one header position followed by its adapter's rows, and getItemViewType,
 * getItem and getView walk the sections, subtracting each section's size until the position falls
 * inside one. Header i is item i of the headers adapter, so headers and sections must stay the
 * same length and order, which addSection and clear keep. Type 0 is the header; each section's own
 * types are shifted past those of all earlier sections, so a recycled view never crosses sections.
 */
package com.minelin.ru;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of sections: each section is a header row, made from the header layout, followed by
 * the rows of that section's own adapter, which keeps its own views and view types.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private final ArrayAdapter<String> headers;
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context, int headerLayout) {
		headers = new ArrayAdapter<String>(context, headerLayout);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	public void clear() {
		headers.clear();
		sections.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		// Example: sections of 2 and 0 rows give (2 + 1) + (0 + 1) = 4 positions.
		for (Adapter adapter : sections)
			count += adapter.getCount() + 1;
		return count;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 to reserve the header's type.
		int count = 1;
		for (Adapter adapter : sections)
			count += adapter.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: section A has 2 rows and 1 type, B has 1 row and 2 types. Position 4 skips A's
		// 3 positions, leaving 1 with type 2, so it is B's row 0 with type 2 plus B's own type.
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// A position past the end gets IGNORE_ITEM_VIEW_TYPE; getItem and getView return null
		// there.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0)
				return headers.getItem(i);
			if (position < size)
				return sections.get(i).getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header positions are disabled, so not every item is enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0)
				return headers.getView(i, convertView, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}
}
