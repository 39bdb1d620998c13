/*
 * Wraps one SQLite table of books in a file at a fixed path. open creates the folder, database and
 * table as needed, close releases them, and every other method needs open first. Each insert and
 * update stamps time with the current milliseconds, and all queries sort newest first, so the book
 * written last is the first row. Update and delete match rows by name, which serves as the key.
 */
package com.elvito.palmreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The shelf: one row a book in the database file PublicMethod.DBBookPath. Columns, in the order
 * the callers read them: 0 _id, 1 name, 2 .pd path, 3 picture name, 4 cover path, 5 resource
 * (download URL), 6 Chinese name, 7 download finished ("true"/"false"), 8 time of the last
 * insert or update. Every cursor returned already stands on its first row.
 */
public class EBookAllDB {

	private static final String TABLE = "book";
	private static final String[] COLUMNS = { "_id", "name", "path", "picname",
			"coverpath", "resource", "chinesename", "finish", "time" };

	private SQLiteDatabase db;

	/**
	 * The context is not used; no database is opened until open().
	 */
	public EBookAllDB(Context context) {
	}

	public void open() {
		File file = new File(PublicMethod.DBBookPath);
		// Creating the folder first lets openOrCreateDatabase make the file where no folder exists
		// yet.
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT,"
				+ " picname TEXT, coverpath TEXT, resource TEXT, chinesename TEXT,"
				+ " finish TEXT, time INTEGER)");
	}

	public void close() {
		db.close();
	}

	private ContentValues values(String name, String path, String picName,
			String coverPath, String resource, String chineseName, String finish) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("path", path);
		v.put("picname", picName);
		v.put("coverpath", coverPath);
		v.put("resource", resource);
		v.put("chinesename", chineseName);
		v.put("finish", finish);
		// Set on every insert and update, and this value drives the query order.
		v.put("time", System.currentTimeMillis());
		return v;
	}

	public long insertBookInfo(String name, String path, String picName,
			String coverPath, String resource, String chineseName, String finish) {
		return db.insert(TABLE, null, values(name, path, picName, coverPath,
				resource, chineseName, finish));
	}

	public int updateBookInfo(String name, String path, String picName,
			String coverPath, String resource, String chineseName, String finish) {
		// Updates every row with that name and returns the count. 0 means no row matched, and
		// nothing is inserted.
		return db.update(TABLE, values(name, path, picName, coverPath, resource,
				chineseName, finish), "name = ?", new String[] { name });
	}

	private Cursor query(String selection, String[] args) {
		Cursor c = db.query(TABLE, COLUMNS, selection, args, null, null,
				"time DESC, _id DESC");
		// The cursor stands on the first row so callers can read it at once. With no rows,
		// moveToFirst returns false and the cursor is empty, so check getCount before reading.
		c.moveToFirst();
		return c;
	}

	public Cursor getBook(String name) {
		return query("name = ?", new String[] { name });
	}

	public Cursor getAllBook() {
		return query(null, null);
	}

	public Cursor getBookByFinish(String finish) {
		return query("finish = ?", new String[] { finish });
	}

	/**
	 * Matches on the name column.
	 */
	public void deleteBookById(String name) {
		db.delete(TABLE, "name = ?", new String[] { name });
	}

	public void deleteBookAll() {
		// Removes every row but keeps the table.
		db.delete(TABLE, null, null);
	}
}
