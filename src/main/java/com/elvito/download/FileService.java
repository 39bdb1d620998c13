package com.elvito.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, for each download URL, the bytes already on disk and the whole file's size.
 */
public class FileService {

	private SharedPreferences prefs;

	public FileService(Context context) {
		prefs = context.getSharedPreferences("download", Context.MODE_PRIVATE);
	}

	public int getDownLength(String url) {
		return prefs.getInt(url + "|length", 0);
	}

	public int getFileSize(String url) {
		return prefs.getInt(url + "|size", 0);
	}

	public void save(String url, int downLength, int fileSize) {
		prefs.edit().putInt(url + "|length", downLength).putInt(url + "|size", fileSize).apply();
	}

	public void delete(String url) {
		prefs.edit().remove(url + "|length").remove(url + "|size").apply();
	}
}
