/*
 * Turns an array of string resource ids into settings rows, reusing recycled rows and setting
 * their text again each time. getItem returns the id itself, boxed as an Integer.
 */
package com.elvito.palmreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of the settings page, one string resource each.
 */
public class System_Setting_Adapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int[] itemNameIds;

	public System_Setting_Adapter(Context context, int[] itemNameIds) {
		inflater = LayoutInflater.from(context);
		this.itemNameIds = itemNameIds;
	}

	@Override
	public int getCount() {
		return itemNameIds.length;
	}

	@Override
	public Object getItem(int position) {
		return itemNameIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.system_setting_list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.more_setting_list_item_text_id);
		// setText with an int treats it as a string resource id, so each entry must be a valid
		// string resource.
		text.setText(itemNameIds[position]);
		return convertView;
	}
}
