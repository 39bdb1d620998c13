/*
 * Wraps one SQLite table of bookmarks at a fixed path; open creates it if needed, close releases
 * it, and both must bracket any other call. Nothing keeps marks unique, so a book can hold many.
 * They are read back per book in _id order, which is insertion order, or singly by _id. They can
 * be removed by time string, by book or all at once.
 */
package com.elvito.palmreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The bookmarks, in the database file PublicMethod.DBBookMarkPath. Columns: 0 _id, 1 book name,
 * 2 chapter title, 3 chapter path, 4 time, 5 scroll range, 6 percentage, 7 chapter number,
 * 8 word size.
 */
public class EBookDB {

	private static final String TABLE = "mark";
	private static final String[] COLUMNS = { "_id", "bookname", "title", "path",
			"time", "totalsize", "perc", "chapternum", "wordsize" };

	private SQLiteDatabase db;

	/**
	 * The context is not used; the database opens only in open().
	 */
	public EBookDB(Context context) {
	}

	public void open() {
		File file = new File(PublicMethod.DBBookMarkPath);
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookname TEXT, title TEXT,"
				+ " path TEXT, time TEXT, totalsize INTEGER, perc REAL,"
				+ " chapternum INTEGER, wordsize INTEGER)");
	}

	public void close() {
		db.close();
	}

	public long insertMarkInfo(String bookName, String title, String path,
			String time, int totalSize, double perc, int chapterNum, int wordSize) {
		ContentValues v = new ContentValues();
		v.put("bookname", bookName);
		v.put("title", title);
		v.put("path", path);
		// Stored as text. deleteMarkByTime matches this exact string, so marks with the same time
		// are deleted together.
		v.put("time", time);
		v.put("totalsize", totalSize);
		v.put("perc", perc);
		v.put("chapternum", chapterNum);
		v.put("wordsize", wordSize);
		return db.insert(TABLE, null, v);
	}

	public Cursor getMarkbyBookId(String bookName) {
		// Unlike getMark, this cursor is left before its first row, so callers must move it before
		// reading.
		return db.query(TABLE, COLUMNS, "bookname = ?", new String[] { bookName },
				null, null, "_id");
	}

	public Cursor getMark(int key) {
		Cursor c = db.query(TABLE, COLUMNS, "_id = ?",
				new String[] { String.valueOf(key) }, null, null, null);
		// A missing id leaves the cursor empty and not on a row.
		c.moveToFirst();
		return c;
	}

	public void deleteMarkByTime(String time) {
		db.delete(TABLE, "time = ?", new String[] { time });
	}

	public void deleteMarkById(String bookName) {
		db.delete(TABLE, "bookname = ?", new String[] { bookName });
	}

	public void deleteMarkAll() {
		db.delete(TABLE, null, null);
	}
}
