/*
 * Receives the reading page's place through the bc02_* extras and lists the chapter titles,
 * scrolled to the current chapter. Choosing a chapter starts BookContentPage with "title",
 * "content", both lists and the index. Return and back instead send the original place under the
 * cp01_* keys. Both paths first write a marker to the "bookmark" key bookName + "come", "ebTobc"
 * or "ebTobc_return" depending on which path was taken, and then finish this activity.
 */
package com.elvito.palmreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The catalogue, opened from the reading page with its place (the bc02_* extras). A tap on a
 * chapter opens it; return and back reopen the reading page where it was.
 */
public class ChapterPage extends Activity {

	private ShellRWSharesPreferences mPrefer;
	private String mTitleName;
	private String mPathName;
	private int mChapterNum;
	private int mCurrentPosition;
	private ArrayList<String> mTitleList;
	private ArrayList<String> mPathList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chapter_page);
		mPrefer = new ShellRWSharesPreferences(this, "bookmark");

		Bundle bundle = getIntent().getExtras();
		mTitleName = bundle.getString("bc02_title_name");
		mPathName = bundle.getString("bc02_path_name");
		// mChapterNum is the chapter index used to scroll the list; mCurrentPosition is only
		// passed back on return.
		mChapterNum = bundle.getInt("bc02_one_chapter_num");
		mCurrentPosition = bundle.getInt("bc02_current_position");
		// Both arrays must be present, and titles and paths are matched by index, so they must be
		// the same length.
		mTitleList = new ArrayList<String>(Arrays.asList(bundle.getStringArray("bc02_title_array")));
		mPathList = new ArrayList<String>(Arrays.asList(bundle.getStringArray("bc02_text_array")));

		TextView title = (TextView) findViewById(R.id.chapter_page_title_id);
		// The heading comes from shared PublicMethod state, not from the extras.
		title.setText(PublicMethod.chinesebookName);

		ListView list = (ListView) findViewById(R.id.biaoti_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.chapter_page_list_item,
				R.id.content_id, mTitleList));
		list.setSelection(mChapterNum);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPrefer.setStringInfo(PublicMethod.bookName + "come", "ebTobc");
				Intent intent = new Intent(ChapterPage.this, BookContentPage.class);
				intent.putExtra("title", mTitleList.get(position));
				intent.putStringArrayListExtra("titlelist", mTitleList);
				// The path at the tapped title's position: tapping row 3 sends mPathList.get(3)
				// with contentNow 3.
				intent.putExtra("content", mPathList.get(position));
				intent.putStringArrayListExtra("contentlist", mPathList);
				intent.putExtra("contentNow", position);
				startActivity(intent);
				// Finishing removes the catalogue, so back from the reading page does not return
				// here.
				finish();
			}
		});

		ImageView back = (ImageView) findViewById(R.id.chapter_page_return_id);
		back.setBackgroundResource(R.drawable.btn_return_up);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The pressed image is set just before leaving, as feedback for the tap.
				v.setBackgroundResource(R.drawable.btn_return_down);
				returnToContent();
			}
		});
	}

	private void returnToContent() {
		mPrefer.setStringInfo(PublicMethod.bookName + "come", "ebTobc_return");
		Intent intent = new Intent(this, BookContentPage.class);
		intent.putExtra("cp01_title_name", mTitleName);
		intent.putStringArrayListExtra("cp01_title_list", mTitleList);
		intent.putExtra("cp01_path_name", mPathName);
		intent.putStringArrayListExtra("cp01_path_list", mPathList);
		intent.putExtra("cp01_one_chapter_num", mChapterNum);
		intent.putExtra("cp01_current_position", mCurrentPosition);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the reading page the same way as the return button, instead of only
		// closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToContent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
