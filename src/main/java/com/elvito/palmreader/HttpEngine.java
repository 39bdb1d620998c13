/*
 * Fetches a URL with an HTTP GET on a new background thread and hands the outcome to an
 * HttpEngineListener. The URL comes from the second constructor or setCurrentUrl and must be set
 * before Connect. After notification(true), getResponseByString returns the body decoded as UTF-8.
 * When Wi-Fi is off, the preferred APN's proxy, if it has one, is used on port 80. The listener is
 * called on the worker thread, so it must switch to the UI thread itself before touching views.
 */
package com.elvito.palmreader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpEngine {
	
	private HttpEngineListener iListener;
	/**
	 * Stays null until a request succeeds. A failed request leaves the previous body in place.
	 */
	private String iResponseString = null;
	private String connurl;
	private Context mcontext;
	public HttpEngine(HttpEngineListener aListener,Context aContext) {
		iListener = aListener;
		mcontext =  aContext;
	}
	
	public HttpEngine(HttpEngineListener aListener,String aCurrentUrl,Context aContext) {
		iListener = aListener;
		mcontext = aContext;
		
		setCurrentUrl(aCurrentUrl);
	}
	
	/**
	 * Returns at once. Each call starts its own thread and HttpClient, so overlapping calls can
	 * finish in any order and each writes iResponseString.
	 */
	public void Connect() {
	Thread nThread = new Thread() {
			
				
			public void run() {
				WifiManager mWifiManager = (WifiManager)mcontext.getSystemService(Context.WIFI_SERVICE);
				HttpClient httpClient = new DefaultHttpClient();//创建HTTPCLIENT对象
				if (!mWifiManager.isWifiEnabled())//判断mWifiManager是否打开
				{
					Uri nUri = Uri.parse("content://telephony/carriers/preferapn");
					Cursor mCursor = null;
					try {
						mCursor = mcontext.getContentResolver().query(nUri, null, null, null, null);
					} catch (SecurityException e) {
						// Newer systems keep the APN table from apps; the request then goes without a proxy.
					}
					// Only the first row of the preferred-APN query is used. A null or blank proxy
					// column leaves the client on a direct route.
					if (mCursor != null && mCursor.getCount() > 0) 
					{
						mCursor.moveToNext();
						String proxyStr = mCursor.getString(mCursor.getColumnIndex("proxy"));
						if (proxyStr != null && proxyStr.trim().length() > 0) 
						{
							HttpHost MainHost = new HttpHost(proxyStr, 80);
							httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,MainHost);
						}
					}
					if (mCursor != null) {
						mCursor.close();
					}
				}	
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);//连接最多 20s
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);//读取最多 20s
				
		            HttpGet httpGet = new HttpGet(connurl);//创建HTTP对象
		            try
		            {					
			            // Any exception, including a timeout after the 20 s limits above or a read
			            // error, ends in notification(false).
			            HttpResponse httpResponse = httpClient.execute(httpGet);
			            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)//表示成功
			            {
			            	InputStream is = httpResponse.getEntity().getContent();//获得内容
			    			BufferedInputStream bis = new BufferedInputStream(is);
			    			int i;
			    			ByteArrayOutputStream body = new ByteArrayOutputStream();
			    			while (true)
			    			{
			    				// Bytes are read one at a time and decoded as UTF-8 at the end.
			    				i = bis.read();//从指定的 http 请求返回的连接的数据
			    				if (i == -1)
			    				{
			    					break;
			    				}
			    				body.write(i);
			    			}
			    			// The body is stored before the listener is told, so
			    			// getResponseByString already returns it inside notification(true).
			    			iResponseString = body.toString("UTF-8");
			    			bis.close();
			    			is.close();
			    			iListener.notification(true);
			            	
			            	return;
			            }
			            else
			            {
			            	iListener.notification(false);
			            }
		            }
		      		catch (Exception e) 
		      		{
		      			iListener.notification(false);
				    }
			            finally 
			            {
				            // This also runs after the return on success, so the connection
				            // manager is shut down on every path.
				            httpClient.getConnectionManager().shutdown();	            	
			            }
				
		         	}
				};
								
				nThread.start();
	}
	public String getResponseByString() {
		return iResponseString;
	}
	public void setCurrentUrl(String aCurrentUrl) {
		connurl = aCurrentUrl;
	}
}
