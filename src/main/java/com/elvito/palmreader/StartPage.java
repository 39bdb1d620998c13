/*
 * Splash screen that loads a book's chapter catalog and then passes it to the reading page.
 * onCreate first calls getZipInfo, which looks up the book's archive path in EBookAllDB, extracts
 * bookchapter.txt from that archive and fills the parallel title and textArray arrays from its
 * JSON. onCreate copies those arrays into mChaTitle and mChaPath and records a per-book
 * "first_coming" marker in the "bookmark" preferences. After 2.7 seconds a worker thread starts
 * BookContentPage with the lists and a "come" flag. If no catalog was loaded, it shows a toast and
 * closes.
 */
package com.elvito.palmreader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartPage extends Activity{ 
	/**
	 * Fade level, starting at 255 and lowered by 5 on each updateApp call.
	 */
	int alpha = 255;
	/**
	 * updateApp sets this to 2 once the fade reaches its floor, and returns true only when it is
	 * 3.
	 */
	int iShowStatus = 0;
	ImageView imageview;
	public Handler mHandler;
	private JSONObject mJson;
	/**
	 * mChaTitle and mChaPath are parallel lists: entry i of each describes the same chapter,
	 * copied from title and textArray.
	 */
	public ArrayList<String> mChaTitle;
	public ArrayList<String> mChaPath;
	public EBookAllDB bookAlldb;
	public ShellRWSharesPreferences mPrefer;
	public String mFirst = null;
	/**
	 * Parallel arrays sized by the catalog's "catalognum". They stay null if getZipInfo finds no
	 * archive or fails before sizing them, and onCreate treats that as no book.
	 */
	public String[]title = null;
	public String[]textArray = null;
	private String bookName="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.main);
		// The database object must exist before getZipInfo runs, because that method opens and
		// closes it to read the archive path.
		bookAlldb = new EBookAllDB(StartPage.this);
		getZipInfo();
		mChaTitle = new ArrayList<String>();
		mChaPath = new ArrayList<String>();
		mPrefer = new ShellRWSharesPreferences(StartPage.this, "bookmark");
		
		// The key is prefixed with the book name, so each book keeps its own marker. A missing
		// value means nothing was stored yet, so "first" is written and used.
		mFirst = mPrefer.getStringInfo(PublicMethod.bookName+"first_coming");
		if (mFirst == null) {
			mFirst = "first";
			mPrefer.setStringInfo(PublicMethod.bookName+"first_coming", mFirst);
		}
		PublicMethod.myOutput("---mFirst----"+mFirst);
		
		if (title != null) {
			
			for (int i = 0; i < title.length; i++) {
				mChaTitle.add(title[i]);
				mChaPath.add(textArray[i]);
			}
			imageview = (ImageView) findViewById(R.id.start_image_id);
			// Only "first" and "again" start the delayed hand-off. "first" sends the lists under
			// sp_first_* keys with the come flag "spTobc_first"; "again" uses sp_* keys with
			// "spTobc". Any other value leaves the splash open.
			if (mFirst.equals("first")) {	
		        new Thread( new Runnable() { 
		            public void run() { 
		            	try {        	
		            		// Sleeping on a worker thread keeps the splash visible for 2.7 s
		            		// without blocking the UI thread. The come flag is written before the
		            		// next activity is started.
		            		Thread.sleep(2700);
			        		mPrefer.setStringInfo(PublicMethod.bookName+"come", "spTobc_first");		        		
				        	Intent in = new Intent();	        	
				        	Bundle aBundle = new Bundle();
				        	PublicMethod.myOutput("-----mChaPath11"+mChaPath);
				        	aBundle.putStringArrayList("sp_first_title_list", mChaTitle);
				    		aBundle.putStringArrayList("sp_first_path_list", mChaPath);
				    		in.putExtras(aBundle);
				    		in.setClass(StartPage.this, BookContentPage.class);	        	
							startActivity(in);
							finish();
		            	} catch( Exception e ) 
		            	{ 
		            		e.printStackTrace();
		            	}
		            } 
		        }).start(); 
			}else if (mFirst.equals("again")) {
		        new Thread( new Runnable() { 
		            public void run() { 
		            	try { 
		            		Thread.sleep(2700);
			        		mPrefer.setStringInfo(PublicMethod.bookName+"come", "spTobc");
				        	Intent intent = new Intent();
				        	Bundle iBundle = new Bundle();
				        	PublicMethod.myOutput("-----mChaPath"+mChaPath);
				        	iBundle.putStringArrayList("sp_title_list", mChaTitle);
							iBundle.putStringArrayList("sp_path_list", mChaPath);
				    		intent.putExtras(iBundle);
				        	intent.setClass(StartPage.this, BookContentPage.class);	        	
				        	startActivity(intent);
				        	finish();
		            	} catch( Exception e ) 
		            	{ 
		            		e.printStackTrace();
		            	}
		            } 
		        }).start(); 
			}
	
			// Receives updateApp's messages: what 0 redraws the splash image, and what 2 opens
			// ChapterPage and closes this screen.
			mHandler = new Handler() {   
	        	public void handleMessage(Message msg) {     
	        		super.handleMessage(msg);     
	        		switch (msg.what) {		
	        			case 0:  	
	        				imageview.invalidate();
	        				break;
	        			case 2:
		        			Intent in = new Intent(StartPage.this, ChapterPage.class);
		        			startActivity(in);					
		        			finish();
	        				break;
	        			default:
	        				break;
	        		}     
	        	}     
	        };
		}else{
			Toast.makeText(this, R.string.no_file, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
    /**
     * Returning true consumes every key, including Back, so the splash cannot be left before the
     * hand-off.
     */
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        return true;
    }
    
    /**
     * Each call lowers alpha by 5 and posts a message to mHandler. Starting from 255, the 41st
     * call reaches 50, which switches the message to what 1 and sets iShowStatus to 2. mHandler is
     * only assigned when a catalog was loaded.
     */
    public boolean updateApp() {
    	Message msg = Message.obtain();	
    	msg.what = 0;			
    	alpha -= 5;
    	if (alpha <= 50)
    	{
    		iShowStatus  = 2;
    		msg.what = 1;
    	}
    	if (iShowStatus == 3)
    		return true;
    	mHandler.sendMessage(msg);
    	return false;
    }
    
	public void getZipInfo() {
		PublicMethod.myOutput("------");
		try {
			bookAlldb.open();
	 		Cursor c = bookAlldb.getBook(PublicMethod.bookName);		
	        String path;
	        // The cursor and the database are closed in the finally block even if reading column
	        // 2, the archive path, throws.
	        try {
	        	path = c.getString(2);
	        } finally {
	        	c.close();
	        	bookAlldb.close();
	        }
	        File f = new File(path);
			if(f.exists()){ 
				
				// Extracts the entry bookName/bookchapter.txt from the archive into
				// PublicMethod.path/temp, then reads that copy back.
				InputStream iis = new FileInputStream(f);
				ZipUtil.UnZipFolderFile(iis, PublicMethod.bookName+"/bookchapter.txt",
						PublicMethod.path+"/temp", "bookchapter.txt");
				

				InputStream is = ZipUtil.ReadFile(PublicMethod.path+"/temp/bookchapter.txt");
				// available() sizes the buffer to the whole file and readFully fills it; the bytes
				// are decoded as GB2312 before JSON parsing.
				byte[] buffer = new byte[is.available()];  
				new DataInputStream(is).readFully(buffer);
				is.close();
				String s = new String(buffer, "GB2312");  
				mJson = new JSONObject(s);	
				// catalognum is stored as a string and sets the array length. If "book" holds
				// fewer entries, getJSONObject throws and the catch leaves the arrays partly
				// filled.
				int Num = Integer.parseInt(mJson.getString("catalognum"));
				PublicMethod.myOutput("------num"+Num);
				JSONArray book = mJson.getJSONArray("book");
				title = new String[Num];
				textArray = new String[Num];
				for (int i = 0; i < Num; i++) {
					PublicMethod.myOutput("----***" + book);
					JSONObject bookDetail = book.getJSONObject(i);
					PublicMethod.myOutput("----***" + bookDetail);
					title[i] = bookDetail.getString("Title");
					textArray[i] = bookDetail.getString("path");
					PublicMethod.myOutput("---textArray---"+textArray[i]);
				}
			} else {
				// With no archive on disk, title stays null, so onCreate then shows the same toast
				// and finishes.
				Toast.makeText(this, R.string.no_file, Toast.LENGTH_LONG).show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
