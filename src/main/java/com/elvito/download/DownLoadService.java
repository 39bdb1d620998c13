/*
 * Runs each download on its own thread, one per onStartCommand and keyed by URL. The shared
 * PublicMethod.nameArrayList marks URLs in progress, and a "true" in PublicMethod.cancelDownload
 * stops the copy loop. download reads the saved offset from FileService, asks for the rest with a
 * Range header, appends to the .pd file and saves the offset at most once a second. Its result, a
 * final progress or exception intent, is broadcast after the URL is cleared, and the service then
 * stops for that start id.
 */
package com.elvito.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;

import com.elvito.palmreader.PublicMethod;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads the book at the URL in the extra "path" into PublicMethod.path + name + ".pd",
 * resuming from the bytes already on disk, and reports through the "down" and "exception"
 * broadcasts.
 */
public class DownLoadService extends Service {

	/**
	 * Milliseconds between progress saves and broadcasts.
	 */
	private static final long PROGRESS_INTERVAL = 1000;
	private FileService fileService;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		fileService = new FileService(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Bundle extras = intent.getExtras();
		final String url = extras.getString("path");
		// A second start for a URL already downloading is ignored.
		if (PublicMethod.nameArrayList.contains(url)) {
			return START_NOT_STICKY;
		}
		PublicMethod.nameArrayList.add(url);
		new Thread() {
			public void run() {
				Intent last = download(url, extras);
				PublicMethod.nameArrayList.remove(url);
				PublicMethod.cancelDownload.put(url, "true");
				sendBroadcast(last);
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private Intent download(String url, Bundle extras) {
		File file = new File(PublicMethod.path + extras.getString("name") + ".pd");
		// The saved offset counts only while the file exists; if the file was deleted, the
		// download starts again at 0.
		int start = file.exists() ? fileService.getDownLength(url) : 0;
		int size = fileService.getFileSize(url);
		// Already complete: the full size is reported without a request. A saved size of 0 means
		// nothing was recorded, so it never counts as complete.
		if (size > 0 && start == size) {
			return progress(extras, size, size);
		}
		HttpClient client = null;
		try {
			client = createClient();
			HttpGet get = new HttpGet(url);
			if (start > 0) {
				get.addHeader("Range", "bytes=" + start + "-");
			}
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			// 200 means the server ignored the Range and sends the whole file, so writing restarts
			// at offset 0. Any status other than 200 or 206 is reported as an exception.
			if (status == 200) {
				start = 0;
			} else if (status != 206) {
				return new Intent(PublicMethod.ACTION_EXCEPTION).putExtras(extras);
			}
			HttpEntity entity = response.getEntity();
			// On 206 the content length is only the remainder: with 1000 bytes saved and 4000
			// sent, size becomes 5000.
			size = start + (int) entity.getContentLength();
			file.getParentFile().mkdirs();
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			// Truncating to start drops any bytes past the saved offset, or all of them on a 200,
			// so the file holds exactly the saved prefix before new bytes are appended.
			out.setLength(start);
			out.seek(start);
			int done = start;
			try {
				InputStream in = entity.getContent();
				byte[] buffer = new byte[4096];
				long sent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// The chunk just read is written and counted before this check, so a cancel
					// still keeps it.
					if ("true".equals(PublicMethod.cancelDownload.get(url))) {
						break;
					}
					// The final chunk sends no broadcast here; the returned progress intent
					// reports the end instead.
					if (done < size && System.currentTimeMillis() - sent >= PROGRESS_INTERVAL) {
						fileService.save(url, done, size);
						sendBroadcast(progress(extras, size, done));
						sent = System.currentTimeMillis();
					}
				}
			} finally {
				out.close();
				// Runs even when a read fails, so the next start resumes from the bytes actually
				// written.
				fileService.save(url, done, size);
			}
			return progress(extras, size, done);
		} catch (Exception e) {
			return new Intent(PublicMethod.ACTION_EXCEPTION).putExtras(extras);
		} finally {
			if (client != null) {
				// Shutting down the connection manager releases the connection on every outcome.
				client.getConnectionManager().shutdown();
			}
		}
	}

	private Intent progress(Bundle extras, int size, int done) {
		return new Intent(PublicMethod.ACTION_LOAD).putExtras(extras)
				.putExtra("filesize", size).putExtra("currentsize", done);
	}

	private HttpClient createClient() {
		HttpClient client = new DefaultHttpClient();
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Off Wi-Fi, the preferred APN's proxy, if it has one, is used on port 80.
		if (!wifi.isWifiEnabled()) {
			Cursor c = getContentResolver().query(
					Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					String proxy = c.getString(c.getColumnIndex("proxy"));
					if (proxy != null && proxy.trim().length() > 0) {
						client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
								new HttpHost(proxy, 80));
					}
				}
				c.close();
			}
		}
		// Connect and read each give up after 20 seconds; the exception then becomes the exception
		// intent.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
		return client;
	}
}
