/*
 * Adapts two parallel arrays, tab names and icon resource ids, to icon-over-label cells. The count
 * comes from names, so icons needs an entry for each name.
 */
package com.elvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvito.palmreader.R;

/**
 * The book store's tab bar: one icon a tab, with its name under it.
 */
public class IconAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private String[] names;
	private int[] icons;

	public IconAdapter(Context context, String[] names, int[] icons) {
		inflater = LayoutInflater.from(context);
		this.names = names;
		this.icons = icons;
	}

	/**
	 * Replaces every tab's icon at once and asks the grid to redraw; the new array also needs an
	 * entry for each name.
	 */
	public void setIcon(int[] icons) {
		this.icons = icons;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused, and both its image and its text are set again below, so no
		// value from another tab remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.book_store_menu_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.menu_item_image_id);
		image.setImageResource(icons[position]);
		((TextView) convertView.findViewById(R.id.menu_item_text_id)).setText(names[position]);
		return convertView;
	}
}
