/*
 * Feeds the shelf grid from a shared list of item maps, showing each book's Chinese name and
 * download progress with a cover drawn above the name. getView reads the shelf style from the
 * "bookmark" preferences on every call and inflates a fresh view each time, so a style change
 * shows on the next redraw. Covers are decoded from file once per path and kept for the adapter's
 * life. setProgress edits the item maps in place, and the grid shows the change only after
 * notifyDataSetChanged.
 */
package com.elvito.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvito.palmreader.BookShelf;
import com.elvito.palmreader.R;
import com.elvito.palmreader.ShellRWSharesPreferences;
import com.elvito.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shelf's grid items. index names the item keys: 0 cover path, 1 name, 2 download progress,
 * 3 Chinese name, 4 finished, 5 resource. A book with no cover file yet shows the placeholder
 * cover bg_cover.
 */
public class BookAdapter extends BaseAdapter {

	/**
	 * Every cover bitmap getCover has decoded, in decode order, one entry per distinct path.
	 */
	public ArrayList<Bitmap> bmp = new ArrayList<Bitmap>();

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mItems;
	private String[] mIndex;
	private ShellRWSharesPreferences mPrefer;
	/**
	 * Cache from cover path to decoded bitmap. A file that fails to decode is not stored, so it is
	 * tried again on the next getView.
	 */
	private Map<String, Bitmap> mCovers = new HashMap<String, Bitmap>();

	public BookAdapter(Context context, BookShelf shelf,
			List<Map<String, Object>> items, String[] index) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mIndex = index;
		mPrefer = new ShellRWSharesPreferences(context, "bookmark");
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> item = mItems.get(position);
		String style = mPrefer.getStringInfo(Constants.SHELFSTYLE);
		// A missing style counts as wood, so with nothing saved the grid uses shelf_item.
		boolean wood = style == null || style.equals(Constants.WOOD);
		View view = mInflater.inflate(wood ? R.layout.shelf_item : R.layout.shelf_item2,
				parent, false);
		TextView name = (TextView) view.findViewById(R.id.shelf_item_textview);
		TextView progress = (TextView) view.findViewById(R.id.shelf_item_textview2);
		name.setText((String) item.get(mIndex[3]));
		progress.setText((String) item.get(mIndex[2]));

		Drawable cover;
		Bitmap bitmap = getCover((String) item.get(mIndex[0]));
		if (bitmap != null) {
			cover = new BitmapDrawable(mContext.getResources(), bitmap);
		} else {
			cover = mContext.getResources().getDrawable(R.drawable.bg_cover);
		}
		float density = mContext.getResources().getDisplayMetrics().density;
		// Covers are sized to 60x80 dp: at density 2.0 that is 120x160 pixels.
		// setCompoundDrawables draws with the bounds already set, so without this the cover would
		// have no size.
		cover.setBounds(0, 0, (int) (60 * density), (int) (80 * density));
		name.setCompoundDrawables(null, cover, null, null);
		return view;
	}

	private Bitmap getCover(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		Bitmap bitmap = mCovers.get(path);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				mCovers.put(path, bitmap);
				bmp.add(bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Updates the item whose resource (download URL) is the given one; the next
	 * notifyDataSetChanged shows it.
	 */
	public void setProgress(String path, String name, String result,
			String chinesename, String finish, String resource) {
		for (Map<String, Object> item : mItems) {
			// Every item with that resource is updated, and a null resource matches none. The
			// cover path and resource keys are left as they were.
			if (resource != null && resource.equals(item.get(mIndex[5]))) {
				item.put(mIndex[1], name);
				item.put(mIndex[2], result);
				item.put(mIndex[3], chinesename);
				item.put(mIndex[4], finish);
			}
		}
	}
}
