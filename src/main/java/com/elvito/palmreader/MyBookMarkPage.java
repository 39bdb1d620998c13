/*
 * Shows the bookmarks saved for the current book, last cursor row first, and lets the user open
 * one, delete one or delete all. The shared preference store named "bookmark" holds, under the
 * book name plus "fromto", either "ebTombk" or "bcTombk". That value decides which intent extras
 * are read and which screen the return button and Back lead to. Opening a mark sends its database
 * key to BookContentPage. Whenever one mark is deleted, the list rows, the adapter and mKeyGroup
 * are rebuilt together from a fresh cursor.
 */
package com.elvito.palmreader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBookMarkPage extends Activity {
	private ProgressDialog progressDialog;
	private ListView listview;
	private ImageView btn_return;
	private static final int ITEM = 0;
	private static final int PROGRESS_DIALOG = 0;
	public static final String MARK_TITLE = "title";
	public static final String MARK_TIME = "time";
	public static final String MARK_PERCENTAGE = "percentage";
	public List<Map<String, Object>> list;
	private TextView no_mark_textview;
	public AliveListAdapter mAdapter;
	public EBookDB myBookDB;
	public int mPositionNow;

	public String mChapterName, mChapterPath, mFromTo, mChapterMarkTitle,
			mChapterMarkTime;
	public int mCurrentPosition, mOneChapterNum;
	public ArrayList<String> mTitleList, mPathList, recMarkInfoList;
	public Cursor mCursor;
	/**
	 * Database key of each list row, indexed by position. It is filled by getMarkListInfo and must
	 * be sized to the cursor's row count before that call.
	 */
	public int[] mKeyGroup;
	public ShellRWSharesPreferences pre_whe_add;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.my_book_mark_page_list);
		// ReceiveDate
		myBookDB = new EBookDB(this);
		pre_whe_add = new ShellRWSharesPreferences(this,
				"bookmark");
		mFromTo = pre_whe_add.getStringInfo(PublicMethod.bookName
				+ "fromto");
		// Extras are read only for the two known origins. For any other value, mTitleList and
		// mPathList stay null and are passed on as null.
		Bundle iBundle = getIntent().getExtras();
		if (mFromTo.equals("bcTombk")) {
			mTitleList = iBundle.getStringArrayList("bc01_title_list");
			mPathList = iBundle.getStringArrayList("bc01_path_list");
			mChapterName = iBundle.getString("bc01_title_name");
			mChapterPath = iBundle.getString("bc01_path_name");
			mOneChapterNum = iBundle.getInt("bc01_one_chapter_num");
			mCurrentPosition = iBundle.getInt("bc01_current_position");
		} else if (mFromTo.equals("ebTombk")) {
			mTitleList = iBundle.getStringArrayList("eb01_title_list");
			mPathList = iBundle.getStringArrayList("eb01_path_list");
		}
		// ReceiveDate

		// 错误框
		no_mark_textview = (TextView) findViewById(R.id.book_mark_list_no_info_id);
		listview = (ListView) findViewById(R.id.book_mark_list_id);
		btn_return = (ImageView) findViewById(R.id.my_book_mark_page_return_id);
		btn_return.setBackgroundResource(R.drawable.btn_return_up);

		myBookDB.open();
		mCursor = myBookDB.getMarkbyBookId(PublicMethod.bookName);
		// Sized before getMarkListInfo, which writes one key per cursor row into it.
		mKeyGroup = new int[mCursor.getCount()];
		PublicMethod.myOutput("--cursor.getCount()----" + mCursor.getCount());
		list = getMarkListInfo();

		String[] indexKeys = { MARK_TITLE, MARK_TIME, MARK_PERCENTAGE };
		mAdapter = new AliveListAdapter(this, indexKeys, list);

		// The cursor and database are closed once the rows are copied into list, so the adapter
		// never reads the database.
		mCursor.close();
		myBookDB.close();
		if (mAdapter.isEmpty()) {
			no_mark_textview.setVisibility(View.VISIBLE);
			no_mark_textview.setText(R.string.no_book_mark_info);
			listview.setVisibility(View.INVISIBLE);
		} else {
			no_mark_textview.setVisibility(View.INVISIBLE);
			listview.setVisibility(View.VISIBLE);
			listview.setAdapter(mAdapter);
			AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The loop only matches the entry equal to position, so at most one navigation
					// starts per tap.
					for (int i = 0; i < list.size(); i++) {
						if (i == position) {
							mPositionNow = position;
							PublicMethod.myOutput("-------mPositionNow----"
									+ mPositionNow);
							MyBookMarkPage.this.showDialog(PROGRESS_DIALOG);
							// The worker waits one second while the progress dialog shows. It then
							// records "mbkTobc" under the book name plus "come" and passes the
							// tapped row's database key as "po_db".
							new Thread(new Runnable() {
								public void run() {
									try {
										Thread.sleep(1000);
										// pre_whe_add
										pre_whe_add.setStringInfo(
												PublicMethod.bookName + "come",
												"mbkTobc");
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putInt("po_db",mKeyGroup[mPositionNow]);
										bundle.putStringArrayList("mbk01_title_list",mTitleList);
										bundle.putStringArrayList("mbk01_path_list",mPathList);
										intent.putExtras(bundle);
										intent.setClass(MyBookMarkPage.this,
												BookContentPage.class);
										startActivity(intent);
										MyBookMarkPage.this.finish();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				}
			};
			listview.setOnItemClickListener(itemListener);
		}

		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_return.setBackgroundResource(R.drawable.btn_return_down);
				if (mFromTo.equals("ebTombk")) {
					Intent intent01 = new Intent();
					intent01.setClass(MyBookMarkPage.this, ChapterPage.class);
					startActivity(intent01);
					MyBookMarkPage.this.finish();
				} else if (mFromTo.equals("bcTombk")) {
					pre_whe_add.setStringInfo(PublicMethod.bookName+ "come", "mbkTobc_Return");
					Intent intent02 = new Intent();
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("mbk02_title_list",mTitleList);
					bundle.putStringArrayList("mbk02_path_list",mPathList);
					bundle.putString("mbk02_title_name",mChapterName);
					bundle.putString("mbk02_path_name",mChapterPath);
					bundle.putInt("mbk02_one_chapter_num",mOneChapterNum);
					bundle.putInt("mbk02_current_position",mCurrentPosition);
					intent02.putExtras(bundle);
					intent02.setClass(MyBookMarkPage.this,BookContentPage.class);
					startActivity(intent02);
					MyBookMarkPage.this.finish();
				}
			}
		});

		// The item ids 0 and 1 added here are the two cases handled in onContextItemSelected.
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						menu.add(0, 0, 0, "删除此项");
						menu.add(0, 1, 0, "删除全部");
					}
				});
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		// The menu info id is the adapter's getItemId, which is the row position, so it indexes
		// list directly.
		long key_id = ((AdapterView.AdapterContextMenuInfo) mi.getMenuInfo()).id;
		int List_id = (int) key_id;
		switch (mi.getItemId()) {
		case 0:
			String marktime = (String) list.get(List_id).get(MARK_TIME);
			PublicMethod.myOutput("----marktime" + marktime);
			myBookDB.open();
			// The mark is deleted by its time string, then the marks are queried again so list,
			// adapter and mKeyGroup match the database. For example, deleting the second of three
			// marks leaves two rows and a two-element mKeyGroup.
			myBookDB.deleteMarkByTime(marktime);
			mCursor.close();
			myBookDB.close();

			myBookDB.open();
			mCursor = myBookDB.getMarkbyBookId(PublicMethod.bookName);
			if (mCursor.getCount() > 0) {
				mKeyGroup = new int[mCursor.getCount()];
				PublicMethod.myOutput("--cursor.getCount()----"
						+ mCursor.getCount());
				list = getMarkListInfo();
				String[] indexKeys = { MARK_TITLE, MARK_TIME, MARK_PERCENTAGE };
				mAdapter = new AliveListAdapter(this, indexKeys, list);
				listview.setAdapter(mAdapter);
			} else {
				listview.setVisibility(View.INVISIBLE);
				no_mark_textview.setVisibility(View.VISIBLE);
				no_mark_textview.setText(R.string.no_book_mark_info);
			}
			mCursor.close();
			myBookDB.close();
			break;
		case 1:
			myBookDB.open();
			// Removes every mark stored under the current book name. The adapter holds the same
			// list object as the list field, so clearing it empties both.
			myBookDB.deleteMarkById(PublicMethod.bookName);
			myBookDB.close();
			mAdapter.deleteAllChange();
			listview.setVisibility(View.INVISIBLE);
			no_mark_textview.setVisibility(View.VISIBLE);
			no_mark_textview.setText(R.string.no_book_mark_info);
			break;
		}
		return super.onContextItemSelected(mi);
	}

	/**
	 * Copies each cursor row into a map of title (column 2), time (column 4) and percentage
	 * (column 6), walking from the last row back to the first. Column 0 is stored as an int key in
	 * mKeyGroup at the same index. For three rows with keys 5, 7 and 9, the list holds them in the
	 * order 9, 7, 5 and mKeyGroup is {9, 7, 5}. Column 0 must hold an integer string, or
	 * Integer.valueOf throws.
	 */
	public List<Map<String, Object>> getMarkListInfo() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (mCursor != null) {
			mCursor.moveToLast();
			for (int i = 0; i < mCursor.getCount(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(MARK_TITLE, mCursor.getString(2));
				map.put(MARK_TIME, mCursor.getString(4));
				map.put(MARK_PERCENTAGE, mCursor.getString(6));
				list.add(map);
				mKeyGroup[i] = Integer.valueOf(mCursor.getString(0));
				PublicMethod.myOutput("----position--i---" + i + "\n--key--"
						+ mCursor.getString(0) + "\n---mKeyGroup--"
						+ mKeyGroup[i]);
				mCursor.moveToPrevious();
			}
		} else {
			return list;
		}
		return list;
	}

	/**
	 * Back leads to the same screen as the return button for each origin. False is returned for
	 * every key, and the superclass is not called.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFromTo.equals("ebTombk")) {
				Intent intent01 = new Intent();
				intent01.setClass(MyBookMarkPage.this, ChapterPage.class);
				startActivity(intent01);
				MyBookMarkPage.this.finish();
			} else if (mFromTo.equals("bcTombk")) {
				pre_whe_add.setStringInfo(
						PublicMethod.bookName + "come",
						"mbkTobc_Return");
				Intent intent02 = new Intent();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("mbk02_title_list",
						mTitleList);
				bundle.putStringArrayList("mbk02_path_list",
						mPathList);
				bundle.putString("mbk02_title_name", mChapterName);
				bundle.putString("mbk02_path_name", mChapterPath);
				bundle.putInt("mbk02_one_chapter_num",
						mOneChapterNum);
				bundle.putInt("mbk02_current_position",
						mCurrentPosition);
				intent02.putExtras(bundle);
				intent02.setClass(MyBookMarkPage.this, BookContentPage.class);
				startActivity(intent02);
				MyBookMarkPage.this.finish();
			}
		}
		return false;
	}

	/**
	 * Only PROGRESS_DIALOG builds a dialog: an indeterminate spinner with the progress message,
	 * shown while a bookmark opens.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			String nHintString01 = getString(R.string.progress_dialog_message);
			progressDialog = new ProgressDialog(MyBookMarkPage.this);
			progressDialog.setMessage(nHintString01);
			progressDialog.setIndeterminate(true);
			return progressDialog;
		default:
			return null;
		}
	}

	/**
	 * Shows rows from the same list of maps the activity holds, read through the three keys in
	 * index, in the order title, time, percentage.
	 */
	public static class AliveListAdapter extends BaseAdapter {

		ArrayList<String> mListChapter;
		ArrayList<String> mListTime;
		private LayoutInflater mInflater;
		Context mContext;
		private List<Map<String, Object>> mList;

		private String[] mIndex;

		public AliveListAdapter(Context context, String[] index,
				List<Map<String, Object>> list) {
			mListChapter = new ArrayList<String>();
			mListTime = new ArrayList<String>();
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mList = list;
			mIndex = index;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		/**
		 * The row position doubles as the item id, which onContextItemSelected relies on.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String iMarkTitle = (String) mList.get(position).get(mIndex[0]);
			String iMarkTime = (String) mList.get(position).get(mIndex[1]);
			String iMarkPercentage = (String) mList.get(position).get(mIndex[2]);

			// The stored percentage is a fraction. For "0.4567" this gives 45.67, which is
			// truncated to 45 and shown as "(45%)". A non-numeric string makes Double.valueOf
			// throw.
			double dou = Double.valueOf(iMarkPercentage) * 100;
			int iPer = (int) dou;
			View view = mInflater.inflate(R.layout.my_book_mark_page_list_item,null);
			ViewHolder holder = new ViewHolder();
			holder.chapter = (TextView) view.findViewById(R.id.my_book_mark_title_id);
			holder.time = (TextView) view.findViewById(R.id.my_book_mark_time_id);
			holder.percentage = (TextView) view.findViewById(R.id.my_book_mark_percentage_id);
			holder.chapter.setText(iMarkTitle);
			holder.time.setText(iMarkTime);
			holder.percentage.setText("(" + iPer + "%" + ")");
			return view;
		}

		/**
		 * Empties the shared list and refreshes the view, so the activity's list field also
		 * becomes empty.
		 */
		public void deleteAllChange() {
			mList.clear();
			notifyDataSetChanged();
		}

		static class ViewHolder {
			TextView chapter;
			TextView time;
			TextView percentage;
		}
	}

}
