/*
 * Lists colour choices from maps read through the two keys: each row shows a swatch filled with
 * the resolved colour and a title from a string resource. Recycled rows are reused, and both parts
 * are set again each time.
 */
package com.elvito.palmreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The text colours: a swatch of the colour resource under keys[0] and the name resource under
 * keys[1].
 */
public class Word_Color_ListAdapter extends BaseAdapter {

	private Context context;
	private String[] keys;
	private List<Map<String, Object>> colours;

	public Word_Color_ListAdapter(Context context, String[] keys, List<Map<String, Object>> colours) {
		this.context = context;
		this.keys = keys;
		this.colours = colours;
	}

	@Override
	public int getCount() {
		return colours.size();
	}

	@Override
	public Object getItem(int position) {
		return colours.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.word_color_setting_list_item,
					parent, false);
		}
		Map<String, Object> colour = colours.get(position);
		TextView swatch = (TextView) convertView.findViewById(R.id.word_color_setting_color_id);
		// The value under keys[0] must be an Integer colour resource id; getColor resolves it to
		// the ARGB value painted. A missing key gives null, which fails on unboxing.
		swatch.setBackgroundColor(context.getResources().getColor((Integer) colour.get(keys[0])));
		TextView title = (TextView) convertView.findViewById(R.id.word_color_setting_title_id);
		// keys[1] must map to an Integer string resource id, which setText(int) looks up.
		title.setText((Integer) colour.get(keys[1]));
		return convertView;
	}
}
