package com.elvito.palmreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;

import com.elvito.util.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test data shared by every test: .pd books built in code, and the app's static state reset. */
public final class TestBooks {

	private TestBooks() {
	}

	/** A phone with a mounted SD card and nothing left over from another test. */
	public static void reset() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PublicMethod.deleteDirectory(PublicMethod.path);
		new File(PublicMethod.path).mkdirs();
		PublicMethod.bookName = "";
		PublicMethod.chinesebookName = "";
		PublicMethod.cancelDownload.clear();
		PublicMethod.nameArrayList.clear();
		Constants.AdState = "12";
		Constants.AdConnect = false;
		Constants.iLinearLayout = null;
		Constants.adguohe = null;
		Constants.WapsAdView = null;
	}

	/** Chapter i's title. */
	public static String title(int i) {
		return "第" + (i + 1) + "章";
	}

	/**
	 * A .pd: a zip with name/bookchapter.txt (GB2312 JSON), name/cover.jpg and the chapter
	 * entries name/i.txt holding the given texts.
	 */
	public static byte[] pd(String name, String chineseName, String... chapters) throws Exception {
		JSONArray book = new JSONArray();
		for (int i = 0; i < chapters.length; i++) {
			book.put(new JSONObject().put("Title", title(i)).put("path", name + "/" + i + ".txt"));
		}
		JSONObject catalog = new JSONObject().put("name", chineseName)
				.put("catalognum", String.valueOf(chapters.length)).put("book", book);
		ByteArrayOutputStream cover = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(6, 8, BufferedImage.TYPE_INT_RGB), "jpg", cover);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		entry(zip, name + "/bookchapter.txt", catalog.toString().getBytes("GB2312"));
		entry(zip, name + "/cover.jpg", cover.toByteArray());
		for (int i = 0; i < chapters.length; i++) {
			entry(zip, name + "/" + i + ".txt", chapters[i].getBytes("GB2312"));
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	public static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** Puts a downloaded book on the shelf: its .pd in PublicMethod.path and its shelf row. */
	public static File shelve(String name, String chineseName, String... chapters) throws Exception {
		File file = write(new File(PublicMethod.path + name + ".pd"), pd(name, chineseName, chapters));
		EBookAllDB db = new EBookAllDB(RuntimeEnvironment.getApplication());
		db.open();
		db.insertBookInfo(name, file.getPath(), "", "", "http://books.example/book/downloadpd/"
				+ name + ".pd", chineseName, "true");
		db.close();
		return file;
	}

	/** Runs the main looper and its clock, as a phone would, until the condition holds or 15 s have passed. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				return condition.getAsBoolean();
			}
			Thread.sleep(50);
		}
	}

	/** Starts, as the system would, the activity that from started last; it must be of type. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the shelf and taps its first book, as a reader would: the reading page that opens. */
	public static BookContentPage read() throws InterruptedException {
		BookShelf shelf = Robolectric.buildActivity(BookShelf.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelves);
		waitFor(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 0, 0);
		return follow(shelf, BookContentPage.class);
	}

	/** Opens the reading page's menu and taps its item. */
	public static void menu(BookContentPage page, int item) {
		page.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		GridView grid = (GridView) page.popupwindow.getContentView().findViewById(R.id.menu_grid_id);
		grid.getAdapter().getView(item, null, grid).findViewById(R.id.menu_item_linearlayout_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
