/*
 * Shows an in-app book store as four tabs along a GridView, each tab opening its own web page in a
 * WebView placed inside a LinearLayout. Choosing a tab, or pressing the second button, builds a
 * fresh WebView with its own clients, destroys the previous one and loads that tab's start page,
 * while iTag records which tab is open. MyWebViewClient turns links into downloads handed to
 * DownLoadService and recorded in EBookAllDB, opens some links outside the app, and after each
 * page sets the title from the URL query and shows or hides the second button. The back key walks
 * back through page history before leaving.
 */
package com.elvito.palmreader;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvito.adapter.IconAdapter;
import com.elvito.download.DownLoadService;
import com.elvito.util.Constants;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookStore extends BaseActivity {

	private GridView gridview;// gridview define
	private TextView TitleText;
	private Button myShelfBtn,myShelfBtn2;// return shelf button
	private LinearLayout iLinearLayout;
	WebView iDetailWebView;
	private ListView listview;
	private WebView webview;
	private ArrayList<Map<String, Object>> items;
	private HashMap<String, Object> item;
	IconAdapter adapter;
	/**
	 * icon and icon1 hold the plain and highlighted tab images for the wood shelf style, icon2 and
	 * icon21 the same for the other style; the same index in each set is the same tab.
	 */
	int[] icon={R.drawable.tabbar_home,R.drawable.tabbar_fov,R.drawable.tabbar_cate,R.drawable.tabbar_search};
	int[] icon1={R.drawable.tabbar_home_f,R.drawable.tabbar_fov_f,R.drawable.tabbar_cate_f,R.drawable.tabbar_search_f};
	int[] icon2={R.drawable.tabbar_home2,R.drawable.tabbar_fov2,R.drawable.tabbar_cate2,R.drawable.tabbar_search2};
	int[] icon21={R.drawable.tabbar_home_f2,R.drawable.tabbar_fov_f2,R.drawable.tabbar_cate_f2,R.drawable.tabbar_search_f2};
	String[] Menuitem={"精选","专栏","分类","搜索"};
	/**
	 * Starts at -1 so that the ShowView(0) call in onCreate differs from it and loads the first
	 * tab.
	 */
	private int CurrentPosition=-1;
	public ShellRWSharesPreferences mPrefer ;
	String Picname;
	ProgressDialog dialog;
	EBookAllDB alldb;
	/**
	 * Read by onPageFinished and by the second button to choose the title and which start page to
	 * reload.
	 */
	private int iTag=0;//0 精选 1 专栏 2 分类 3 搜索
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		// Preferences stored under bookmark; only the shelf style key is read in this class.
		mPrefer = new ShellRWSharesPreferences(this, "bookmark");//sharepreference
		// A missing style, or the wood style, picks the first layout; any other stored style picks
		// the second layout and the icon2 set. The starting icon array has tab 0 highlighted to
		// match ShowView(0) below.
		if(mPrefer.getStringInfo(Constants.SHELFSTYLE)!=null && !mPrefer.getStringInfo(Constants.SHELFSTYLE).equals(Constants.WOOD)){
			setContentView(R.layout.layout_book_store2);	
			adapter=new IconAdapter(this,Menuitem,new int[]{R.drawable.tabbar_home_f2,R.drawable.tabbar_fov2,R.drawable.tabbar_cate2,R.drawable.tabbar_search2});

		}else{
			setContentView(R.layout.layout_book_store);
			adapter=new IconAdapter(this,Menuitem,new int[]{R.drawable.tabbar_home_f,R.drawable.tabbar_fov,R.drawable.tabbar_cate,R.drawable.tabbar_search});
		}
		PublicMethod.myOutput("***----PublicMethod.getAvailMemory-BookStore--"+PublicMethod.getAvailMemory(this));
		TitleText=(TextView)findViewById(R.id.title_text);
		alldb=new EBookAllDB(this);
		myShelfBtn = (Button) findViewById(R.id.book_store_button);
		myShelfBtn2 = (Button) findViewById(R.id.book_store_button2);
		// Hidden until onPageFinished finds a page the user can go back from.
		myShelfBtn2.setVisibility(View.INVISIBLE);
		gridview=(GridView)findViewById(R.id.book_gridview);
		iLinearLayout=(LinearLayout)findViewById(R.id.weblayout);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);	

		// One column per tab keeps all four tabs in a single row.
		gridview.setNumColumns(icon.length);
		gridview.setAdapter(adapter);
		ShowView(0);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rebuilds the icons from the same style test used in onCreate: the clicked
				// position takes the highlighted image and every other position the plain one,
				// e.g. position 2 in the wood style gives tabbar_home, tabbar_fov, tabbar_cate_f,
				// tabbar_search.
				if(mPrefer.getStringInfo(Constants.SHELFSTYLE)!=null && !mPrefer.getStringInfo(Constants.SHELFSTYLE).equals(Constants.WOOD)){
					int[] iconChange=new int[icon2.length];
					for(int i=0;i<icon2.length;i++){
						if(i==position){
							iconChange[i]=icon21[i];
						}else{
							iconChange[i]=icon2[i];
						}
					}
					adapter.setIcon(iconChange);
				}else{
					int[] iconChange=new int[icon.length];
					for(int i=0;i<icon.length;i++){
						if(i==position){
							iconChange[i]=icon1[i];
						}else{
							iconChange[i]=icon[i];
						}
					}
					adapter.setIcon(iconChange);
				}
				// Icons are reset even when the open tab is clicked again, but ShowView then does
				// nothing since the position is unchanged.
				ShowView(position);
			}});

		myShelfBtn.setOnClickListener(new View.OnClickListener() {
			// back myshelf
			public void onClick(View v) {
				finish();
			}
		});
		// Reloads the start page of the open tab in a brand-new WebView, which drops the whole
		// back history of the old one; the page chosen for each iTag matches the one ShowView
		// loads.
		myShelfBtn2.setOnClickListener(new View.OnClickListener() {
			// return 

			public void onClick(View v) {
				myShelfBtn2.setVisibility(View.INVISIBLE);
				if(iTag==0){
					iDetailWebView = new WebView(BookStore.this);
					iDetailWebView.requestFocusFromTouch();
					iDetailWebView.requestFocus();
					iDetailWebView.getSettings().setJavaScriptEnabled(true);
					iDetailWebView.clearHistory();
					MyWebViewClient webViewClient=new MyWebViewClient();		
					MyWebChromeClient webChromeClient=new MyWebChromeClient();
					iDetailWebView.setWebChromeClient(webChromeClient);
					iDetailWebView.setWebViewClient(webViewClient);
					LinearLayout.LayoutParams layoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
					removePage();
					iLinearLayout.addView(iDetailWebView,layoutParam);
					iDetailWebView.loadUrl("http://books.example/book/booklist.aspx");
				}else if(iTag==1){
					iDetailWebView = new WebView(BookStore.this);
					iDetailWebView.requestFocusFromTouch();
					iDetailWebView.requestFocus();
					iDetailWebView.getSettings().setJavaScriptEnabled(true);
					iDetailWebView.clearHistory(); 
					MyWebViewClient webViewClient=new MyWebViewClient();		
					MyWebChromeClient webChromeClient=new MyWebChromeClient();
					iDetailWebView.setWebChromeClient(webChromeClient);
					iDetailWebView.setWebViewClient(webViewClient);
					LinearLayout.LayoutParams layoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
					removePage();
					iLinearLayout.addView(iDetailWebView,layoutParam);
					iDetailWebView.loadUrl("http://books.example/book/booktype.aspx?album=t");
				}else if(iTag==2){
					iDetailWebView = new WebView(BookStore.this);
					iDetailWebView.requestFocusFromTouch();
					iDetailWebView.requestFocus();
					iDetailWebView.getSettings().setJavaScriptEnabled(true);
					iDetailWebView.clearHistory();
					MyWebViewClient webViewClient=new MyWebViewClient();		
					MyWebChromeClient webChromeClient=new MyWebChromeClient();
					iDetailWebView.setWebChromeClient(webChromeClient);
					iDetailWebView.setWebViewClient(webViewClient);
					LinearLayout.LayoutParams layoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
					removePage();
					iLinearLayout.addView(iDetailWebView,layoutParam);
					iDetailWebView.loadUrl("http://books.example/book/booktype.aspx");
				}else if(iTag==3){
					iDetailWebView = new WebView(BookStore.this);
					iDetailWebView.requestFocusFromTouch();
					iDetailWebView.requestFocus();
					iDetailWebView.getSettings().setJavaScriptEnabled(true);
					iDetailWebView.clearHistory();
					MyWebViewClient webViewClient=new MyWebViewClient();		
					MyWebChromeClient webChromeClient=new MyWebChromeClient();
					iDetailWebView.setWebChromeClient(webChromeClient);
					iDetailWebView.setWebViewClient(webViewClient);
					LinearLayout.LayoutParams layoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
					removePage();
					iLinearLayout.addView(iDetailWebView,layoutParam);
					iDetailWebView.loadUrl("http://books.example/book/search.aspx");
				}

			}
		});
	}

	/**
	 * Drives the progress bar from page loading: shown while progress is below 100, hidden once it
	 * reaches 100.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {

			PublicMethod.myOutput("***newProgress"+newProgress);

			progressBar.setProgress(newProgress);
			if (newProgress == 100) {
				progressBar.setVisibility(View.INVISIBLE); // hidden
			} else {
				progressBar.setVisibility(View.VISIBLE); // show
			}

		} 
	}
	public class MyWebViewClient extends WebViewClient {

		/**
		 * On a load error, replaces the page with a bundled asset page in the same WebView;
		 * onPageFinished then hides the second button because that URL contains android_asset and,
		 * having no query, sets the tab label as title.
		 */
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			PublicMethod.myOutput("------errororrrr-");
			String url = "file:///android_asset/test.html";
			view.loadUrl(url);
			PublicMethod.myOutput("------errororssrrr-");
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			PublicMethod.myOutput("----"+url+url.contains("downloadpd"));
			String filename;
			if(url.contains("downloadpd")){
				// Worked example: for a URL ending in downloadpd/story.txt?name=X, filename is
				// first story.txt?name=X, then story.txt after cutting at the question mark, and
				// the name parameter X is decoded for display.
				filename=url.substring(url.lastIndexOf('/')+1);
				String chinesename = URLDecoder.decode(getParameter("name", url));
				filename=filename.substring(0, filename.indexOf("?"));
				File file = new File(PublicMethod.path+filename);
				
				// An existing file at PublicMethod.path plus the name with extension means the
				// book was already downloaded, so only a tip is shown.
				if(file.exists()){
					Toast.makeText(BookStore.this, R.string.download_tip, Toast.LENGTH_LONG).show();
				}else{
					PublicMethod.myOutput("----filename"+filename);
					// checkName compares the whole URL with PublicMethod.nameArrayList; a match
					// means it is already listed, and only a toast is shown.
					if(checkName(url)){
						Toast.makeText(BookStore.this, "开始下载", Toast.LENGTH_LONG).show();
						// From here the name loses its extension, story.txt becoming story, and
						// that short name is what the service and the database receive.
						filename=filename.substring(0, filename.indexOf('.'));
						PublicMethod.myOutput("---filelenamae"+filename);
						Intent intent=new Intent(BookStore.this, DownLoadService.class);
						Bundle bundle=new Bundle();
						bundle.putString("path", url);
						bundle.putString("name", filename);
						bundle.putString("chinesename", chinesename);
						intent.putExtras(bundle);
						startService(intent);	
						alldb.open();
				        // Updates the book row if getBook returns one, else inserts it, so
				        // repeated downloads of the same name keep one row; the last field is
				        // stored as the string false.
				        Cursor c=alldb.getBook(filename);
				        if(c!=null && c.getCount()!=0){
				        alldb.updateBookInfo(filename, "", "", "", url, chinesename, "false");
				        }else{
				        alldb.insertBookInfo(filename, "", "", "", url, chinesename, "false");	
				        }
				        c.close();
				        // Marks this URL in PublicMethod.cancelDownload with the string false.
				        PublicMethod.cancelDownload.put(url,"false");
						alldb.close();
						
					}else{
					Toast.makeText(BookStore.this, "正在下载", Toast.LENGTH_LONG).show();
				}
			}
			}else if(url.contains("downloadapk")){
				Intent returnIt = new Intent(Intent.ACTION_VIEW, Uri.parse(url));   
			     startActivity(returnIt);
			}
			else{
				view.loadUrl(url);
			}
			return true;
		}


		public void onPageFinished(WebView view, String url) {
			PublicMethod.myOutput("*****pagefinish**"+view.canGoBack()+url.indexOf("?"));
			// Title rules: no query gives the tab label; a title parameter present but empty gives
			// the label only on tab 0 and a page without bookid, otherwise the title is left as it
			// was; a missing title, returned as none, gives the label; any other title is
			// URL-decoded and shown, except on tab 3 where pages without bookid keep the label.
			if(url.indexOf("?")!=-1){
				String title=getParameter("title",url);
				PublicMethod.myOutput("***title****"+getParameter("title",url));
				if(getParameter("title",url).equalsIgnoreCase("")){
					if(iTag==0&&url.indexOf("bookid")==-1){
						TitleText.setText(Menuitem[iTag]);
					}
				}else if(getParameter("title",url).equalsIgnoreCase("none")){
					TitleText.setText(Menuitem[iTag]);
				}else{
					if(iTag==3){
						if(url.indexOf("bookid")==-1){
							TitleText.setText(Menuitem[iTag]);
						}else{
							TitleText.setText(URLDecoder.decode(title));	
						}
					}else{
						TitleText.setText(URLDecoder.decode(title));
					}

				}
			}else{
				TitleText.setText(Menuitem[iTag]);
			}
			// The second button shows only on a page with back history that is not the asset error
			// page, and on tab 0 also only when the URL has bookid.
			if(url.indexOf("android_asset")>-1){
				myShelfBtn2.setVisibility(View.INVISIBLE);
			}else{
				if(view.canGoBack()){

					if(iTag==0){
						if(url.indexOf("bookid")>-1)
							myShelfBtn2.setVisibility(View.VISIBLE);
					}else{
						myShelfBtn2.setVisibility(View.VISIBLE);
					}

				}else{
					myShelfBtn2.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Returns false if name equals any entry of PublicMethod.nameArrayList, true otherwise,
	 * including when the list is empty.
	 */
	protected boolean checkName(String name) {
		boolean b=true;
		for(int i=0;i<PublicMethod.nameArrayList.size();i++){
			if(PublicMethod.nameArrayList.get(i).equals(name)){
				b=false;
				break;
			}
		}
		return b;
	}

	public void ShowView(int position){
		PublicMethod.myOutput("---position"+position);
		// Re-selecting the open tab does nothing, so its page and history survive; CurrentPosition
		// is changed only here.
		if(CurrentPosition!=position){
			CurrentPosition=position;
			TitleText.setText(Menuitem[position]);
			// Each tab gets a new WebView with JavaScript on and both clients attached; removePage
			// runs before addView so the new page is added to an emptied layout.
			iDetailWebView = new WebView(BookStore.this);
			iDetailWebView.requestFocusFromTouch();
			iDetailWebView.requestFocus();
			iDetailWebView.getSettings().setJavaScriptEnabled(true);
			iDetailWebView.clearHistory();
			MyWebViewClient webViewClient=new MyWebViewClient();		
			MyWebChromeClient webChromeClient=new MyWebChromeClient();
			iDetailWebView.setWebChromeClient(webChromeClient);
			iDetailWebView.setWebViewClient(webViewClient);
			LinearLayout.LayoutParams layoutParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			removePage();
			iLinearLayout.addView(iDetailWebView,layoutParam);
			myShelfBtn2.setVisibility(View.INVISIBLE);
			// Positions 0 to 3 match Menuitem and set iTag to the same value; Menuitem[position]
			// above throws for any other position before this switch is reached.
			switch(position){
			case 0:
				iTag=0;
				PublicMethod.myOutput("---case 0");
				iDetailWebView.loadUrl("http://books.example/book/booklist.aspx");
				break;
			case 1:
				iTag=1;
				iDetailWebView.loadUrl("http://books.example/book/booktype.aspx?album=t");
				break;
			case 2:
				iTag=2;
				PublicMethod.myOutput("---case 1");
				iDetailWebView.loadUrl("http://books.example/book/booktype.aspx"); 
				break;
			case 3:
				iTag=3;
				PublicMethod.myOutput("---case 2");
				iDetailWebView.loadUrl("http://books.example/book/search.aspx");
				break;
			}

		}
	}
	// The page that a new one replaces is destroyed once it is off the screen.
	private void removePage() {
		// The child is taken before removeAllViews so it can still be destroyed afterwards; with
		// no child, old is null and nothing is destroyed.
		View old = iLinearLayout.getChildAt(0);
		iLinearLayout.removeAllViews();
		if (old != null) {
			((WebView) old).destroy();
		}
	}
	public void onStop(){
		super.onStop();	
		PublicMethod.myOutput("***----PublicMethod.getAvailMemory-BookStorestop--"+PublicMethod.getAvailMemory(this));
	}
	public void onDestroy(){
		PublicMethod.myOutput("---destory---");
		super.onDestroy();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		PublicMethod.myOutput("-**----event"+iDetailWebView.canGoBack());
		// Back goes to the previous page of the current WebView while it has history; otherwise
		// the key takes the default handling of the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (iDetailWebView != null) && iDetailWebView.canGoBack()) {

			PublicMethod.myOutput("***-----goback"+event);
			iDetailWebView.goBack();
			return true;
		} else {
			PublicMethod.myOutput("----else***"+event);
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	public String getParameter(String paraStr, String url) {
		// Everything after the first question mark, with an & put in front so the first parameter
		// is found by the same search as the rest.
		String[] body=url.split("\\?");
		String query="&"+body[1];
		String tmp = "";
		String paraName = paraStr + "=";
		// Worked example for url a?bookid=5&title=Abc: query is &bookid=5&title=Abc; for bookid
		// the text after its & is bookid=5&title=Abc, cut at the next & to bookid=5, then 5 after
		// removing bookid=; for title no & follows, so title=Abc gives Abc.
		if (query.indexOf("&" + paraName) != -1) {
			// The name is looked for after "&", so a longer name ending in it is passed over.
			if (query.substring(query.indexOf("&" + paraName) + 1, query.length())
					.indexOf("&") != -1) {
				String TmpStr = query.substring(query.indexOf("&" + paraName) + 1, query
						.length());
				tmp = TmpStr.substring(TmpStr.indexOf(paraName), TmpStr
						.indexOf("&")
						- TmpStr.indexOf(paraName));
			} else
				tmp = query.substring(query.indexOf("&" + paraName) + 1, query.length());
		} else {
			// A name not in the query gives none, which callers tell apart from an empty value
			// such as title= that yields the empty string.
			tmp = "none";
		}
		tmp = tmp.replace(paraName, "");
		return tmp;
	}
}
