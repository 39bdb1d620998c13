/*
 * Shows one chapter of a book kept as a zip archive, with paging, auto-scroll, chapter switching,
 * bookmarks, day and night colours, a popup menu and a banner ad area. onCreate loads display
 * settings from the "bookmark" preferences. It then picks the chapter and a starting scroll offset
 * from the route stored under bookName+"come" and the intent extras, and starts a repeating
 * aHandler message that drives the ScrollView to that offset until user input cancels it. Chapter
 * text comes from showBookContent, which unzips one entry to app storage and decodes it; previous
 * and next go through a one-second worker thread and the handler field, which reloads the text on
 * the main thread. Leaving the page saves the chapter and offset under bookName-prefixed keys that
 * the spTobc route reads back.
 */
package com.elvito.palmreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.admogo.AdMogoLayout;
import com.admogo.AdMogoListener;
import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.guohead.sdk.GuoheAdStateListener;
import com.elvito.util.Constants;
import com.elvito.view.LoadingDialog;
import com.waps.AdView;
import com.waps.UpdatePointsNotifier;
import com.bravator.sdk.widget.ADView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives network results through notification and point totals through getUpdatePoints; both
 * feed the ad and points logic below.
 */
public class BookContentPage extends BaseActivity implements HttpEngineListener,
		UpdatePointsNotifier {

	/**
	 * Id passed to showDialog(int) by preChapter and nextChapter and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;

	public TextView mTrialText;

	/**
	 * Labels for the eight menu cells; the index is the case number in SettingGridAdapter's click
	 * switch. Entries 5 and 6 are rewritten to show the current auto-scroll and colour mode, and
	 * because the array is static those changes outlive the activity, which is why onCreate and
	 * onPause reset them.
	 */
	public static final Integer[] mSettingName = {
			R.string.menu_add_book_mark, R.string.menu_pre_chapter,
			R.string.menu_next_chapter, R.string.menu_my_book_mark,
			R.string.menu_look_catalog, R.string.menu_scroll_screen,
			R.string.menu_night_mode, R.string.menu_more };

	/**
	 * Icons for the menu cells, parallel to mSettingName and rewritten at the same indexes 5 and
	 * 6.
	 */
	public static final Integer[] mSettingImage = {
			R.drawable.menu_add_book_mark, R.drawable.menu_pre_chapter,
			R.drawable.menu_next_chapter, R.drawable.menu_my_book_mark,
			R.drawable.menu_chapter_list, R.drawable.menu_scroll_screen,
			R.drawable.menu_night_mode, R.drawable.menu_system_setting };

	// Scroll position scale factors (times 1e6) from the word size a mark
	// was saved with (row) to the current word size (column).
	private static final int[][] rateGroup = {
			{ 1000000, 1396349, 1883847, 2540491, 3231443 },
			{ 716153, 1000000, 1349123, 1819380, 2314208 },
			{ 530829, 741222, 1000000, 1348565, 1715342 },
			{ 393625, 549638, 741529, 1000000, 1271976 },
			{ 309459, 432113, 582974, 786178, 1000000 } };

	/**
	 * The five word sizes a mark can carry; a size's index here is its row or column in rateGroup.
	 */
	private static final int[] mWordSizeNum = { 12, 15, 18, 21, 24 };


	/**
	 * Night mode pair: element 0 is the page background drawable, element 1 the text colour
	 * resource.
	 */
	public static final int[] mColor_Backgroud_word = { R.drawable.bg07,
			R.color.dimgray };

	/**
	 * Static display settings; these initial values are replaced in onCreate by the stored
	 * preferences, and those defaults are used again when a preference reads back as -1.
	 */
	public static int sWordColor = R.color.black;

	public static int sWordSize = 18;

	public static int sBackground = R.drawable.bg08;

	/**
	 * Auto-scroll step in pixels, applied by ScrollRunnable on each run.
	 */
	public static int sScrollSpeed_01 = 1;

	/**
	 * Delay in milliseconds between ScrollRunnable runs; with the defaults the page moves 1 px
	 * every 30 ms.
	 */
	public static int sScrollSpeed_02 = 30;

	/**
	 * Titles and zip entry paths of all chapters, kept parallel and indexed by mChapterNum.
	 */
	public ArrayList<String> mChapterTitleList = null;

	public ArrayList<String> mChapterPathList = null;

	public AdMogoListener MangguoAdViewListener;

	public GuoheAdStateListener GuoheAdViewListener;

	public String mChapterTitle;

	public String mChapterPath;

	/**
	 * Index of the shown chapter in both lists; preChapter and nextChapter keep it between 0 and
	 * the list size minus one.
	 */
	public int mChapterNum;

	private TextView ChapterText;

	private TextView TimeText;

	private TextView BookNameText;

	/**
	 * Restore target in pixels, used directly by messages 21 to 23 and as the unscaled offset for
	 * messages 20 and 24.
	 */
	public int mAsurePosition;

	/**
	 * Restore target after scaling by mPercentage, used by messages 20 and 24.
	 */
	public int mComputePosi;

	/**
	 * The restore message currently re-posting itself; taps, touches, keys and onDestroy remove
	 * it. When no restore was started it stays 0, so those calls remove any pending aHandler
	 * message 0.
	 */
	public int mWhatMsg;

	/**
	 * Scroll ratio read from a mark row, in the range written by addBookMark.
	 */
	public double mRate;

	private int currWordSizePosi;

	/**
	 * Scale factor in millionths, either from rateGroup or from the stored scroll bar rate.
	 */
	public int mIntRateScrollBar;

	public double mPercentage;

	public boolean mScrollInit = false;

	/**
	 * Scrollable height in pixels; addBookMark measures it and the mbkTobc route reads it from the
	 * mark row.
	 */
	public int mTotalSize;

	private int dbWordSize;

	private int preWordSizePosi;

	/**
	 * Display height in pixels, used as the page height for paging, marks and end-of-chapter
	 * checks.
	 */
	public int mWindowHeight;

	public int mWindowWidth;

	public String mAddBookMarkTime;

	public PopupWindow popupwindow;

	/**
	 * True while ScrollRunnable is scheduled; toggled by scrollScreenSetting and cleared by
	 * onPause.
	 */
	public boolean scrollScreenKey = false;

	public boolean dayNightMode = false;

	/**
	 * menuShowOnce and dismissPopup are always changed together as opposites: menuShowOnce true
	 * means the popup is not showing, dismissPopup true means it is.
	 */
	public boolean menuShowOnce = true;

	public boolean dismissPopup = false;

	/**
	 * Set once ScrollRunnable reaches the exact bottom, so the menu is requested only once per
	 * arrival there.
	 */
	public boolean menuBottomShowOnce = false;

	private Handler clockHandler;

	private String curTime;

	private SimpleDateFormat dateformat;

	private Thread clockThread;

	/**
	 * Main-thread handler, created with the activity, that runs ScrollRunnable and mUpdateResults.
	 */
	private final Handler mHandler = new Handler();

	public MyListener myListener;

	/**
	 * Preference store named "bookmark" holding settings, marks and the saved reading position.
	 */
	public ShellRWSharesPreferences pre_add_book_mark;

	public Scroller mScroller;

	public ListView mMoreListView;

	public TextView textViewChapter;

	public RelativeLayout mPageLayout;

	public ScrollView mScrollView;

	public Integer[] mSettingNameReceive;

	public Integer[] mSettingImageReceive;

	public String mDayNight;

	public Context mContext;

	public Calendar mCalendar;

	boolean checkState = false;

	public LinearLayout iLinearLayout;

	public String zipName = "tianlongbabu.zip";

	public String mCome;

	private ProgressDialog progressDialog;

	private LoadingDialog progressdialog;

	public EBookAllDB bookAlldb;

	public EBookAllDB allbookDB;

	public EBookDB bookDB;

	/**
	 * Catalog titles and entry paths filled by buildObjectFromFile's worker thread and read by
	 * aHandler case 26.
	 */
	String[] title = null;

	String[] textArray = null;

	private ArrayList<String> picture;

	private ArrayList<String> apkUrl;

	/**
	 * Message number sent to aHandler on a successful network result; no code here changes it, so
	 * it stays 1.
	 */
	private int iConnectType = 1;

	/**
	 * Pictures for the rotating ad in aHandler case 5; showPic is a one-based index into bmList
	 * and apkUrl.
	 */
	private ArrayList<Bitmap> bmList = new ArrayList<Bitmap>();

	private int iPicNum = 0;

	private int showPic = 0;

	HttpEngine iHttpEngine;

	JSONObject obj;

	private byte[] bytes = null;

	private boolean wapsADSuccess = false;

	private int point;

	/**
	 * Writes the same resume keys as the back key handler, read back by the spTobc route of
	 * onCreate.
	 */
	public void autoSaveMark() {
		int iCurPos = mScrollView.getScrollY();
		// Saves only when the offset is a multiple of 5. The chapter-change handler scrolls to 0
		// right before calling this, so after a chapter change the check always passes.
		if ((iCurPos % 5) == 0) {

			PublicMethod.myOutput2("MBM:---autoSaveMark---");
			pre_add_book_mark.setStringInfo(PublicMethod.bookName
					+ "fromto", "wait");
			pre_add_book_mark.setStringInfo(PublicMethod.bookName
					+ "first_coming", "again");
			pre_add_book_mark.setStringInfo(PublicMethod.bookName
					+ "first_title_name", mChapterTitle);
			pre_add_book_mark.setStringInfo(PublicMethod.bookName
					+ "first_path_name", mChapterPath);
			pre_add_book_mark.setIntInfo(PublicMethod.bookName
					+ "first_one_chapter_num", mChapterNum);
			pre_add_book_mark.setIntInfo(PublicMethod.bookName
					+ "first_current_position", iCurPos);
		}
	}

	/**
	 * Returns the decoded text of the zip entry named by aChapterNum (callers pass a chapter
	 * path), or "" after showing a toast when the archive is missing, the entry cannot be
	 * extracted or any step throws.
	 */
	public String showBookContent(String aChapterNum) {
		String chapterText = "";
		InputStream textIs = null;
		PublicMethod
				.myOutput("***----PublicMethod.getAvailMemory-show-"
						+ PublicMethod.getAvailMemory(this));
		try {
			allbookDB.open();
			PublicMethod.myOutput("----PublicMethod.bookName"
					+ PublicMethod.bookName);
			Cursor c = allbookDB.getBook(PublicMethod.bookName);
			// Column 2 of the book row is used as the path of the zip archive.
			File file = new File(c.getString(2));
			c.close();
			allbookDB.close();
			if (file.exists()) {
				InputStream is = new FileInputStream(file);
				String chapterPath = getApplicationContext().getFilesDir()
						.getAbsolutePath() + "/palmReader";
				// Extracts the one entry to palmReader/book.txt under the app files directory,
				// overwriting the previous chapter's copy.
				boolean b = ZipUtil.UnZipFolderFile(is, aChapterNum,
						chapterPath, "book.txt");
				if (b) {
					textIs = ZipUtil.ReadFile(chapterPath + "/book.txt");
					PublicMethod.myOutput("----textIs.available---"
							+ textIs.available());
					// For this file stream available() is used as the full file size, so the whole
					// chapter is read into one buffer.
					byte[] buffer = new byte[textIs.available()];
					new DataInputStream(textIs).readFully(buffer);
					textIs.close();
					// Chapter files are decoded as GB2312; Windows line ends become single
					// newlines.
					chapterText = new String(buffer, "GB2312");
					chapterText = chapterText.replace("\r\n", "\n");
					// A space is added after each full-width comma, full stop, colon, question
					// mark, quote, exclamation mark and ellipsis, which gives the text view a
					// break point after them.
					chapterText = chapterText.replace("，", "， ");
					chapterText = chapterText.replace("。", "。 ");
					chapterText = chapterText.replace("：", "： ");
					chapterText = chapterText.replace("？", "？ ");
					chapterText = chapterText.replace("“", "“ ");
					chapterText = chapterText.replace("”", "” ");
					chapterText = chapterText.replace("！", "！ ");
					chapterText = chapterText.replace("……", "…… ");


				} else {
					Toast.makeText(BookContentPage.this,
							R.string.file_error_tip, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(BookContentPage.this, R.string.no_file,
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(BookContentPage.this, R.string.file_error_tip,
					Toast.LENGTH_LONG).show();
		}
		// Callers treat "" as failure: onCreate then leaves the text view as it is, while the
		// chapter-change handler sets the empty text.
		return chapterText;
	}

	/**
	 * Moves to the previous chapter after a one-second wait on a worker thread; the index change
	 * and the reload happen in handler case 0 on the main thread.
	 */
	public void preChapter() {
		// Chapter 0 has no predecessor, so only a toast is shown.
		if (mChapterNum > 0) {
			// Handler cases 0 and 1 dismiss the progressDialog created by onCreateDialog, so the
			// dialog must be shown before the message is sent.
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() {
						public void run() {
							try {

								// The pause keeps the progress dialog visible before the reload,
								// which then runs on the main thread.
								Thread.sleep(1000);
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

		} else {
			Toast.makeText(BookContentPage.this, R.string.tip_first_chapter,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same flow as preChapter, sending case 1; the last index is size minus one, so a one-chapter
	 * book only shows the toast.
	 */
	public void nextChapter() {
		if (mChapterNum < (mChapterPathList.size() - 1)) {
			showDialog(PROGRESS_DIALOG);
			new Thread(new Runnable() {
						public void run() {
							try {

								Thread.sleep(1000);
								Message msg = new Message();
								msg.what = 1;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
		} else {
			Toast.makeText(BookContentPage.this, R.string.tip_last_chapter,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Saves a mark in two places: preference keys for the mark list and a database row that holds
	 * the offset as a ratio of the scrollable height, so it can be rescaled for another word size.
	 */
	public void addBookMark() {
		mCalendar = Calendar.getInstance();
		int calYear = mCalendar.get(Calendar.YEAR);
		int calMonth = mCalendar.get(Calendar.MONTH) + 1;
		int calDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		int calHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int calMinute = mCalendar.get(Calendar.MINUTE);
		int calSecond = mCalendar.get(Calendar.SECOND);
		// Month is made one-based and time parts are zero-padded to two digits, so 9:05:07 becomes
		// "09:05:07"; month and day are not padded.
		mAddBookMarkTime = calYear + "-" + calMonth + "-" + calDay + "  "
				+ (calHour < 10 ? ("0" + calHour) : (calHour + "")) + ":"
				+ (calMinute < 10 ? ("0" + calMinute) : (calMinute + "")) + ":"
				+ (calSecond < 10 ? ("0" + calSecond) : (calSecond + ""));
		int scrollBarPosition = mScrollView.getScrollY();

		// The time string is the preference key and the raw scroll offset its value, so two marks
		// saved in the same second share one key.
		pre_add_book_mark.setStringInfo(mAddBookMarkTime, scrollBarPosition
				+ "");
		pre_add_book_mark.setStringInfo(PublicMethod.bookName
				+ mChapterTitle, mChapterPath);
		pre_add_book_mark.setStringInfo(PublicMethod.bookName
				+ "whetherAdd", "yes");

		// Example: text height 5800 and window 800 give totalSize 5000; scrollY 1234 gives po
		// 0.2468, and rounding to six decimals keeps 0.2468, while 1000/3000 would be stored as
		// 0.333333.
		mTotalSize = textViewChapter.getMeasuredHeight();
		int totalSize = mTotalSize - mWindowHeight;
		double po = (double) scrollBarPosition / (double) totalSize;
		double perc = Math.round(po * 1000000) / 1000000.0;
		int scro = mScrollView.getHeight();

		PublicMethod
				.myOutput("--%%%%%%----mTotalSize----" + mTotalSize
						+ "--mWindowHeight--" + mWindowHeight
						+ "---totalSize----" + totalSize + "---scro---" + scro
						+ "---po----" + po + "---perc---" + perc
						+ "----scrollBarPosition---" + scrollBarPosition);
		bookDB.open();
		// The current sWordSize is stored with the mark so the mbkTobc route can pick the
		// rateGroup row.
		bookDB.insertMarkInfo(PublicMethod.bookName, mChapterTitle,
				mChapterPath, mAddBookMarkTime, totalSize, perc, mChapterNum,
				sWordSize);
		bookDB.close();
		Toast.makeText(BookContentPage.this, R.string.add_success,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds a fresh popup grid on every call, so any entries changed in mSettingName and
	 * mSettingImage show at once.
	 */
	public void menuShow() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.menu, null);
		// The popup is 310 by 150 px and not focusable, so key events keep reaching onKeyDown,
		// which handles the menu and back keys that close it.
		popupwindow = new PopupWindow(popupView, 310, 150, false);
		GridView gridView = (GridView) popupView.findViewById(R.id.menu_grid_id);

		SettingGridAdapter gridAdapter = new SettingGridAdapter(this);

		gridView.setAdapter(gridAdapter);
		popupwindow.setOutsideTouchable(true);
		int marginHeight = 40;
		int marginWidth = 0;
		// Placed bottom-centred over the chapter text view's window and raised 40 px from the
		// bottom edge.
		popupwindow.showAtLocation((View) findViewById(R.id.specify_content_id),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, marginWidth,
				marginHeight);
	}

	/**
	 * Toggles auto-scroll: starting keeps the screen on and posts ScrollRunnable; stopping removes
	 * it and clears the flag. Menu item 5 is relabelled to match.
	 */
	public void scrollScreenSetting() {
		if (!scrollScreenKey) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mHandler.post(ScrollRunnable);
			mSettingName[5] = R.string.menu_scroll_screen_stop;
			mSettingImage[5] = R.drawable.menu_scroll_screen_stop;
			scrollScreenKey = true;
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mHandler.removeCallbacks(ScrollRunnable);
			mSettingName[5] = R.string.menu_scroll_screen;
			mSettingImage[5] = R.drawable.menu_scroll_screen;
			scrollScreenKey = false;
		}
	}

	/**
	 * Toggles between night colours from mColor_Backgroud_word and the saved sBackground and
	 * sWordColor, and stores the mode as "true" or "false" under "dayornight" for the next
	 * onCreate.
	 */
	public void dayNightMode() {
		if (!dayNightMode) {
			mSettingName[6] = R.string.menu_day_mode;
			mSettingImage[6] = R.drawable.menu_day_mode;
			mPageLayout.setBackgroundResource(mColor_Backgroud_word[0]);
			textViewChapter.setTextColor(getResources().getColor(
					mColor_Backgroud_word[1]));
			pre_add_book_mark.setStringInfo("dayornight", "true");
			dayNightMode = true;
		} else {
			mSettingName[6] = R.string.menu_night_mode;
			mSettingImage[6] = R.drawable.menu_night_mode;
			mPageLayout.setBackgroundResource(sBackground);
			textViewChapter.setTextColor(getResources().getColor(sWordColor));
			pre_add_book_mark.setStringInfo("dayornight", "false");
			dayNightMode = false;
		}
	}

	/**
	 * Loads the chapter catalog on a worker thread and reports through aHandler: 26 on success, 25
	 * when the archive file is missing, 27 when extraction or parsing fails.
	 */
	public void buildObjectFromFile() {
		PublicMethod.myOutput("------");
		// The loading dialog is dismissed by whichever of cases 25, 26 or 27 arrives.
		progressdialog = new LoadingDialog(this);
		progressdialog.onCreate();
		new Thread() {
			public void run() {
				try {
					bookAlldb.open();
					Cursor c = bookAlldb.getBook(PublicMethod.bookName);
					String path = c.getString(2);
					c.close();
					bookAlldb.close();
					File file = new File(path);
					if (file.exists()) {
						InputStream iis = new FileInputStream(file);
						String chapterPath = getApplicationContext()
								.getFilesDir().getAbsolutePath()
								+ "/palmReader";
						// The catalog is the entry bookName/bookchapter.txt inside the same
						// archive as the chapters.
						boolean b = ZipUtil.UnZipFolderFile(iis,
								PublicMethod.bookName + "/bookchapter.txt",
								chapterPath, "bookchapter.txt");
						if (b) {
							InputStream is = ZipUtil.ReadFile(chapterPath
									+ "/bookchapter.txt");
							byte[] buffer = new byte[is.available()];
							new DataInputStream(is).readFully(buffer);
							is.close();
							String json = new String(buffer, "GB2312");
							obj = new JSONObject(json);
							// catalognum sets the array length; if the "book" array has fewer
							// entries, getJSONObject throws and the catch sends 27.
							int num = Integer.parseInt(obj
									.getString("catalognum"));
							PublicMethod.myOutput("------num" + num);

							JSONArray book = obj.getJSONArray("book");
							title = new String[num];
							textArray = new String[num];
							for (int i = 0; i < (num); i++) {
								PublicMethod.myOutput("----***" + book);
								JSONObject bookDetail = book.getJSONObject(i);
								PublicMethod.myOutput("----***" + bookDetail);
								title[i] = bookDetail.getString("Title");
								textArray[i] = bookDetail.getString("path");
								PublicMethod.myOutput("---textArray---"
										+ textArray[i]);
							}

							// title and textArray are set before this message, so case 26 sees the
							// filled arrays.
							Message msg = new Message();
							msg.what = 26;
							aHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 27;
							aHandler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = 25;
						aHandler.sendMessage(msg);
					}
				} catch (Exception je) {
					Message msg = new Message();
					msg.what = 27;
					aHandler.sendMessage(msg);
					je.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Applies window flags, settings and colours, chooses the chapter and restore offset from the
	 * stored route, loads the text and installs the tap and touch listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialises the ad library before any ad view is created in aHandler.
		GuoheAdManager.init("YOUR_GUOHE_APP_ID");

		this.setContentView(R.layout.book_content_page);
		bookAlldb = new EBookAllDB(this);

		// Every read and write of settings and positions on this page goes through this store.
		pre_add_book_mark = new ShellRWSharesPreferences(this, "bookmark");
		// The route value chooses which branch below fills the chapter fields.
		mCome = pre_add_book_mark.getStringInfo(PublicMethod.bookName
				+ "come");
		mContext = this;
		MangguoAdViewListener = new AdMogoListener() {
			public void onClickAd() {
			}

			public void onCloseMogoDialog() {
			}

			@Override
			public void onFailedReceiveAd() {
			}

			@Override
			public void onReceiveAd() {
			}
		};
		GuoheAdViewListener = new GuoheAdStateListener() {
			public void onFail() {
				Log.v("GuoheAd", "OnFail");
			}

			public void onClick() {
				Log.v("GuoheAd", "OnClick");
			}

			public void onReceiveAd() {
				Log.v("GuoheAd", "OnReceiveAd");
			}

			public void onRefreshAd() {
				Log.v("GuoheAd", "OnRefreshAd");
			}
		};
		Bundle myBundle = getIntent().getExtras();
		iHttpEngine = new HttpEngine(this, this);

		// On first use message 1 creates the ad view for Constants.AdState; otherwise message 6
		// reattaches or rebuilds it. Either is handled on the main thread after this method
		// returns, by which time onResume has set Constants.iLinearLayout.
		if (!Constants.AdConnect) {
			Message message = new Message();
			message.what = 1;
			aHandler.sendMessage(message);
		} else {
			Message message = new Message();
			message.what = 6;
			aHandler.sendMessage(message);
		}


		// Passes the book row's columns 1 to 7 back to updateBookInfo unchanged.
		alldb.open();
		Cursor c = alldb.getBook(PublicMethod.bookName);
		alldb.updateBookInfo(c.getString(1), c.getString(2), c.getString(3),
				c.getString(4), c.getString(5), c.getString(6), c.getString(7));
		c.close();
		alldb.close();

		ChapterText = (TextView) this.findViewById(R.id.chapter_tv);
		TimeText = (TextView) this.findViewById(R.id.time_tv);
		BookNameText = (TextView) this.findViewById(R.id.book_name_tv);
		BookNameText.setText(PublicMethod.chinesebookName);
		dateformat = new SimpleDateFormat("HH:mm");
		curTime = dateformat.format(new java.util.Date(System
				.currentTimeMillis()));
		TimeText.setText(curTime);

		// Display size in pixels, read once per creation.
		mWindowHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		mWindowWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		PublicMethod.myOutput("---mWindowHeight----" + mWindowHeight
				+ "----mWindowWidth---" + mWindowWidth);
		// Auto-scroll is never running on a new page, so item 5 is reset to its start label.
		mSettingName[5] = R.string.menu_scroll_screen;
		mSettingImage[5] = R.drawable.menu_scroll_screen;

		mPageLayout = (RelativeLayout) this
				.findViewById(R.id.book_content_page_layout_id);
		mScrollView = (ScrollView) this.findViewById(R.id.content_scrollview_id);
		textViewChapter = (TextView) this.findViewById(R.id.specify_content_id);

		myListener = new MyListener(BookContentPage.this);

		// A missing mode is stored as "false", day mode.
		mDayNight = pre_add_book_mark.getStringInfo("dayornight");

		if (mDayNight == null) {
			pre_add_book_mark.setStringInfo("dayornight", "false");
			mDayNight = "false";
		}

		// A stored value of -1 means unset; each such setting falls back to its default and the
		// default is saved.
		sWordSize = pre_add_book_mark.getIntInfo("system_setting_word_size");
		sWordColor = pre_add_book_mark.getIntInfo("system_setting_word_color");
		sBackground = pre_add_book_mark.getIntInfo("system_setting_bg");
		sScrollSpeed_01 = pre_add_book_mark
				.getIntInfo("system_setting_scroll_speed_01");
		sScrollSpeed_02 = pre_add_book_mark
				.getIntInfo("system_setting_scroll_speed_02");
		if (sWordSize == -1) {
			sWordSize = 18;
			pre_add_book_mark.setIntInfo("system_setting_word_size", sWordSize);
		}

		if (sWordColor == -1) {
			sWordColor = R.color.black;
			pre_add_book_mark
					.setIntInfo("system_setting_word_color", sWordColor);
		}

		if (sBackground == -1) {
			sBackground = R.drawable.bg08;
			pre_add_book_mark.setIntInfo("system_setting_bg", sBackground);
		}

		if (sScrollSpeed_01 == -1) {
			sScrollSpeed_01 = 1;
			pre_add_book_mark.setIntInfo("system_setting_scroll_speed_01",
					sScrollSpeed_01);
		}

		if (sScrollSpeed_02 == -1) {
			sScrollSpeed_02 = 30;
			pre_add_book_mark.setIntInfo("system_setting_scroll_speed_02",
					sScrollSpeed_02);
		}

		// Applies the stored mode and sets menu item 6 to offer the opposite mode.
		if (mDayNight.equals("false")) {
			mPageLayout.setBackgroundResource(sBackground);
			textViewChapter.setTextColor(this.getResources().getColor(
					sWordColor));
			dayNightMode = false;
			mSettingName[6] = R.string.menu_night_mode;
			mSettingImage[6] = R.drawable.menu_night_mode;
		} else {
			mPageLayout.setBackgroundResource(mColor_Backgroud_word[0]);
			textViewChapter.setTextColor(this.getResources().getColor(
					mColor_Backgroud_word[1]));
			dayNightMode = true;
			mSettingName[6] = R.string.menu_day_mode;
			mSettingImage[6] = R.drawable.menu_day_mode;
		}
		textViewChapter.setTextSize(sWordSize);

		mScroller = new Scroller(this);

		bookDB = new EBookDB(this);

		allbookDB = new EBookAllDB(this);

		PublicMethod.myOutput("-----mcome" + mCome);
		// ebTobc opens a chapter from the extras without restoring an offset; each other route
		// except spTobc_first sends its own restore message 20 to 24.
		if (mCome.equals("ebTobc")) {
			mChapterTitle = myBundle.getString("title");
			mChapterTitleList = myBundle.getStringArrayList("titlelist");
			mChapterPath = myBundle.getString("content");
			mChapterPathList = myBundle.getStringArrayList("contentlist");
			mChapterNum = myBundle.getInt("contentNow");
		} else if (mCome.equals("mbkTobc")) {
			// A stored mark: its size and ratio give the offset, and its word size selects the
			// rateGroup row.
			int iPo = myBundle.getInt("po_db");
			PublicMethod.myOutput("-----iPo----" + iPo);
			bookDB.open();
			Cursor cursor = bookDB.getMark(iPo);
			mChapterTitle = cursor.getString(2);
			mChapterTitleList = myBundle.getStringArrayList("mbk01_title_list");
			mChapterPath = cursor.getString(3);
			mChapterPathList = myBundle.getStringArrayList("mbk01_path_list");
			mChapterNum = cursor.getInt(7);
			mTotalSize = cursor.getInt(5);
			mRate = Double.valueOf(cursor.getString(6));
			dbWordSize = cursor.getInt(8);
			cursor.close();
			bookDB.close();

			// A size not in mWordSizeNum leaves the index at its previous value, 0 on a new page,
			// which is the 12 row or column.
			for (int i = 0; i < mWordSizeNum.length; i++) {
				if (dbWordSize == mWordSizeNum[i]) {
					preWordSizePosi = i;
				}
			}

			for (int j = 0; j < mWordSizeNum.length; j++) {
				if (sWordSize == mWordSizeNum[j]) {
					currWordSizePosi = j;
				}
			}
			// Example: a mark saved at 18 (index 2) opened at 21 (index 3) reads 1348565, so
			// mPercentage is 1.348565; totalSize 5000 and rate 0.2468 give 1234, scaled to 1664.
			mIntRateScrollBar = rateGroup[preWordSizePosi][currWordSizePosi];
			mPercentage = mIntRateScrollBar / 1000000.0;
			mAsurePosition = (int) Math.round(mTotalSize * mRate);
			mComputePosi = (int) Math.round(mAsurePosition * mPercentage);

			Message msg = new Message();
			msg.what = 20;
			aHandler.sendMessage(msg);
			mWhatMsg = 20;
		} else if (mCome.equals("mbkTobc_Return")) {
			mChapterTitle = myBundle.getString("mbk02_title_name");
			mChapterTitleList = myBundle.getStringArrayList("mbk02_title_list");
			mChapterPath = myBundle.getString("mbk02_path_name");
			mChapterPathList = myBundle.getStringArrayList("mbk02_path_list");
			mChapterNum = myBundle.getInt("mbk02_one_chapter_num");
			// Returning from the bookmark page restores the raw offset saved when it was opened.
			mAsurePosition = myBundle.getInt("mbk02_current_position");
			Message msg = new Message();
			msg.what = 21;
			aHandler.sendMessage(msg);
			mWhatMsg = 21;

		} else if (mCome.equals("ebTobc_return")) {
			mChapterTitle = myBundle.getString("cp01_title_name");
			mChapterTitleList = myBundle.getStringArrayList("cp01_title_list");
			mChapterPath = myBundle.getString("cp01_path_name");
			mChapterPathList = myBundle.getStringArrayList("cp01_path_list");
			mChapterNum = myBundle.getInt("cp01_one_chapter_num");
			mAsurePosition = myBundle.getInt("cp01_current_position");

			Message msg = new Message();
			msg.what = 22;
			aHandler.sendMessage(msg);
			mWhatMsg = 22;

		} else if (mCome.equals("spTobc")) {

			mChapterTitleList = myBundle.getStringArrayList("sp_title_list");
			mChapterPathList = myBundle.getStringArrayList("sp_path_list");

			// Uses the position saved by the back key or autoSaveMark; the chapter lists still
			// come from the extras.
			mChapterTitle = pre_add_book_mark.getStringInfo(PublicMethod.bookName
					+ "first_title_name");
			mChapterPath = pre_add_book_mark.getStringInfo(PublicMethod.bookName
					+ "first_path_name");
			mChapterNum = pre_add_book_mark.getIntInfo(PublicMethod.bookName
					+ "first_one_chapter_num");
			mAsurePosition = pre_add_book_mark.getIntInfo(PublicMethod.bookName
					+ "first_current_position");
			Message msg = new Message();
			msg.what = 23;
			aHandler.sendMessage(msg);
			mWhatMsg = 23;
		} else if (mCome.equals("sspTobc_return")) {

			// Returning from the settings page: the offset saved before leaving is scaled by the
			// stored scroll bar rate.
			mIntRateScrollBar = pre_add_book_mark
					.getIntInfo("system_setting_scroll_bar_rate");
			// A missing rate is stored as 1000000, a factor of 1. Rates are read as millionths,
			// like the rateGroup entries, so 1396349 gives a factor of 1.396349.
			if (mIntRateScrollBar == -1) {
				mIntRateScrollBar = 1000000;
				pre_add_book_mark.setIntInfo(
						"system_setting_scroll_bar_rate", mIntRateScrollBar);
			}
			mPercentage = mIntRateScrollBar / 1000000.0;

			mChapterTitle = myBundle.getString("ssp_title_name");
			mChapterTitleList = myBundle.getStringArrayList("ssp_title_list");
			mChapterPath = myBundle.getString("ssp_path_name");
			mChapterPathList = myBundle.getStringArrayList("ssp_path_list");
			mChapterNum = myBundle.getInt("ssp_one_chapter_num");
			mAsurePosition = myBundle.getInt("ssp_current_position");

			mComputePosi = (int) Math.round(mAsurePosition * mPercentage);

			Message msg = new Message();
			msg.what = 24;
			aHandler.sendMessage(msg);
			mWhatMsg = 24;

		} else if (mCome.equals("spTobc_first")) {
			// First open of a book starts at chapter 0 at the top, with no restore message.
			mChapterTitleList = myBundle.getStringArrayList("sp_first_title_list");
			mChapterPathList = myBundle.getStringArrayList("sp_first_path_list");
			mChapterTitle = mChapterTitleList.get(0);
			mChapterPath = mChapterPathList.get(0);
			mChapterNum = 0;
		}

		// The chapter is loaded synchronously on the main thread before the view is shown.
		String iChapter = showBookContent(mChapterPath);

		PublicMethod.myOutput("-----iChapter----" + iChapter.length());
		mScrollView.setVerticalScrollBarEnabled(true);
		ChapterText.setText(mChapterTitle);
		if (!iChapter.equals("")) {
			textViewChapter.setText(iChapter);
		}

		// A tap pages down; reaching the end moves to the next chapter. Any running restore is
		// cancelled first so it cannot pull the view back.
		textViewChapter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				aHandler.removeMessages(mWhatMsg);
				// With a window height of 800 a tap moves 700 px, keeping 100 px of the previous
				// page visible.
				int iCurPosition = mScrollView.getScrollY() + mWindowHeight
						- 100;
				mScrollView.smoothScrollTo(0, iCurPosition);
				int totalSize = textViewChapter.getMeasuredHeight()
						- mWindowHeight;
				int currentSize = mScrollView.getScrollY();
				PublicMethod
						.myOutput2("---totalSize---" + totalSize
								+ "----currentSize----" + currentSize
								+ "------menuBottomShowOnce----"
								+ menuBottomShowOnce);
				// Moves on once scrollY has reached the end of the range; a chapter that fits on
				// one screen has no range, so a tap on it moves on at once.
				if (totalSize <= currentSize) {
					nextChapter();
				}
			}
		});

		// Dragging cancels a running restore.
		textViewChapter.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent iEvent) {
				switch (iEvent.getAction()) {
				case MotionEvent.ACTION_MOVE:
					aHandler.removeMessages(mWhatMsg);
					break;
				}
				// Returning false leaves the event to the ScrollView and the click listener.
				return false;
			}
		});

	}

	/**
	 * Called by showDialog(PROGRESS_DIALOG). The activity keeps the created dialog and shows it
	 * again later, so progressDialog holds the one instance that handler cases 0 and 1 dismiss.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			String str = getString(R.string.progress_dialog_message);
			progressDialog = new ProgressDialog(BookContentPage.this);
			progressDialog.setMessage(str);
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;
		default:
			break;
		}
		return dialog;

	}

	/**
	 * Feeds the popup grid one cell per entry of mSettingImage, and maps a click to the action
	 * whose case number equals the cell position.
	 */
	public class SettingGridAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		Context context;

		public SettingGridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return mSettingImage.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call inflates a new cell; the click handler captures this position to choose the
		 * action.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = mInflater.inflate(R.layout.menu_item, null);
			holder = new ViewHolder();
			holder.iSelectLayout = (LinearLayout) view
					.findViewById(R.id.menu_item_linearlayout_id);
			holder.iImageView = (ImageView) view
					.findViewById(R.id.menu_item_image_id);
			holder.iTextView = (TextView) view
					.findViewById(R.id.menu_item_text_id);

			holder.iImageView.setBackgroundResource(mSettingImage[position]);
			holder.iTextView.setText(mSettingName[position]);

			holder.iSelectLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					switch (position) {
					case 0:
						addBookMark();
						break;

					case 1:
						preChapter();
						break;

					case 2:
						nextChapter();
						break;

					case 3:
						// Opens the bookmark list with the lists, chapter and current offset;
						// "bcTombk" records the route, and the bc01_ extras carry the state back.
						int iCurrentPosition = mScrollView.getScrollY();
						PublicMethod.myOutput("*******iCurrentPosition"
								+ iCurrentPosition);

						pre_add_book_mark.setStringInfo(PublicMethod.bookName
								+ "fromto", "bcTombk");

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("bc01_title_list",
								mChapterTitleList);

						bundle.putStringArrayList("bc01_path_list",
								mChapterPathList);

						bundle.putString("bc01_title_name", mChapterTitle);

						bundle.putString("bc01_path_name", mChapterPath);

						bundle.putInt("bc01_one_chapter_num", mChapterNum);

						bundle.putInt("bc01_current_position",
								iCurrentPosition);

						intent.putExtras(bundle);
						intent.setClass(BookContentPage.this,
								MyBookMarkPage.class);
						BookContentPage.this.startActivity(intent);
						BookContentPage.this.finish();
						// Leaving the page empties the shared ad container and sets running false
						// so the clock loop stops.
						Constants.iLinearLayout.removeAllViews();
						running = false;
						break;
					case 4:
						// The catalog is loaded asynchronously; the chapter page opens from
						// aHandler case 26.
						buildObjectFromFile();
						break;

					case 5:
						scrollScreenSetting();
						break;

					case 6:
						dayNightMode();
						break;

					case 7:
						// Opens the settings page with the same state as case 3 under bc03_ keys
						// and the route "bcTossp".
						int iCurPosit = mScrollView.getScrollY();
						pre_add_book_mark.setStringInfo(PublicMethod.bookName
								+ "fromto", "bcTossp");
						Intent aIntent = new Intent();
						Bundle bun = new Bundle();


						bun.putStringArrayList("bc03_title_list",
								mChapterTitleList);

						bun.putStringArrayList("bc03_path_list",
								mChapterPathList);

						bun.putString("bc03_title_name", mChapterTitle);

						bun.putString("bc03_path_name", mChapterPath);

						bun.putInt("bc03_one_chapter_num", mChapterNum);

						bun.putInt("bc03_current_position", iCurPosit);

						aIntent.putExtras(bun);
						aIntent.setClass(BookContentPage.this,
								SystemSettingPage.class);
						BookContentPage.this.startActivity(aIntent);
						BookContentPage.this.finish();
						Constants.iLinearLayout.removeAllViews();
						running = false;
						break;
					default:
						break;
					}
					// Every action closes the popup and restores the closed-state flag pair.
					dismissPopup = false;
					menuShowOnce = true;
					popupwindow.dismiss();
				}
			});

			return view;
		}

		class ViewHolder {
			ImageView iImageView;
			TextView iTextView;
			LinearLayout iSelectLayout;
		}
	};

	/**
	 * Dialog callback that finishes the given activity on OK and does nothing on cancel.
	 */
	class MyListener implements MyDialogListener {

		Activity activity;

		public MyListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onCancelClick() {

		}

		@Override
		public void onOkClick(int[] mCheckValue) {
			activity.finish();
		}

	}

	/**
	 * One auto-scroll step; it keeps re-posting itself on mHandler until removed by
	 * scrollScreenSetting or onPause.
	 */
	private Runnable ScrollRunnable = new Runnable() {
		public void run() {
			mScrollView.setSmoothScrollingEnabled(true);
			PublicMethod.myOutput("****scrollspeed" + sScrollSpeed_01 + "***"
					+ sScrollSpeed_02);
			mScrollView.smoothScrollBy(0, sScrollSpeed_01);
			// Re-posted before the bottom check, so scrolling keeps being scheduled at the bottom
			// too, and the menu appears while it continues.
			mHandler.postDelayed(this, sScrollSpeed_02);
			int totalSize = textViewChapter.getMeasuredHeight() - mWindowHeight;
			int currentSize = mScrollView.getScrollY();
			PublicMethod.myOutput("---totalSize---" + totalSize
					+ "----currentSize----" + currentSize);
			// Only an exact match of offset and scrollable height counts as the bottom; a short
			// chapter with totalSize 0 or less never triggers the menu.
			if (totalSize > 0 && currentSize > 0) {
				if (totalSize == currentSize) {
					if (!menuBottomShowOnce) {
						menuBottomShowOnce = true;
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				} else {
					menuBottomShowOnce = false;
				}
			}
		}
	};

	/**
	 * Main-thread side of chapter switching and the bottom-of-page menu.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				// preChapter checked the bound before its one-second wait, so the new index is at
				// least 0.
				mChapterNum = mChapterNum - 1;
				mChapterTitle = mChapterTitleList.get(mChapterNum);
				mChapterPath = mChapterPathList.get(mChapterNum);
				String iContentText = showBookContent(mChapterPath);
				textViewChapter.setText(iContentText);
				// Scrolling to the top first makes autoSaveMark see offset 0 and save the new
				// chapter.
				mScrollView.scrollTo(0, 0);
				ChapterText.setText(mChapterTitle);
				autoSaveMark();
				break;

			case 1:
				progressDialog.dismiss();
				mChapterNum = mChapterNum + 1;
				mChapterTitle = mChapterTitleList.get(mChapterNum);
				mChapterPath = mChapterPathList.get(mChapterNum);
				String aContentText = showBookContent(mChapterPath);
				textViewChapter.setText(aContentText);
				mScrollView.scrollTo(0, 0);
				ChapterText.setText(mChapterTitle);
				autoSaveMark();
				break;
			// Opens the menu only if it is not already showing.
			case 2:
				if (menuShowOnce) {
					menuShowOnce = false;
					dismissPopup = true;
					menuShow();
				}
				break;
			}

		}
	};

	/**
	 * Main-thread handler for ad views, catalog results and the repeating position restores.
	 */
	Handler aHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only values under 10, the ad and network messages, are logged.
			if (msg.what < 10) {
				PublicMethod.myOutput("mbm-bookContentPage-Handler msg value:"
						+ msg);
			}
			switch (msg.what) {
			// Sent by notification(false): puts a fixed ad layout into the shared container and
			// marks ads as connected.
			case 0: {
				RelativeLayout.LayoutParams MangguoAdLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				Constants.adMogoLayoutCode = new AdMogoLayout(
						BookContentPage.this,
						"YOUR_ADMOGO_APP_KEY");
				Constants.iLinearLayout.addView(Constants.adMogoLayoutCode,
						MangguoAdLayoutParams);
				Constants.AdConnect = true;
				break;
			}
			case 5:
				// showPic cycles one-based through bmList: with three pictures it goes 0, 1, 2, 3,
				// then back to 1.
				if (showPic < (bmList.size())) {
					showPic = showPic + 1;
				} else {
					showPic = 1;
				}
				Constants.adView = LayoutInflater.from(mContext).inflate(
						R.layout.ad_picture, null);
				ImageView imageView = (ImageView) Constants.adView
						.findViewById(R.id.iamgeView);
				imageView.setImageBitmap(bmList.get(showPic - 1));
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The click opens the link at the same index as the shown picture, read
						// when clicked.
						PublicMethod.openUrlByString(mContext,
								apkUrl.get(showPic - 1));
					}
				});
				Constants.iLinearLayout.removeAllViews();
				Constants.iLinearLayout.addView(Constants.adView);
				// The next picture is shown 30 seconds later.
				aHandler.sendMessageDelayed(aHandler.obtainMessage(5), 30000);
				break;

			case 25:
				progressdialog.dismiss();
				Toast.makeText(BookContentPage.this, R.string.no_file,
						Toast.LENGTH_LONG).show();
				break;
			// Opens the chapter list page with the catalog arrays and the current chapter and
			// offset, then closes this page.
			case 26:
				progressdialog.dismiss();
				PublicMethod.myOutput("****title" + title + textArray);
				if ((title == null) || (textArray == null)) {
					Toast.makeText(BookContentPage.this, R.string.no_file,
							Toast.LENGTH_LONG).show();
				} else {
					int iCurPosition = mScrollView.getScrollY();

					pre_add_book_mark.setStringInfo(PublicMethod.bookName
							+ "fromto", "bcTocp");
					Intent intent01 = new Intent();

					Bundle iBundle = new Bundle();

					iBundle.putString("bc02_title_name", mChapterTitle);

					iBundle.putString("bc02_path_name", mChapterPath);

					iBundle.putInt("bc02_one_chapter_num", mChapterNum);

					iBundle.putInt("bc02_current_position", iCurPosition);

					iBundle.putStringArray("bc02_title_array", title);
					iBundle.putStringArray("bc02_text_array", textArray);

					intent01.putExtras(iBundle);

					intent01.setClass(BookContentPage.this, ChapterPage.class);

					startActivity(intent01);
					BookContentPage.this.finish();
					Constants.iLinearLayout.removeAllViews();
					running = false;
				}
				break;
			case 27:
				progressdialog.dismiss();
				Toast.makeText(BookContentPage.this, R.string.file_error_tip,
						Toast.LENGTH_LONG).show();
				break;
			case 20:
				// Restore messages 20 to 24 re-post themselves every 50 ms and run until a touch,
				// tap, menu, back or volume key, or onDestroy, removes mWhatMsg. ScrollView clamps
				// the target to the content height, so attempts made before the text is laid out
				// do not reach it; the later repeats do.
				aHandler.sendEmptyMessageDelayed(20, 50);
				mScrollView.smoothScrollTo(0, mComputePosi);
				mScrollView.refreshDrawableState();
				mScrollView.invalidate();
				break;
			case 21:
				aHandler.sendEmptyMessageDelayed(21, 50);
				mScrollView.smoothScrollTo(0, mAsurePosition);
				mScrollView.refreshDrawableState();
				mScrollView.invalidate();
				break;
			case 22:
				aHandler.sendEmptyMessageDelayed(22, 50);
				mScrollView.smoothScrollTo(0, mAsurePosition);
				mScrollView.refreshDrawableState();
				mScrollView.invalidate();
				break;
			case 23:
				aHandler.sendEmptyMessageDelayed(23, 50);
				mScrollView.smoothScrollTo(0, mAsurePosition);
				mScrollView.refreshDrawableState();
				mScrollView.invalidate();
				break;
			case 24:
				aHandler.sendEmptyMessageDelayed(24, 50);
				mScrollView.smoothScrollTo(0, mComputePosi);
				mScrollView.refreshDrawableState();
				mScrollView.invalidate();
				break;
			// Ads were set up on an earlier page: the view for Constants.AdState is either reused
			// from Constants or rebuilt, then placed in this page's container after removing old
			// children.
			case 6:
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				PublicMethod.myOutput("****casesss6666" + Constants.AdState);
				if (Constants.AdState.equals("6")) {
					System.out.println("***point case1**" + point);
					Constants.iLinearLayout.removeAllViews();
					Constants.iLinearLayout.addView(Constants.WapsAdView, params);
				} else if (Constants.AdState.equals("13")) {
					RelativeLayout.LayoutParams ADViewAdLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, 50);
					Constants.iLinearLayout.removeAllViews();
					Constants.adADView = new ADView(BookContentPage.this);
					Constants.iLinearLayout.addView(Constants.adADView,
							ADViewAdLayoutParams);
					Constants.adADView.Init(getResources().openRawResource(
							R.raw.wqappsetting));
				} else if (Constants.AdState.equals("12")) {
					RelativeLayout.LayoutParams MangguoAdLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					Constants.iLinearLayout.removeAllViews();
					Constants.adMogoLayoutCode = new AdMogoLayout(
							BookContentPage.this,
							"YOUR_ADMOGO_APP_KEY");
					Constants.adMogoLayoutCode
							.setAdMogoListener(MangguoAdViewListener);
					Constants.iLinearLayout.addView(Constants.adMogoLayoutCode,
							MangguoAdLayoutParams);
				} else {
					RelativeLayout.LayoutParams GuoheAdLayoutParams = new RelativeLayout.LayoutParams(
							320,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					Constants.iLinearLayout.removeAllViews();
					Constants.adguohe.setListener(GuoheAdViewListener);
					Constants.iLinearLayout.addView(Constants.adguohe,
							GuoheAdLayoutParams);
				}
				break;
			// First ad setup: creates the view for Constants.AdState, adds it and sets AdConnect
			// so later pages take message 6; nothing is shown while AdState is null.
			case 1:
				PublicMethod.myOutput("*bookcontent**" + Constants.AdState);
				if (Constants.AdState != null) {
					if (Constants.AdState.equals("6")) {
						params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						Constants.WapsAdView = LayoutInflater.from(BookContentPage.this)
								.inflate(R.layout.waps_ad_show, null);
						LinearLayout linearlayout = (LinearLayout) Constants.WapsAdView
								.findViewById(R.id.waps_layout);
						Constants.adWapsView = new AdView(BookContentPage.this,
								linearlayout);
						// Asks the ad view to display with the value 20.
						Constants.adWapsView.DisplayAd(20);
						Constants.iLinearLayout.addView(Constants.WapsAdView, params);
						Constants.AdConnect = true;
					} else if (Constants.AdState.equals("13")) {
						RelativeLayout.LayoutParams ADViewAdLayoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT, 50);
						Constants.adADView = new ADView(BookContentPage.this);
						Constants.iLinearLayout.addView(Constants.adADView,
								ADViewAdLayoutParams);
						Constants.adADView.Init(getResources().openRawResource(
								R.raw.wqappsetting));
						Constants.AdConnect = true;
					} else if (Constants.AdState.equals("12")) {
						RelativeLayout.LayoutParams MangguoAdLayoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						Constants.adMogoLayoutCode = new AdMogoLayout(
								BookContentPage.this,
								"YOUR_ADMOGO_APP_KEY");
						Constants.adMogoLayoutCode
								.setAdMogoListener(MangguoAdViewListener);
						Constants.iLinearLayout.addView(
								Constants.adMogoLayoutCode,
								MangguoAdLayoutParams);
						Constants.AdConnect = true;
					} else {
						RelativeLayout.LayoutParams GuoheAdLayoutParams = new RelativeLayout.LayoutParams(
								320,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						Constants.adguohe = new GuoheAdLayout(
								BookContentPage.this);
						Constants.adguohe
								.setListener(GuoheAdViewListener);
						Constants.iLinearLayout.addView(Constants.adguohe,
								GuoheAdLayoutParams);
						Constants.AdConnect = true;
					}
				}
				break;

			}
		}

	};

	/**
	 * Points the shared ad container at this page's layout and starts a fresh clock thread; every
	 * resume creates a new clockHandler and thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Constants.iLinearLayout is static, so after this call ad code on any page adds to this
		// page's layout.
		Constants.iLinearLayout = (LinearLayout) this
				.findViewById(R.id.linearlayout);


		running = true;
		clockHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 2:
					TimeText.setText(" " + curTime);
					break;
				}
			}
		};
		clockThread = new Thread(clockRunnable);
		// A new clock thread is started on every resume, and onPause ends it. The loop also ends
		// within about one second after running turns false.
		clockThread.start();
	}

	/**
	 * Loop flag for the clock thread, set false when the page is left by back or by opening
	 * another page.
	 */
	private boolean running = true;

	// Refreshes the clock text once a second while the page is running.
	Runnable clockRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// curTime is formatted on this thread. The TextView is only changed on the main
				// thread, through clockHandler message 2.
				do {
					// The time is formatted before the one-second sleep, so the text shown is up
					// to a second old.
					curTime = dateformat
							.format(new java.util.Date(System
									.currentTimeMillis()));
					PublicMethod.myOutput("----curTime" + curTime);
					Thread.sleep(1000);
					Message msg = new Message();
					msg.what = 2;
					clockHandler.sendMessage(msg);
				} while (running);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Adds nothing to the default stop handling.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Drops the chapter view and lists and stops any pending restore before the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		PublicMethod.myOutput("****---destory");
		textViewChapter = null;
		mChapterPathList = null;
		mChapterTitleList = null;
		// A position restore still re-posting itself stops with the page.
		aHandler.removeMessages(mWhatMsg);
		super.onDestroy();
		PublicMethod
				.myOutput("***----PublicMethod.getAvailMemory-destory-"
						+ PublicMethod.getAvailMemory(this));
		System.gc();
	}

	/**
	 * Stops auto-scroll and resets its menu entry, since ScrollRunnable would otherwise keep
	 * running on mHandler while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler.removeCallbacks(ScrollRunnable);
		mSettingName[5] = R.string.menu_scroll_screen;
		mSettingImage[5] = R.drawable.menu_scroll_screen;
		scrollScreenKey = false;
		// Interrupting wakes the clock thread from its sleep; the InterruptedException leaves the
		// loop.
		clockThread.interrupt();
	}

	/**
	 * Returns true for every key, so the system default actions, including back finishing the
	 * page, do not run; each needed action is done here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		PublicMethod.myOutput2("MBM:keyCode:" + keyCode);

		// The menu key toggles the popup and cancels any restore.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			aHandler.removeMessages(mWhatMsg);
			if (menuShowOnce) {
				menuShowOnce = false;
				dismissPopup = true;
				menuShow();
			} else {
				menuShowOnce = true;
				dismissPopup = false;
				popupwindow.dismiss();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open popup; only with the popup closed does it save the
			// position and leave.
			aHandler.removeMessages(mWhatMsg);
			if (dismissPopup) {
				PublicMethod.myOutput("------dismiss---2--");
				menuShowOnce = true;
				popupwindow.dismiss();
				dismissPopup = false;
			} else {

				// Saves the same keys as autoSaveMark, but without the multiple-of-5 check, so the
				// exact offset is kept for the spTobc route.
				int iCurPos = mScrollView.getScrollY();

				pre_add_book_mark.setStringInfo(PublicMethod.bookName
						+ "fromto", "wait");

				pre_add_book_mark.setStringInfo(PublicMethod.bookName
						+ "first_coming", "again");

				pre_add_book_mark.setStringInfo(PublicMethod.bookName
						+ "first_title_name", mChapterTitle);
				pre_add_book_mark.setStringInfo(PublicMethod.bookName
						+ "first_path_name", mChapterPath);
				pre_add_book_mark.setIntInfo(PublicMethod.bookName
						+ "first_one_chapter_num", mChapterNum);
				pre_add_book_mark.setIntInfo(PublicMethod.bookName
						+ "first_current_position", iCurPos);
				PublicMethod.myOutput("--mchaptertitle---" + mChapterTitle
						+ mChapterPath + mChapterNum);

				running = false;
				finish();
				Constants.iLinearLayout.removeAllViews();
			}
		}
		// The volume keys page by the window height minus 100 px.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			aHandler.removeMessages(mWhatMsg);
			int iCurPosition = mScrollView.getScrollY() - mWindowHeight + 100;
			mScrollView.smoothScrollTo(0, iCurPosition);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			aHandler.removeMessages(mWhatMsg);
			int iCurPosition = mScrollView.getScrollY() + mWindowHeight - 100;
			mScrollView.smoothScrollTo(0, iCurPosition);
		}
		return true;
	}

	/**
	 * Network callback: success sends iConnectType, 1 here, for first ad setup; failure sends 0,
	 * which installs the fallback ad layout.
	 */
	@Override
	public void notification(boolean aSuccess) {
		if (aSuccess) {

			PublicMethod.myOutput("----iConnnectType" + iConnectType);
			Message mg = Message.obtain();
			mg.what = iConnectType;
			aHandler.sendMessage(mg);

		} else {
			Message mg = Message.obtain();
			mg.what = 0;
			aHandler.sendMessage(mg);
		}
	}

	/**
	 * Overload of showDialog with a message text; the positive button posts aHandler message 7,
	 * which is logged like every value under 10, and the negative button only closes the dialog.
	 */
	public void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_tip);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.waps_get_point_free,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Message mg = Message.obtain();
						mg.what = 7;
						aHandler.sendMessage(mg);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.create();
		builder.show();
	}

	/**
	 * Stores the point total and posts mUpdateResults to mHandler, so the follow-up runs on the
	 * main thread whatever thread calls this.
	 */
	public void getUpdatePoints(String currencyName, int pointTotal) {
		point = pointTotal;
		mHandler.post(mUpdateResults);
	}

	public void getUpdatePointsFailed(String error) {

	}

	/**
	 * Logs the stored point total on the main thread.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			PublicMethod.myOutput("****point--" + point);
		}
	};

}
