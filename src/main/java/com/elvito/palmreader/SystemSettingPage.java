/*
 * Settings screen for the reader's text size, text color, background, scroll speed and a reset to
 * defaults. Each choice is applied at once to a sample text view and saved to the "bookmark"
 * preferences under system_setting_* keys. When the reading page opens this screen, marked by the
 * stored "fromto" value "bcTossp", it keeps the chapter lists and position received in the intent.
 * The return button and the Back key then send these back to BookContentPage. They also send a
 * "come" flag and a rate taken from rateGroup1 for the text size before and after the visit.
 */
package com.elvito.palmreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemSettingPage extends BaseActivity{
	
	/**
	 * Selectable text sizes in ascending order. restoreSetting relies on this order because it
	 * finds 18 with Arrays.binarySearch, at index 2. The indexes match mWordSizeName and both
	 * dimensions of rateGroup1.
	 */
	private static final int[] wordSizeNum = {12,15,18,21,24};
	/**
	 * Looked up as rateGroup1[preWordSizePosi][currWordSizePosi] and stored as
	 * "system_setting_scroll_bar_rate" when returning to the reading page. The diagonal is
	 * 1000000, so an unchanged size stores 1000000, while going from 18 (index 2) to 24 (index 4)
	 * stores 1715342.
	 */
	private static final int[][] rateGroup1={
		{1000000,1396349,1883847,2540491,3231443},
		{716153,1000000,1349123,1819380,2314208},
		{530829,741222,1000000,1348565,1715342},
		{393625,549638,741529,1000000,1271976},
		{309459,432113,582974,786178,1000000}
		};
	/**
	 * currWordSizePosi follows the latest size choice, while preWordSizePosi keeps the position
	 * found on entry. Both stay 0 if the stored size is not in wordSizeNum.
	 */
	private int currWordSizePosi;
	private int preWordSizePosi;
	/**
	 * The order must match the positions handled in onItemClick: 0 text size, 1 text color, 2
	 * background, 3 scroll speed, 4 restore.
	 */
	public static final int[] mItemName = {R.string.text_size, 
		R.string.text_color,
		R.string.background_color, 
		R.string.scroll_speed, 
		R.string.restore_attribute};
	
	public static final int[] mWordSizeName = {R.string.most_min,
			R.string.min,
			R.string.mid,
			R.string.max,
			R.string.most_max};
	public static final int[] mScrollSpeed = {R.string.x_one, 
		R.string.x_two,
		R.string.x_three, 
		R.string.x_four,
		R.string.x_five};
	/**
	 * Passed to Word_Size_ListAdapter in the place where the size dialog passes wordSizeNum, so
	 * every speed row gets the same value, 24.
	 */
	private static final int[] scrollSpeedSize ={24, 24, 24, 24, 24};
	public BackgroundColorDialog bg_dialog;
	private List<Map<String, Object>> mListColor;
	public static final String COLORID = "colorid";
	public static final String COLORNAME = "colorname";
	/**
	 * colorId and colorName are parallel arrays of 17 entries each. The index picked in the text
	 * color dialog is used directly on colorId.
	 */
	public static final int[] colorId = {R.color.navy, 
		R.color.blue,
		R.color.deepskyblue,
		R.color.green, 
		R.color.springgreen,
		R.color.lawngreen,
		R.color.cyan,
		R.color.indigo,
		R.color.purple,
		R.color.violet,
		R.color.darkred,
		R.color.red,
		R.color.orange,
		R.color.pink,
		R.color.yellow,
		R.color.ivory,
		R.color.black};
	public static final int[] colorName = {R.string.navy, 
		R.string.blue,
		R.string.deepskyblue,
		R.string.green, 
		R.string.springgreen,
		R.string.lawngreen,
		R.string.cyan,
		R.string.indigo,
		R.string.purple,
		R.string.violet,
		R.string.darkred,
		R.string.red,
		R.string.orange,
		R.string.pink,
		R.string.yellow,
		R.string.white,
		R.string.black};
	
	private ListView mMoreListView;
	/**
	 * backgroundColor and wordColor hold resource ids. These two and wordSize are replaced from
	 * preferences in onCreate, while the two scroll speed fields change only in scrollSpeedSetting
	 * and restoreSetting.
	 */
	public int backgroundColor = R.color.ivory;
	public int wordColor = R.color.black;
	public int wordSize = 18;
	public int scrollSpeed_01 = 1;
	public int scrollSpeed_02 = 30;
 	private ImageView mReturnBtn;
	public ShellRWSharesPreferences pref;
	private String mFrom = null;
	
	/**
	 * Reading-page state received under bc03_* keys and passed back unchanged under ssp_* keys.
	 */
	private ArrayList<String> mTitileArray;
	private ArrayList<String> mChapterPath;
	private String mChapterName;
	private String mPath;
	private int mChapternum;
	private int mCurPosition;
	private TextView mTrialText;
	public Resources rs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);    	
		setContentView(R.layout.system_setting_list);
		rs = getResources();
		pref = new ShellRWSharesPreferences(SystemSettingPage.this, "bookmark");
		// fromto records which screen opened this one. Only "bcTossp" makes this screen read the
		// bundle and return to BookContentPage.
		mFrom = pref.getStringInfo(PublicMethod.bookName+"fromto");
		Bundle ibundle = this.getIntent().getExtras();
		if (mFrom.equals("bcTossp")) {
			mTitileArray = ibundle.getStringArrayList("bc03_title_list");
			mChapterPath = ibundle.getStringArrayList("bc03_path_list");					
			mChapterName = ibundle.getString("bc03_title_name");
			mPath = ibundle.getString("bc03_path_name");
			mChapternum = ibundle.getInt("bc03_one_chapter_num");
			mCurPosition = ibundle.getInt("bc03_current_position");
		}
			
		mReturnBtn = (ImageView) findViewById(R.id.system_setting_back_btn_id);
		mMoreListView = (ListView) findViewById(R.id.system_setting_list_id);
		mTrialText = (TextView) findViewById(R.id.system_setting_show_text_id);
		mReturnBtn.setBackgroundResource(R.drawable.btn_return_up);
		// The stored ints are used directly as resource ids for the sample view's background and
		// text color, and as its text size.
		backgroundColor = pref.getIntInfo("system_setting_bg");
		wordColor = pref.getIntInfo("system_setting_word_color");
		wordSize = pref.getIntInfo("system_setting_word_size");
		// Finds the index of the stored size, so the rate lookup on return starts from the size in
		// effect on entry.
		for (int i = 0; i < wordSizeNum.length; i++) {
			if (wordSize == wordSizeNum[i]) {
				preWordSizePosi = i;
				currWordSizePosi = i;
			}
		}
		mTrialText.setText(R.string.show_text_setting);
		mTrialText.setBackgroundResource(backgroundColor);
		mTrialText.setTextSize(wordSize);
		mTrialText.setTextColor(rs.getColor(wordColor));	
		System_Setting_Adapter mAdapter = new System_Setting_Adapter(this, mItemName);
		mMoreListView.setAdapter(mAdapter);
		AdapterView.OnItemClickListener listenerList = new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
					case 0:
						wordSizeSetting();
						break;
					case 1:
						wordColorSetting();
						break;
					case 2:
						backgroundSetting();
						break;
					case 3:
						scrollSpeedSetting();
						break;
					case 4:
						restoreSetting();
						break;
					default:
						break;
				}
			}
		};
		mMoreListView.setOnItemClickListener(listenerList);
		mReturnBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Outside the "bcTossp" case, the button only changes its image and the screen
				// stays open.
				mReturnBtn.setBackgroundResource(R.drawable.btn_return_down);
				if (mFrom.equals("bcTossp")) {
					pref.setStringInfo(PublicMethod.bookName+"come", "sspTobc_return");
					// The rate is written together with the come flag before the reading page
					// starts. This block mirrors the Back handling in onKeyDown, so a change to
					// one needs the same change in the other.
					pref.setIntInfo("system_setting_scroll_bar_rate", rateGroup1[preWordSizePosi][currWordSizePosi]);
					Intent aIntent = new Intent();
					Bundle ibundle = new Bundle();
					ibundle.putStringArrayList("ssp_title_list", mTitileArray);
					ibundle.putStringArrayList("ssp_path_list", mChapterPath);					
					ibundle.putString("ssp_title_name", mChapterName);
					ibundle.putString("ssp_path_name", mPath);
					ibundle.putInt("ssp_one_chapter_num", mChapternum);
					ibundle.putInt("ssp_current_position", mCurPosition);
					aIntent.putExtras(ibundle);
					aIntent.setClass(SystemSettingPage.this, BookContentPage.class);
					startActivity(aIntent);
					finish();
				}

			}
		});
	}
	//wordSize setting 
	public void wordSizeSetting() {
		Word_Size_ListAdapter mAdapter = new Word_Size_ListAdapter(this, mWordSizeName, wordSizeNum);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle(R.string.text_size);
		builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes wordSizeNum in adapter order. The choice is applied to the sample
				// text and saved at once, with no confirm step.
				currWordSizePosi = which;
				wordSize = wordSizeNum[which];
				mTrialText.setTextSize(wordSize);
				pref.setIntInfo("system_setting_word_size", wordSize);
			}
		});	
		builder.show();
	}
	// word color setting
	public void wordColorSetting() {
		mListColor = getColorInfo();
		String[] key = {COLORID, COLORNAME};
		Word_Color_ListAdapter mAdapter = new Word_Color_ListAdapter(this, key, mListColor);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle(R.string.text_color);
		builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Adapter rows come from getColorInfo in colorId order, so which maps straight
				// back to the chosen resource id.
				wordColor = colorId[which];
				mTrialText.setTextColor(rs.getColor(wordColor));
				pref.setIntInfo("system_setting_word_color", wordColor);
			}
		});	
		builder.show();
	}
	
	public List<Map<String, Object>> getColorInfo() {	
		// Builds one map per color, in array order, with the color id under COLORID and the name
		// id under COLORNAME, for Word_Color_ListAdapter.
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>(16);			
		for (int i = 0; i < colorId.length; i++) {
			PublicMethod.myOutput("---colorId.length---" + colorId.length);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(COLORID, colorId[i]);
			map.put(COLORNAME, colorName[i]);
			mList.add(map);
		}		
		return mList;
	}

	public void scrollSpeedSetting() {
		Word_Size_ListAdapter mAdapter = new Word_Size_ListAdapter(this, mScrollSpeed, scrollSpeedSize);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle(R.string.scroll_speed);
		builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Rows 0 to 4 store the pairs (1, 60), (1, 45), (1, 30), (2, 50) and (2, 30). Both
				// keys are written every time, so the two saved values stay a matched pair.
				switch(which) {
					case 0:
						scrollSpeed_01 = 1;
						scrollSpeed_02 = 60;
						pref.setIntInfo("system_setting_scroll_speed_01", scrollSpeed_01);
						pref.setIntInfo("system_setting_scroll_speed_02", scrollSpeed_02);
						break;
					case 1:
						scrollSpeed_01 = 1;
						scrollSpeed_02 = 45;
						pref.setIntInfo("system_setting_scroll_speed_01", scrollSpeed_01);
						pref.setIntInfo("system_setting_scroll_speed_02", scrollSpeed_02);
						break;
					case 2:
						scrollSpeed_01 = 1;
						scrollSpeed_02 = 30;
						pref.setIntInfo("system_setting_scroll_speed_01", scrollSpeed_01);
						pref.setIntInfo("system_setting_scroll_speed_02", scrollSpeed_02);
						break;
					case 3:
						scrollSpeed_01 = 2;
						scrollSpeed_02 = 50;
						pref.setIntInfo("system_setting_scroll_speed_01", scrollSpeed_01);
						pref.setIntInfo("system_setting_scroll_speed_02", scrollSpeed_02);
						break;
					case 4:
						scrollSpeed_01 = 2;
						scrollSpeed_02 = 30;
						pref.setIntInfo("system_setting_scroll_speed_01", scrollSpeed_01);
						pref.setIntInfo("system_setting_scroll_speed_02", scrollSpeed_02);
						break;
				}
			}
		});	
		builder.show();
		
	}
	
	//background setting
	public void backgroundSetting() {
		// The dialog receives the sample view; nothing in this method changes backgroundColor or
		// writes preferences.
		bg_dialog = new BackgroundColorDialog(SystemSettingPage.this, mTrialText);
		bg_dialog.show();
	}
	
	public void restoreSetting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.restore_setting);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			// Resets to size 18, black text, the bg08 background and the speed pair (1, 30), the
			// same as scroll row 2, and saves them all. currWordSizePosi becomes 2 while
			// preWordSizePosi is kept, so the rate sent on return still reflects the change from
			// the entry size.
			public void onClick(DialogInterface dialog, int which) {
				wordSize = 18;
				currWordSizePosi = Arrays.binarySearch(wordSizeNum, wordSize);
				mTrialText.setTextSize(wordSize);
				wordColor = R.color.black;
				mTrialText.setTextColor(rs.getColor(wordColor));
				// The background is reset to a drawable rather than a color; setBackgroundResource
				// accepts either kind of resource id.
				backgroundColor = R.drawable.bg08;
				mTrialText.setBackgroundResource(backgroundColor);
				scrollSpeed_01 = 1;
				scrollSpeed_02 = 30;
				
				pref.setIntInfo("system_setting_word_size", wordSize);
				pref.setIntInfo("system_setting_word_color", wordColor);
				pref.setIntInfo("system_setting_bg", R.drawable.bg08);
				pref.setIntInfo("system_setting_scroll_speed_01", scrollSpeed_01);
				pref.setIntInfo("system_setting_scroll_speed_02", scrollSpeed_02);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel does nothing beyond the dialog's own dismissal.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back is handled only when this screen was opened from the reading page, and it repeats
		// the return button's hand-off.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&(mFrom.equals("bcTossp"))) {
			pref.setStringInfo(PublicMethod.bookName+"come", "sspTobc_return");
			pref.setIntInfo("system_setting_scroll_bar_rate", rateGroup1[preWordSizePosi][currWordSizePosi]);
			Intent aIntent = new Intent();
			Bundle ibundle = new Bundle();
			ibundle.putStringArrayList("ssp_title_list", mTitileArray);
			ibundle.putStringArrayList("ssp_path_list", mChapterPath);					
			ibundle.putString("ssp_title_name", mChapterName);
			ibundle.putString("ssp_path_name", mPath);
			ibundle.putInt("ssp_one_chapter_num", mChapternum);
			ibundle.putInt("ssp_current_position", mCurPosition);
			aIntent.putExtras(ibundle);
			aIntent.setClass(SystemSettingPage.this, BookContentPage.class);
			startActivity(aIntent);
			finish();
		}
		// Returning true consumes every key, so Back does nothing when mFrom is anything other
		// than "bcTossp".
		return true;
    }
}
