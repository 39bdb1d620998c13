/*
 * Shows the downloaded books as a shelf grid and lets the user open, download, stop or delete
 * them; it also handles the update and recommendation prompts shown at start. onResume loads every
 * row of EBookAllDB into items and posts message 2 so the handler builds the BookAdapter. Progress
 * broadcasts from DownLoadService arrive in mReceiver, which posts progress updates (message 4)
 * or, when a download completes, records the book and reloads the shelf (message 3). Opening a
 * book runs getBookInfo on a worker thread, which reads the chapter list from the book archive and
 * starts BookContentPage. The static PublicMethod.cancelDownload map, keyed by a book's resource,
 * holds the download state: this code writes "false" when a download starts and "true" when it is
 * stopped, fails or completes.
 */
package com.elvito.palmreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admogo.AdMogoManager;
import com.guohead.sdk.GuoheAdManager;
import com.elvito.adapter.BookAdapter;
import com.elvito.download.DownLoadService;
import com.elvito.download.FileService;
import com.elvito.util.Constants;
import com.elvito.view.LoadingDialog;
import com.elvito.view.ShelvesView;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the shelf screen; HttpEngine reports the start-up request through notification, and
 * AppConnect reports point balances through getUpdatePoints and getUpdatePointsFailed.
 */
public class BookShelf extends Activity implements HttpEngineListener, UpdatePointsNotifier {

	/**
	 * Book table, opened and closed around each use; as read below, column 1 is the book name, 2
	 * the archive path, 4 the cover path, 5 the resource, 6 the display name and 7 the finished
	 * flag.
	 */
	EBookAllDB alldb;
	/**
	 * Bookmark table, cleared by book name in deleteOneBook and fully in deleteAllBook.
	 */
	EBookDB markdb;
	FileService fileservice;
	/**
	 * Set true when a download reports completion and false while it reports partial progress.
	 */
	boolean finish = true;
	private ShelvesView gridview = null;
	private BookAdapter adapter;
	private String[] allPath;
	/**
	 * One map per book, with the six keys listed in index; the click handlers read it by grid
	 * position, so its order must match the grid.
	 */
	private ArrayList<Map<String, Object>> items;
	ArrayList<Bitmap> mTempBmp = new ArrayList<Bitmap>();
	/**
	 * Long-press labels for a finished book; a label's position (0, 1, 2) is the which value that
	 * the dialog handler tests.
	 */
	String[] sectionNameArray = { "开始阅读", "删除此书", "删除全部" };
	/**
	 * Labels for a book whose download is running: choice 0 stops it by setting its flag to
	 * "true".
	 */
	String[] sectionNameArray1 = { "停止下载", "删除此书", "删除全部" };
	/**
	 * Labels for an unfinished book with no running download: choice 0 starts the download service
	 * again.
	 */
	String[] sectionNameArray2 = { "开始下载", "删除此书", "删除全部" };
	/**
	 * Stores the shelf style and, per book name, the "first_coming" and "come" entries that
	 * getBookInfo reads and writes.
	 */
	public ShellRWSharesPreferences mPrefer;
	/**
	 * Either "first" or "again" from the per-book preference; getBookInfo uses it to choose which
	 * extras BookContentPage receives.
	 */
	public String mFirst = null;
	/**
	 * Read once in onCreate; message 2 attaches the adapter to the grid only when external storage
	 * was mounted at that point.
	 */
	private boolean isSDCardExist;
	/**
	 * Created just before message 1 is sent; dismissed by message 5 or 6, or after the reader
	 * starts.
	 */
	private LoadingDialog progressdialog;
	public ArrayList<String> mChaTitle;
	public ArrayList<String> mChaPath;
	/**
	 * Chapter titles from getZipInfo; index i pairs with textArray[i], the chapter path.
	 */
	public String[] title = null;
	public String[] textArray = null;
	private JSONObject mJson;
	/**
	 * Whether the archive file of the book being opened exists; set on the worker thread in
	 * getBookInfo.
	 */
	private boolean bFileExist = true;
	SimpleDateFormat dateformat;
	/**
	 * Keys given to BookAdapter; they match the keys onResume and message 4 put into each book
	 * map.
	 */
	private String[] index = { "path", "name", "result", "chinesename", "finish",
			"resource" };

	/**
	 * Book name from the latest progress broadcast; onResume resets it to empty.
	 */
	private String name = "";
	private String Aid = "";

	/**
	 * True while partial progress broadcasts arrive; the 4-second runnable refreshes the grid only
	 * while it is set.
	 */
	private boolean mUpdate = false;
	private boolean mClickAd = false;

	private Button BookStoreBtn;
	private Button WapsOfferBtn;

	private RelativeLayout titleLayout;

	/**
	 * Created on the main thread, so the worker threads, the receiver and the HTTP callback all
	 * send message codes here to touch views safely.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Opens the book named in PublicMethod.bookName; the file work runs on getBookInfo's
			// own thread.
			case 1:
				getBookInfo();
				break;
			case 2:
				// Builds a fresh adapter over the items list that onResume has just filled, which
				// replaces any adapter from an earlier resume.
				adapter = new BookAdapter(BookShelf.this, BookShelf.this, items,
						index);
				if (isSDCardExist) {
					gridview.setAdapter(adapter);
					PublicMethod
							.myOutput("***----PublicMethod.getAvailMemory-afteradapter--"
									+ PublicMethod.getAvailMemory(BookShelf.this));
				}
				break;
			// Sent after a finished download has been written to the table, so rerunning onResume
			// reloads the shelf including the new book.
			case 3:
				// onResume registers the receiver again, so the registration it replaces goes first.
				unregisterReceiver(mReceiver);
				onResume();
				break;
			// Shows the progress text for one book; the entry is marked unfinished ("false")
			// because the download is still running.
			case 4:
				Bundle b = msg.getData();
				String path = b.getString("path");
				String name = b.getString("name");
				String result = b.getString("result");
				String chinesename = b.getString("chinesename");
				String resource = b.getString("resource");
				adapter.setProgress(path, name, result, chinesename, "false",
						resource);
				break;
			// The book's archive file is missing: closes the loading dialog and tells the user.
			case 5:
				progressdialog.dismiss();
				Toast.makeText(BookShelf.this, R.string.no_file,
						Toast.LENGTH_LONG).show();
				break;
			// The archive exists but its chapter list could not be read or parsed.
			case 6:
				progressdialog.dismiss();
				Toast.makeText(BookShelf.this, R.string.file_error_tip,
						Toast.LENGTH_LONG).show();
				break;
			// Reply from the start-up request; fields are separated by "|", with field 0 the ad
			// state, 2 an update download URL, 3 a recommendation page URL and 4 a stored URL.
			case 10:
				String response = iHttpEngine.getResponseByString();
				PublicMethod.myOutput("----responee" + response);

				// Needs at least five fields. For example "1|x|0|0|y" sets AdState to "1" and
				// myAppUrl to "y", and shows no dialog because fields 2 and 3 are both "0". A
				// shorter reply such as "1|x" sets AdState to "12".
				if (response.indexOf("|") > -1 && response.split("\\|").length > 4) {
					final String[] str = response.split("\\|");
					Constants.AdState = str[0];
					myAppUrl = str[4];
					// A non-"0" field 2 offers an update, and the recommendation in field 3 is
					// then skipped.
					if (!str[2].equals("0")) {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BookShelf.this);
							builder.setTitle("升级提示");
							builder.setMessage("检测到掌悦读书最新版\n建议您现在进行版本更新");
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 判断是否有sdcard？
											if (Environment
													.getExternalStorageState()
													.equals(Environment.MEDIA_MOUNTED)) {
												pBar = new ProgressDialog(
														BookShelf.this);
												pBar.setTitle("升级中");
												pBar.setMessage("正在下载更新，请稍候...");
												pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
												pBar.show();
												// Downloads from the URL in field 2; the spinner
												// stays up until down or the failure path cancels
												// it.
												downFile(str[2], Constants.UPDATE_SAVENAME);
											} else {
												Toast.makeText(
														BookShelf.this,
														"存储卡不可用，下载更新失败！",
														Toast.LENGTH_LONG)
														.show();
											}
										}
									})
									.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (!str[3].equals("0")) {
						// 打开广告
						WebView recommendView = new WebView(BookShelf.this);
						recommendView.requestFocusFromTouch();
						recommendView.requestFocus();

						recommendView.getSettings().setJavaScriptEnabled(true);
						recommendView.clearHistory();
						MyWebViewClient webViewClient = new MyWebViewClient(); // 定义WebViewClient对象。
						recommendView.setWebViewClient(webViewClient); // 设置它的WebViewClient，即原来WebView的处理事件交给了我们定义的WebViewClient,相当于委托类。
						recommendView.loadUrl(str[3]);
						// 显示recommendView
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BookShelf.this);
						builder.setTitle("精品推荐");
						builder.setView(recommendView);
						builder.setPositiveButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						builder.create();
						builder.show();
					}
				} else {
					// 没有广告
					Constants.AdState = "12";
				}

				break;
			// The start-up request failed, which is treated the same as a reply with no ad.
			case 11:
				Constants.AdState = "12";
				Toast.makeText(BookShelf.this,
						"没有检测到可用网络，免费书城无法浏览。", Toast.LENGTH_LONG)
						.show();
				break;
			// Sent by the positive button of showDialog.
			case 13:
				Toast.makeText(BookShelf.this, R.string.waps_store_tip,
						Toast.LENGTH_LONG).show();
				break;
			// An .apk link was tapped in a page; the file is saved only when external storage is
			// mounted, because downFile writes there.
			case 14:
				String url = msg.getData().getString("url");
				String apkname = msg.getData().getString("apkname");
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 如果有SD卡

					Toast.makeText(BookShelf.this, R.string.downloadapk_tip,
							Toast.LENGTH_LONG).show();
					downFile(url, apkname);
				} else {
					Toast.makeText(BookShelf.this, R.string.no_sdcard,
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Not scheduled in the code shown; onDestroy cancels it.
	 */
	Timer timer = new Timer();

	/**
	 * Main-thread handler used for the repeating refresh and for posting work from downFile back
	 * to the UI.
	 */
	Handler handler = new Handler();

	/**
	 * Latest point balance from getUpdatePoints.
	 */
	private int point;

	/**
	 * Field 4 of the start-up reply.
	 */
	private String myAppUrl;

	/**
	 * Spinner for the update download; it may be null when downFile starts from a web page link,
	 * so every cancel checks it first.
	 */
	private ProgressDialog pBar;

	private HttpEngine iHttpEngine;

    private String guid;

	

	/**
	 * Reschedules itself every 4000 ms from onCreate until onDestroy removes it; each run redraws
	 * the grid only while mUpdate is set and an adapter exists.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (mUpdate && adapter != null) {
				adapter.notifyDataSetChanged();
			}
			handler.postDelayed(this, 4000);
		}
	};

	/**
	 * Picks the layout from the stored shelf style, wires the grid and buttons, and sends the
	 * start-up request whose answer comes back through notification.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppConnect.getInstance(this);
		
		mPrefer = new ShellRWSharesPreferences(this, "bookmark");
		// A missing style counts as wood, so a fresh install shows the wood layout.
		if (mPrefer.getStringInfo(Constants.SHELFSTYLE) == null||mPrefer.getStringInfo(Constants.SHELFSTYLE).equals(Constants.WOOD)) {
			setContentView(R.layout.layout_shelves);
			
			titleLayout=(RelativeLayout)findViewById(R.id.linear);
			titleLayout.setBackgroundResource(R.drawable.bg_title);
	
			BookStoreBtn=(Button)findViewById(R.id.book_store_button);
		    WapsOfferBtn=(Button)findViewById(R.id.waps_offer_button);
			
			BookStoreBtn.setBackgroundResource(R.drawable.background_btn_shelf);
			WapsOfferBtn.setBackgroundResource(R.drawable.background_wapsoffer);	
			
		} else {
			setContentView(R.layout.layout_shelves2);
			
			titleLayout=(RelativeLayout)findViewById(R.id.linear);
			titleLayout.setBackgroundResource(R.drawable.bg_title2);
	
			BookStoreBtn=(Button)findViewById(R.id.book_store_button);
		    WapsOfferBtn=(Button)findViewById(R.id.waps_offer_button);
			
			BookStoreBtn.setBackgroundResource(R.drawable.background_btn_shelf2);
			WapsOfferBtn.setBackgroundResource(R.drawable.background_wapsoffer2);	
			
		}
		
		
		Intent intent = new Intent();
		intent.setClassName("com.elvito.palmreader",
				"com.waps.OffersWebView");

		// Hides the offer button when no activity for that component is installed, so a tap never
		// fails to resolve.
		if (getPackageManager().resolveActivity(intent, 0) == null) {
			WapsOfferBtn.setVisibility(View.INVISIBLE);
		}

		gridview = (ShelvesView) findViewById(R.id.grid_shelves);
		gridview.setVerticalScrollBarEnabled(false);
		// Starts the 4-second refresh loop; it stops only in onDestroy.
		handler.post(runnable);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("我的书架");
		alldb = new EBookAllDB(this);
		markdb = new EBookDB(this);
		

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getDeviceId();
		
		// Checked once here; onResume and message 2 rely on this value rather than checking again.
		isSDCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		fileservice = new FileService(this);
		String iConnectUrl = PublicMethod.getAdStateUrl(Constants.aid,
				Constants.cid, Constants.date,imsi);
		iHttpEngine = new HttpEngine(BookShelf.this, this);
		iHttpEngine.setCurrentUrl(iConnectUrl);
		
			// The request runs inside HttpEngine; its answer arrives later through notification as
			// message 10 or 11.
			iHttpEngine.Connect();
		

		// A finished book opens; an unfinished one starts downloading unless its download is
		// already running.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// 读取
				PublicMethod.myOutput("----onItemclick"
						+ items.get(position).get("finish"));
				// The "finish" value comes from table column 7 and is the string "true" for a
				// completed book.
				if (items.get(position).get("finish").equals("true")) {

					progressdialog = new LoadingDialog(BookShelf.this);
					progressdialog.onCreate();
					PublicMethod.bookName = (String) items.get(position).get("name");
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);

				} else {
					// A download starts only when the resource has no flag or a "true" flag; a
					// "false" flag means one is already running, so the tap does nothing.
					if (PublicMethod.cancelDownload.get(items.get(position).get("resource")) == null
							|| PublicMethod.cancelDownload.get(
									items.get(position).get("resource")).equals(
									"true")) {
						// Marked "false" before the service starts, so a second tap during the
						// download falls through the check above.
						PublicMethod.cancelDownload.put(
								(String) items.get(position).get("resource"), "false");

						PublicMethod.myOutput("**which=2****"
								+ items.get(position).get("path"));

						// The service receives the resource under the "path" key; mReceiver reads
						// the "path" extra of progress broadcasts back as that same resource key.
						Intent intent = new Intent(BookShelf.this,
								DownLoadService.class);
						Bundle bundle = new Bundle();
						bundle.putString("path", (String) items.get(position).get("resource"));
						bundle.putString("name", (String) items.get(position).get("name"));
						bundle.putString("chinesename",
								(String) items.get(position).get("chinesename"));
						intent.putExtras(bundle);

						startService(intent);
						Toast.makeText(
								BookShelf.this,
								(String) items.get(position).get("chinesename") + "开始下载",
								Toast.LENGTH_LONG).show();
					}

				}
			}
		});
		// Offers one of three menus, chosen by whether the book is finished, downloading (flag
		// present and not "true") or stopped.
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (items.get(position).get("finish").equals("true")) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(
							BookShelf.this);
					dialog.setItems(sectionNameArray,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 1) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												BookShelf.this);
										builder.setTitle("提示");
										builder.setMessage("确定删除此书");
										builder.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														// Deletes the files and rows first, because this
														// reads the name and resource from the map that the
														// next step removes.
														deleteOneBook((String) items.get(
																position).get("name"),
																(String) items.get(position)
																		.get("resource"));

														items.remove(position);
														adapter.notifyDataSetChanged();

													}
												})
												.setNegativeButton(
														R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();
									} else if (which == 2) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												BookShelf.this);
										builder.setTitle("提示");
										builder.setMessage("确定删除全部");
										builder.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														// Clears the shelf on screen before deleteAllBook
														// removes the rows and files.
														PublicMethod.cancelDownload
																.clear();
														items.clear();
														adapter.notifyDataSetChanged();
														deleteAllBook();

													}
												})
												.setNegativeButton(
														R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();

									} else if (which == 0) {
										// Same path as tapping a finished book: loading dialog,
										// book name, then message 1.
										progressdialog = new LoadingDialog(
												BookShelf.this);
										progressdialog.onCreate();
										PublicMethod.bookName = (String) items.get(position).get("name");
										Message msg = new Message();
										msg.what = 1;
										mHandler.sendMessage(msg);
									}
								}

							});
					dialog.show();

				} else if (PublicMethod.cancelDownload.get(items.get(position)
						.get("resource")) != null
						&& !PublicMethod.cancelDownload.get(
								items.get(position).get("resource")).equals("true")) {

					// The download is running: choice 0 stops it instead of starting it.
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							BookShelf.this);
					dialog.setItems(sectionNameArray1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 1) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												BookShelf.this);
										builder.setTitle("提示");
										builder.setMessage("确定删除此书");
										builder.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														deleteOneBook((String) items.get(
																position).get("name"),
																(String) items.get(position)
																		.get("resource"));

														items.remove(position);
														adapter.notifyDataSetChanged();

													}
												})
												.setNegativeButton(
														R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();
									} else if (which == 2) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												BookShelf.this);
										builder.setTitle("提示");
										builder.setMessage("确定删除全部");
										builder.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														PublicMethod.cancelDownload
																.clear();
														items.clear();
														adapter.notifyDataSetChanged();
														deleteAllBook();

													}
												})
												.setNegativeButton(
														R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();

									} else if (which == 0) {

										PublicMethod.myOutput("----"
												+ PublicMethod.cancelDownload);
										// Only sets the flag to "true"; the progress entry stays
										// until the reload after the next resume.
										PublicMethod.cancelDownload.put((String) items
												.get(position).get("resource"),
												"true");

									}
								}

							});
					dialog.show();

				} else {
					// Unfinished book with no running download: choice 0 restarts it using the
					// same extras as a tap does.
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							BookShelf.this);
					dialog.setItems(sectionNameArray2,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									if (which == 1) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												BookShelf.this);
										builder.setTitle("提示");
										builder.setMessage("确定删除此书");
										builder.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														deleteOneBook((String) items.get(
																position).get("name"),
																(String) items.get(position)
																		.get("resource"));

														items.remove(position);
														adapter.notifyDataSetChanged();

													}
												})
												.setNegativeButton(
														R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();
									} else if (which == 2) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												BookShelf.this);
										builder.setTitle("提示");
										builder.setMessage("确定删除全部");
										builder.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														PublicMethod.cancelDownload
																.clear();
														items.clear();
														adapter.notifyDataSetChanged();
														deleteAllBook();

													}
												})
												.setNegativeButton(
														R.string.cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();

									} else if (which == 0) {

										// Marks the resource as downloading before the service
										// starts, so the book then gets the stop menu.
										PublicMethod.cancelDownload
												.put((String) items.get(position).get(
														"resource"), "false");
										PublicMethod.myOutput("**which=2****"
												+ items.get(position).get("path"));
										// 没下完
										Intent intent = new Intent(
												BookShelf.this,
												DownLoadService.class);
										Bundle bundle = new Bundle();
										bundle.putString("path", (String) items
												.get(position).get("resource"));
										bundle.putString("name", (String) items
												.get(position).get("name"));
										bundle.putString("chinesename", (String) items
												.get(position).get("chinesename"));
										intent.putExtras(bundle);

										startService(intent);

									}

								}

							});
					dialog.show();
				}
				// Returning true consumes the long press, so the item click listener does not also
				// run.
				return true;
			}

		});

		// Opens the store screen; books added there return through the download broadcasts.
		BookStoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookShelf.this, BookStore.class);
				startActivity(intent);
			}
		});

		WapsOfferBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConnect.getInstance(BookShelf.this).showOffers(
						BookShelf.this);
			}
		});

	}

	/**
	 * Removes one book: its table row, the downloaded resource, the cover image, the .pd archive,
	 * its bookmarks and its download flag.
	 */
	public void deleteOneBook(String name, String resource) {
		PublicMethod.myOutput("---string" + name);
		alldb.open();
		// Columns used here: 1 the stored name, 4 the cover path, 2 the archive path (only
		// logged).
		Cursor c = alldb.getBook(name);
		String bookname = c.getString(1);
		String picPath = c.getString(4);
		String filePath = c.getString(2);

		PublicMethod.cancelDownload.remove(resource);

		alldb.deleteBookById(name);
		fileservice.delete(resource);
		PublicMethod.deleteFile(picPath);
		// The archive is rebuilt from PublicMethod.path and the stored name, the same form
		// insertBook stores.
		PublicMethod.deleteFile(PublicMethod.path + bookname + ".pd");

		PublicMethod.myOutput("-----filepath" + filePath);

		c.close();
		alldb.close();
		markdb.open();
		markdb.deleteMarkById(name);
		markdb.close();

		// Resets the per-book preference so a later copy with the same name opens in getBookInfo
		// as a first read.
		mPrefer.setStringInfo(name + "first_coming", "first");
	}

	/**
	 * Removes every book row, every bookmark and every download flag, and deletes the whole
	 * PublicMethod.path folder.
	 */
	public void deleteAllBook() {

		alldb.open();
		alldb.deleteBookAll();
		// That folder holds the .pd archives and the cover folder that insertBook writes, so all
		// of them go at once.
		PublicMethod.deleteDirectory(PublicMethod.path);
		alldb.close();
		markdb.open();
		markdb.deleteMarkAll();
		markdb.close();
		PublicMethod.cancelDownload.clear();

	}

	/**
	 * Back asks for confirmation; on OK, every unfinished download is flagged to stop before the
	 * activity ends.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog alertDialog = new AlertDialog.Builder(BookShelf.this)
					.setIcon(R.drawable.tip_icon).setTitle(R.string.app_name)
					.setMessage(R.string.quit_tip)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							alldb.open();
							// For each unfinished row, column 5 is the resource; it gets "true",
							// the same value the stop menu item writes.
							Cursor c = alldb.getBookByFinish("false");

							if (c != null && c.getCount() > 0) {
								do {
									String path = c.getString(5);
									PublicMethod.cancelDownload.put(path,
											"true");
								} while (c.moveToNext());
							}

							c.close();
							alldb.close();
							finish();

						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			alertDialog.show();
		}
		return false;
	}

	/** 创建menu **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu holds two sets of item IDs (change_style and change_style2, and so on), each
		// handled the same way below.
		getMenuInflater().inflate(R.menu.book_shelf_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** 菜单响应事件 **/
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Toggles between the two shelf styles and restyles the title bar, buttons and shelf in
		// place without a new layout.
		case R.id.change_style:
			PublicMethod.myOutput("*****menu" + item.getItemId());
			// Stored null goes to the else branch and becomes METAL; stored METAL becomes WOOD.
			// Because onCreate treats null as wood, the first toggle always moves from wood to
			// metal.
			if (mPrefer.getStringInfo(Constants.SHELFSTYLE) != null&&!mPrefer.getStringInfo(Constants.SHELFSTYLE).equals(Constants.WOOD)) {
				mPrefer.setStringInfo(Constants.SHELFSTYLE, Constants.WOOD);
				titleLayout.setBackgroundResource(R.drawable.bg_title);
				BookStoreBtn.setBackgroundResource(R.drawable.background_btn_shelf);
				WapsOfferBtn.setBackgroundResource(R.drawable.background_wapsoffer);
				gridview.setShelfBackground(R.drawable.shelf_panel);
				adapter.notifyDataSetChanged();
				
			}else{
				
				mPrefer.setStringInfo(Constants.SHELFSTYLE, Constants.METAL);
				titleLayout.setBackgroundResource(R.drawable.bg_title2);
				BookStoreBtn.setBackgroundResource(R.drawable.background_btn_shelf2);
				WapsOfferBtn.setBackgroundResource(R.drawable.background_wapsoffer2);
				gridview.setShelfBackground(R.drawable.shelf_panel2);
				adapter.notifyDataSetChanged();
				
			}
			break;
		// Opens the SMS composer with the promotion text filled in; no message is sent without the
		// user.
		case R.id.recommend:
			String message = "最好用的免费手机阅读工具：http://books.example/ad/apk/reader.apk";
			Uri smsToUri = Uri.parse("smsto:");
			Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", message);
			startActivity(mIntent);
			break;
		case R.id.help:
			// Shows the help page inside a dialog; load errors fall back to the local asset page
			// through MyWebViewClient.
			WebView helpView = new WebView(this);
			MyWebViewClient webViewClient2 = new MyWebViewClient();
			helpView.setWebViewClient(webViewClient2);
			helpView.loadUrl("http://books.example/book/help.aspx");
			AlertDialog.Builder builder1 = new AlertDialog.Builder(
					BookShelf.this);
			builder1.setTitle("帮助");
			builder1.setView(helpView);
			builder1.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder1.create();
			builder1.show();
			
			break;
		// Same toggle as change_style, for the second menu's item ID.
		case R.id.change_style2:
			PublicMethod.myOutput("*****menu" + item.getItemId());
			if (mPrefer.getStringInfo(Constants.SHELFSTYLE) != null&&!mPrefer.getStringInfo(Constants.SHELFSTYLE).equals(Constants.WOOD)) {
				mPrefer.setStringInfo(Constants.SHELFSTYLE, Constants.WOOD);
				titleLayout.setBackgroundResource(R.drawable.bg_title);
				BookStoreBtn.setBackgroundResource(R.drawable.background_btn_shelf);
				WapsOfferBtn.setBackgroundResource(R.drawable.background_wapsoffer);
				gridview.setShelfBackground(R.drawable.shelf_panel);
				adapter.notifyDataSetChanged();
				
			}else{
				
				mPrefer.setStringInfo(Constants.SHELFSTYLE, Constants.METAL);
				titleLayout.setBackgroundResource(R.drawable.bg_title2);
				BookStoreBtn.setBackgroundResource(R.drawable.background_btn_shelf2);
				WapsOfferBtn.setBackgroundResource(R.drawable.background_wapsoffer2);
				gridview.setShelfBackground(R.drawable.shelf_panel2);
				adapter.notifyDataSetChanged();
				
			}
			break;
		// Same as recommend, for the second menu's item ID.
		case R.id.recommend2:
			String message2 = "最好用的免费手机阅读工具：http://books.example/ad/apk/reader.apk";
			Uri smsToUri2 = Uri.parse("smsto:");
			Intent mIntent2 = new Intent(Intent.ACTION_SENDTO, smsToUri2);
			mIntent2.putExtra("sms_body", message2);
			startActivity(mIntent2);
			break;
		// Same as help, for the second menu's item ID.
		case R.id.help2:
			WebView helpView2 = new WebView(this);
			MyWebViewClient webViewClient3 = new MyWebViewClient();
			helpView2.setWebViewClient(webViewClient3);
			helpView2.loadUrl("http://books.example/book/help.aspx");
			AlertDialog.Builder builder2 = new AlertDialog.Builder(
					BookShelf.this);
			builder2.setTitle("帮助");
			builder2.setView(helpView2);
			builder2.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder2.create();
			builder2.show();
			
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Records a downloaded archive in the table: it extracts the cover image, then inserts a new
	 * row, or updates the existing one when the name is already stored.
	 */
	public void insertBook(String path, String filename, String fileresource,
			String chinese_name, String download_finish) {
		PublicMethod.myOutput("--insertBook--path" + path);
		File file = new File(path);
		PublicMethod.myOutput("--filepath--" + file.getPath());
		try {
			InputStream is = new FileInputStream(file);

			// The cover gets a time-based name, e.g. 123456 ms gives "123456.png", stored at
			// PublicMethod.path + "cover/123456.png".
			String png_name = Long.toString(System.currentTimeMillis())
					+ ".png";
			// Takes "<filename>/cover.jpg" out of the archive; an exception here skips the table
			// write entirely.
			ZipUtil.UnZipFolderPic(is, filename + "/cover.jpg", PublicMethod.path + "cover", png_name);

			alldb.open();
			Cursor c = alldb.getBook(filename);
			// Insert and update receive the same values, so a download of a name already on the
			// shelf replaces that row's paths and flags.
			if (c == null || c.getCount() == 0) {
				alldb.insertBookInfo(filename + "", PublicMethod.path
						+ filename + ".pd", png_name, PublicMethod.path
						+ "cover" + "/" + png_name, fileresource, chinese_name,
						download_finish);
			} else {
				alldb.updateBookInfo(filename + "", PublicMethod.path
						+ filename + ".pd", png_name, PublicMethod.path
						+ "cover" + "/" + png_name, fileresource, chinese_name,
						download_finish);
			}
			c.close();
			alldb.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the file and zip work off the main thread; errors come back as messages 5 (no file) and
	 * 6 (bad chapter data), and success starts BookContentPage.
	 */
	public void getBookInfo() {
		new Thread() {

			@Override
			public void run() {

				alldb.open();
				// Column 2 holds the archive path stored by insertBook.
				Cursor c = alldb.getBook(PublicMethod.bookName);
				String path = c.getString(2);
				c.close();
				alldb.close();
				boolean isFind;

				File file = new File(path);
				PublicMethod.myOutput("-----file.exists()" + file.exists());
				if (file.exists()) {

					bFileExist = true;
				} else {

					bFileExist = false;
				}

				if (bFileExist) {

					// Fills title and textArray as a side effect; the lists below are built from
					// them.
					isFind = getZipInfo(file);

					if (isFind) {

						mChaTitle = new ArrayList<String>();
						mChaPath = new ArrayList<String>();
						// A missing entry is stored as "first", so the first opening of a book
						// uses the first-read extras.
						mFirst = mPrefer
								.getStringInfo(PublicMethod.bookName + "first_coming");
						if (mFirst == null) {
							mFirst = "first";
							mPrefer.setStringInfo(PublicMethod.bookName + "first_coming",
									"first");
						}
						PublicMethod.myOutput("---mFirst----" + mFirst);
						// Copies the parallel arrays into lists, since the bundle takes string
						// array lists.
						if (title != null) {
							for (int i = 0; i < title.length; i++) {
								mChaTitle.add(title[i]);
								mChaPath.add(textArray[i]);
							}
							// First read: the extras use the sp_first_ keys, and the "come"
							// preference is set to "spTobc_first" for the reader.
							if (mFirst.equals("first")) {

								try {
									mPrefer.setStringInfo(PublicMethod.bookName + "come",
											"spTobc_first");
									Intent in = new Intent();
									Bundle aBundle = new Bundle();
									PublicMethod.myOutput("-----mChaPath11" + mChaPath);
									aBundle.putStringArrayList(
											"sp_first_title_list", mChaTitle);
									aBundle.putStringArrayList(
											"sp_first_path_list", mChaPath);
									aBundle.putString("aid", Aid);
									in.putExtras(aBundle);
									in.setClass(BookShelf.this,
											BookContentPage.class);
									startActivity(in);
									progressdialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (mFirst.equals("again")) {
								// Later reads use the sp_ keys and set "come" to "spTobc".
								try {
									mPrefer.setStringInfo(PublicMethod.bookName + "come",
											"spTobc");
									Intent intent = new Intent();
									Bundle iBundle = new Bundle();
									PublicMethod.myOutput("-----mChaPath" + mChaPath);
									iBundle.putStringArrayList("sp_title_list",
											mChaTitle);
									iBundle.putStringArrayList("sp_path_list",
											mChaPath);
									iBundle.putString("aid", Aid);
									intent.putExtras(iBundle);
									intent.setClass(BookShelf.this,
											BookContentPage.class);
									startActivity(intent);
									progressdialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					} else {
						// Chapter data missing or unreadable: message 6 closes the loading dialog
						// on the main thread.
						PublicMethod.myOutput("---nofile666--");
						Message msg = new Message();
						msg.what = 6;

						mHandler.sendMessage(msg);
					}
				} else {
					// Archive file missing: message 5.
					PublicMethod.myOutput("---nofile22222--");
					Message msg = new Message();
					msg.what = 5;

					mHandler.sendMessage(msg);

				}
			}

		}.start();
	}

	/**
	 * Extracts "<bookName>/bookchapter.txt" from the archive into the app's files folder, then
	 * parses it as JSON into title and textArray; it returns false when extraction fails or
	 * anything throws.
	 */
	public boolean getZipInfo(File file) {

		byte[] buffer = null;
		InputStream iis = null;
		boolean b = false;

		PublicMethod.myOutput("------");
		try {

			iis = new FileInputStream(file);
			InputStream is;
			// The chapter file is written under the app's private files folder in "palmReader", so
			// each book opened overwrites the previous one's file.
			String chapterPath = getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/palmReader";

			dateformat = new SimpleDateFormat("HH:mm");
			b = ZipUtil.UnZipFolderFile(iis, PublicMethod.bookName
					+ "/bookchapter.txt", chapterPath, "bookchapter.txt");

			if (b) {
				is = ZipUtil.ReadFile(chapterPath + "/bookchapter.txt");
				// The buffer is sized with is.available(), and readFully then fills exactly that
				// many bytes.
				buffer = new byte[is.available()];
				new DataInputStream(is).readFully(buffer);
				is.close();
				// The chapter file is decoded as GB2312; text in another encoding will garble or
				// break the JSON parse.
				String json = new String(buffer, "GB2312");
				mJson = new JSONObject(json);

				// "catalognum" holds a number as a string, e.g. "3" gives arrays of length 3 and
				// reads book[0] to book[2]; a "book" array with fewer entries throws, and the
				// method returns false.
				int num = Integer.parseInt(mJson.getString("catalognum"));
				PublicMethod.myOutput("------num" + num);
				PublicMethod.chinesebookName = mJson.getString("name");
				JSONArray book = mJson.getJSONArray("book");
				title = new String[num];
				textArray = new String[num];

				// Only logged.
				String secondTime = dateformat.format(new Date(System
						.currentTimeMillis()));
				PublicMethod.myOutput("*****secondTime*******" + secondTime);
				for (int i = 0; i < num; i++) {
					JSONObject bookDetail = book.getJSONObject(i);
					title[i] = bookDetail.getString("Title");
					textArray[i] = bookDetail.getString("path");
					PublicMethod.myOutput("---textArray---" + textArray[i]);

				}
				
			}
		} catch (Exception je) {
			// Any failure, JSON, I/O or number format, ends as false, which getBookInfo reports as
			// message 6.
			je.printStackTrace();
			b = false;
		}
		return b;

	}

	/**
	 * Receives DownLoadService broadcasts while the activity is between onResume and onStop; the
	 * "path" extra is the resource key.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 获取Action
			String action = intent.getAction();

			// Failure: stops the refresh loop, flags the resource "true" so a tap can retry, and
			// shows the book's display name with a failure notice.
			if (action.equals(PublicMethod.ACTION_EXCEPTION)) {
				mUpdate = false;
				String path = intent.getExtras().getString(
						"path"); /* 取出Bundle */
				final String chinesename = intent.getExtras().getString(
						"chinesename");

				PublicMethod.cancelDownload.put(path, "true");
				Toast.makeText(BookShelf.this, chinesename + "下载失败", Toast.LENGTH_LONG).show();

			}

			// Progress or completion, told apart by comparing the current size with the total
			// size.
			if (action.equals(PublicMethod.ACTION_LOAD)) {
				final String path = intent.getExtras().getString(
						"path"); /* 取出Bundle */
				name = intent.getExtras().getString("name");
				final String chinesename = intent.getExtras().getString(
						"chinesename");
				final int filesize = intent.getExtras().getInt("filesize");
				final int currentsize = intent.getExtras()
						.getInt("currentsize");

				PublicMethod.myOutput("&&&&&&downloadname----" + name + "****"
						+ filesize + "***" + currentsize);

				// Equal sizes mean done; 0 of 0 also lands here, so the percentage below never
				// divides by a zero total in that case.
				if (filesize == currentsize) {

					finish = true;
					mUpdate = false;
					Toast.makeText(BookShelf.this, chinesename + "下载完成", Toast.LENGTH_LONG).show();
					PublicMethod.cancelDownload.put(path, "true");
					PublicMethod.myOutput("****PublicMethod.path+name***"
							+ PublicMethod.path + name + ".pd");
					// The archive is expected at PublicMethod.path + name + ".pd"; the book is
					// recorded as finished with the resource as its source.
					insertBook(PublicMethod.path + name + ".pd", name, path,
							chinesename, "true");
					Message msg = new Message();
					// Reloads the shelf through message 3, which re-registers this receiver
					// through onResume.
					msg.what = 3;
					mHandler.sendMessage(msg);

				} else {
					finish = false;
					mUpdate = true;
					PublicMethod.myOutput("----BroadcastReceiver****");
					// The float cast keeps partial values: 2500 of 10000 gives 0.25 × 100 = 25,
					// shown as "25%"; integer division would give 0 for every partial download.
					int length = (int) ((float) currentsize / filesize * 100);
					String result = length + "%";

					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("path", path);
					bundle.putString("name", name);
					bundle.putString("result", result);
					bundle.putString("chinesename", chinesename);
					bundle.putString("resource", path);
					msg.setData(bundle);
					msg.what = 4;
					mHandler.sendMessage(msg);

				}

			}
		}
	};

	/**
	 * Registers the receiver and rebuilds items from the whole table each time the screen returns,
	 * then hands the adapter build to message 2.
	 */
	public void onResume() {
		super.onResume();
		// Clears the name left by the last broadcast.
		name = "";

		IntentFilter filter = new IntentFilter();
		filter.addAction(PublicMethod.ACTION_EXCEPTION);
		filter.addAction(PublicMethod.ACTION_LOAD);
		// Paired with the unregister in onStop and with the one before message 3's call.
		registerReceiver(mReceiver, filter);

		// A new list each time, so deleted or finished books show their current table state.
		items = new ArrayList<Map<String, Object>>();

		Cursor c;
		alldb.open();
		c = alldb.getAllBook();
		PublicMethod.myOutput("----ccc-" + c);
		// An empty table leaves items empty and the grid blank.
		if (c != null && c.getCount() > 0) {
			do {

				String bookName = c.getString(1);
				String coverPath = c.getString(4);
				String resource = c.getString(5);
				String chinese_name = c.getString(6);
				String download_finish = c.getString(7);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("path", coverPath);
				item.put("name", bookName);
				item.put("result", "");
				item.put("chinesename", chinese_name);
				item.put("finish", download_finish);
				item.put("resource", resource);

				items.add(item);
			} while (c.moveToNext());
		}
		c.close();
		alldb.close();
		PublicMethod.myOutput("***----PublicMethod.getAvailMemory-beforadapter--"
				+ PublicMethod.getAvailMemory(BookShelf.this));
		// The adapter is built in a later message rather than inline.
		Message msg = new Message();
		msg.what = 2;
		mHandler.sendMessage(msg);

	}

	/**
	 * Stops progress broadcasts while the screen is hidden; the shelf is rebuilt on the next
	 * resume.
	 */
	@Override
	public void onStop() {
		PublicMethod.myOutput("----onstop--" + adapter.bmp);
		super.onStop();
		unregisterReceiver(mReceiver);
		// A pending reload would register the receiver while stopped; onResume reloads anyway.
		mHandler.removeMessages(3);
	}

	/**
	 * Ends the ad and offer libraries and clears their shared fields in Constants, then stops the
	 * refresh loop and the timer.
	 */
	@Override
	protected void onDestroy() {
		PublicMethod.myOutput("----destory bookshelf");

		super.onDestroy();

		GuoheAdManager.finish(this);
		AdMogoManager.clear();
		AppConnect.getInstance(this).finalize();
		// Resets the Constants ad fields so the next launch starts with no ad state from this
		// session.
		Constants.AdConnect = false;
		Constants.AdState = null;
		Constants.adStoreState = null;
		Constants.adAdmodView = null;
		Constants.adguohe = null;
		Constants.adMogoLayoutCode = null;
		Constants.adADView = null;
		Constants.adView = null;
		Constants.adWapsView = null;
		Constants.adwiyun = null;
		Constants.iLinearLayout = null;
		Constants.WapsAdView = null;
		// Stops the 4-second refresh, which would otherwise keep rescheduling after the activity
		// is gone.
		handler.removeCallbacks(runnable);
		timer.cancel();

	}

	/**
	 * Keeps page navigation inside the dialog's WebView and turns .apk links into downloads.
	 */
	public class MyWebViewClient extends WebViewClient {// 扩展WebViewClient

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			PublicMethod.myOutput("------errororrrr-");
			// On any load error, the view shows a bundled asset page instead.
			String url = "file:///android_asset/test.html";
			view.loadUrl(url);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { // 委托处理跳转的网页。

			// Any URL containing ".apk" is downloaded by this activity rather than opened in the
			// view.
			if (url.contains(".apk")) {
				// The file name is everything after the last '/', e.g. "a/b/book.apk" gives
				// "book.apk".
				String filename = url.substring(
						url.lastIndexOf('/') + 1);
				Message msg = new Message();
				msg.what = 14;
				Bundle data = new Bundle();
				data.putString("url", url);
				data.putString("apkname", filename);
				msg.setData(data);
				mHandler.sendMessage(msg);

			} else {
				view.loadUrl(url);
			}

			// Returning true means the WebView does not handle the URL itself, since this method
			// has already handled it.
			return true;

		}
	}

	/**
	 * Callback from HttpEngine; it may not run on the main thread, so the result goes to mHandler
	 * as message 10 (success) or 11 (failure).
	 */
	@Override
	public void notification(boolean aSuccess) {
		Message mg = Message.obtain();
		if (aSuccess) {
			mg.what = 10;
		} else {
			mg.what = 11;
		}
		mHandler.sendMessage(mg);

	}

	/**
	 * Downloads a URL on a new thread into the external storage root under fileName, then passes
	 * the file to update on the main thread through down.
	 */
	void downFile(final String url, final String fileName) {
		new Thread() {
			public void run() {

				WifiManager wifiManager = (WifiManager) BookShelf.this
						.getSystemService(Context.WIFI_SERVICE);
				HttpClient httpClient = new DefaultHttpClient();
				// This checks only that Wi-Fi is switched on; when it is off, the preferred mobile
				// access point's proxy is looked up.
				if (!wifiManager.isWifiEnabled()) {
					// 如果没有Wifi
					PublicMethod.myOutput("mbm-BookShelf-updateapp--not wifi");

					Uri uri = Uri
							.parse("content://telephony/carriers/preferapn");
					Cursor mCursor = null;
					try {
						mCursor = getContentResolver().query(uri, null, null,
								null, null);
					} catch (SecurityException e) {
						// Newer systems keep the APN table from apps; the download then goes without a proxy.
					}
					if (mCursor != null && mCursor.getCount() > 0) {
						mCursor.moveToNext();
						// moveToNext moves from before the first row to the first row, the
						// preferred access point.
						String proxyStr = mCursor.getString(mCursor
								.getColumnIndex("proxy"));
						if (proxyStr != null && proxyStr.trim().length() > 0) {
							// 接入点设置了代理时走代理

							HttpHost proxy = new HttpHost(proxyStr, 80);
							// The proxy always uses port 80; the port in the access point record
							// is not read.
							httpClient.getParams().setParameter(
									ConnRoutePNames.DEFAULT_PROXY, proxy);

							PublicMethod
									.myOutput("mbm-BookShelf-updateapp--proxy true--http.route.default-proxy");

						}
					}
					if (mCursor != null) {
						mCursor.close();
					}

				}

				// Both the connect timeout and the read timeout are 20000 ms (20 seconds).
				HttpConnectionParams.setConnectionTimeout(
						httpClient.getParams(), 20000); // 设置连接超时
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000); // 设置请求超时
				HttpGet httpGet = new HttpGet(url);

				PublicMethod.myOutput("mbm-BookShelf-updateapp--url--" + url);
				try {
					HttpResponse response = httpClient.execute(httpGet);
					PublicMethod
							.myOutput("mbm-BookShelf-updateapp--response.getStatusLine().getStatusCode()--"
									+ response.getStatusLine().getStatusCode());

					// The file is written and installed only on status 200.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {
							// An existing file with the same name is overwritten.
							File file = new File(
									Environment.getExternalStorageDirectory(),
									fileName);

							fileOutputStream = new FileOutputStream(file);
							// Copies in 1 KB chunks; count only feeds the log.
							byte[] buf = new byte[1024];
							int ch = -1;
							int count = 0;
							try {
								while ((ch = is.read(buf)) != -1) {
									fileOutputStream.write(buf, 0, ch);
									count += ch;
									PublicMethod
											.myOutput("mbm-BookShelf-updateapp--"
													+ count);

								}
							} finally {
								is.close();
								fileOutputStream.close();
							}
						}
						fileOutputStream.flush();
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						// Switches to the main thread to close the spinner and start the install
						// check.
						down(fileName);

					}

				} catch (Exception e) {
					// Network or file errors close the spinner and show a failure toast; both run
					// on the main thread through handler.
					handler.post(new Runnable() {
						public void run() {
							if (pBar != null && pBar.isShowing()) {
								pBar.cancel();
							}
							Toast.makeText(BookShelf.this, "下载更新失败！",
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					// Releases the client's connections whether the download succeeded or failed.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * Posts to the main thread because the dialog and the install start must run there.
	 */
	void down(final String fileName) {
		handler.post(new Runnable() {
			public void run() {
				if (pBar != null && pBar.isShowing()) {
					pBar.cancel();
				}
				update(fileName);
			}
		});
	}

	/**
	 * Checks the saved archive and, if it passes, opens the system installer on it.
	 */
	void update(String fileName) {
		File apk = new File(Environment.getExternalStorageDirectory(), fileName);
		// The file came over plain HTTP: only an archive that the system can read goes on to the
		// installer, and an archive of this app only when this app's own key signed it.
		PackageManager pm = getPackageManager();
		// Null means the file is not an installable archive the system can parse.
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		try {
			if (archive == null || (archive.packageName.equals(getPackageName()) && !Arrays.equals(archive.signatures,
					pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures))) {
				apk.delete();
				Toast.makeText(this, "安装包校验失败，未安装。", Toast.LENGTH_LONG).show();
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		// Installation goes through the system installer, so the user still confirms it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Prompt with a button that asks mHandler for message 13, the tip toast.
	 */
	public void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_tip);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.waps_get_point_free,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Message mg = Message.obtain();
						mg.what = 13;
						mHandler.sendMessage(mg);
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
	 * Posted after each point update; it does nothing.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
		}
	};

	/**
	 * 获取更新的积分余额成功--WAPS
	 * 
	 * @param currencyName
	 *            虚拟货币名称
	 * @param pointTotal
	 *            用户当前的虚拟货币剩余量。
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {

		// Only stored here; nothing else in this activity reads it.
		point = pointTotal;

		handler.post(mUpdateResults);

	}

	/**
	 * 获取更新的积分余额失败--WAPS
	 * 
	 * @param error
	 *            错误信息
	 */

	@Override
	public void getUpdatePointsFailed(String error) {
		// The failure is only logged; the stored point value keeps its last value.
		PublicMethod.myOutput("*fail****" + error);
	}
}
