/*
 * Shows parallel arrays of name resources and text sizes, drawing each row's text at its own size.
 * The count comes from nameIds, so sizes needs an entry for each name.
 */
package com.elvito.palmreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list of string resources, each shown at its own text size.
 */
public class Word_Size_ListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int[] nameIds;
	private int[] sizes;

	public Word_Size_ListAdapter(Context context, int[] nameIds, int[] sizes) {
		inflater = LayoutInflater.from(context);
		this.nameIds = nameIds;
		this.sizes = sizes;
	}

	@Override
	public int getCount() {
		return nameIds.length;
	}

	@Override
	public Object getItem(int position) {
		return nameIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.word_size_list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.word_size_id);
		text.setText(nameIds[position]);
		// Set on every call so a recycled row never keeps another row's size; the value is read as
		// scaled pixels, so 18 shows as 18sp.
		text.setTextSize(sizes[position]);
		return convertView;
	}
}
