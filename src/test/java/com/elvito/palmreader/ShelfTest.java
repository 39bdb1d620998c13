/*
 * Tests the book shelf activity: listing books from the book database with cover, name and
 * download progress, the long-press menu (read, delete one, delete all), opening books and
 * reporting their file errors, the style switch, the recommend and help items, and back-to-quit.
 * Books are set up through TestBooks.shelve, direct EBookAllDB and EBookDB inserts,
 * shelf.insertBook and ACTION_LOAD broadcasts. The grid is filled after the activity is set up, so
 * open waits until an adapter exists and a toast has been shown.
 */
package com.elvito.palmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.elvito.adapter.BookAdapter;
import com.elvito.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	private BookShelf shelf;
	private GridView grid;

	@Before
	public void setUp() {
		TestBooks.reset();
	}

	private void open() throws InterruptedException {
		shelf = Robolectric.buildActivity(BookShelf.class).setup().get();
		grid = (GridView) shelf.findViewById(R.id.grid_shelves);
		// The wait result is not asserted; open returns anyway once waitFor gives up.
		TestBooks.waitFor(() -> grid.getAdapter() != null && ShadowToast.shownToastCount() > 0);
	}

	private View item(int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static AlertDialog choose(int which) {
		// Clicks an item of the newest dialog, then returns whatever dialog is newest afterwards,
		// such as a confirmation the item opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		// Idling the looper lets work posted by the positive button finish before results are
		// checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void shelfOpensEmptyThenListsEachBookWithCoverNameAndProgress() throws Exception {
		open();
		assertEquals("我的书架", text(shelf.getWindow().getDecorView(), R.id.title_text));
		assertEquals(R.drawable.bg_title, background(shelf.findViewById(R.id.linear)));
		assertEquals(0, grid.getAdapter().getCount());

		TestBooks.write(new File(PublicMethod.path + "sanguo.pd"), TestBooks.pd("sanguo", "三国演义", "一"));
		shelf.insertBook(PublicMethod.path + "sanguo.pd", "sanguo", "http://books.example/sanguo.pd", "三国演义", "true");
		EBookAllDB db = new EBookAllDB(shelf);
		db.open();
		db.insertBookInfo("hongloumeng", "", "", "", "http://books.example/hong.pd", "红楼梦", "false");
		db.close();
		// filesize 200 with currentsize 90 makes the shelf show 90/200 = 45% for that book; after
		// onResume the wait polls for both rows and that label.
		shelf.sendBroadcast(new Intent(PublicMethod.ACTION_LOAD).putExtra("path", "http://books.example/hong.pd")
				.putExtra("name", "hongloumeng").putExtra("chinesename", "红楼梦")
				.putExtra("filesize", 200).putExtra("currentsize", 90));
		shelf.onResume();
		TestBooks.waitFor(() -> grid.getAdapter().getCount() == 2 && "45%".equals(text(item(0), R.id.shelf_item_textview2)));

		// The unfinished download is listed at position 0, before the finished book.
		assertEquals("红楼梦", text(item(0), R.id.shelf_item_textview));
		assertEquals("45%", text(item(0), R.id.shelf_item_textview2));
		assertEquals("三国演义", text(item(1), R.id.shelf_item_textview));
		TextView cover = (TextView) item(1).findViewById(R.id.shelf_item_textview);
		assertTrue(cover.getCompoundDrawables()[1] instanceof BitmapDrawable);
		// Only one cover bitmap is held even though two rows are shown.
		assertEquals(1, ((BookAdapter) grid.getAdapter()).bmp.size());
	}

	@Test
	public void aFinishedDownloadLeavesOneReceiverForTheNextBroadcast() throws Exception {
		open();
		TestBooks.write(new File(PublicMethod.path + "sanguo.pd"), TestBooks.pd("sanguo", "三国演义", "一"));
		Intent done = new Intent(PublicMethod.ACTION_LOAD).putExtra("path", "http://books.example/sanguo.pd")
				.putExtra("name", "sanguo").putExtra("chinesename", "三国演义").putExtra("filesize", 9).putExtra("currentsize", 9);
		int toasts = ShadowToast.shownToastCount();
		shelf.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		// The same broadcast sent twice must give exactly two toasts and still one grid row, so
		// each broadcast is handled once and a repeat adds no duplicate.
		shelf.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void aBookEntryIsUnpackedIntoItsFolderThoughTheArchiveListsNoFolders() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "unpacked");
		// Only the named entry is unpacked; its sanguo folder is created although the archive
		// lists no folder entries, and the text is read back as GB2312.
		ZipUtil.UnZipFolder(new ByteArrayInputStream(TestBooks.pd("sanguo", "三国演义", "滚滚长江")), "sanguo/0.txt", out.getPath());
		assertEquals("滚滚长江", new String(Files.readAllBytes(new File(out, "sanguo/0.txt").toPath()), "GB2312"));
	}

	@Test
	public void tapOpensTheBookAtItsFirstChapter() throws Exception {
		TestBooks.shelve("sanguo", "三国演义", "滚滚长江东逝水", "第二回");
		open();
		grid.performItemClick(null, 0, 0);
		BookContentPage page = TestBooks.follow(shelf, BookContentPage.class);
		assertEquals(TestBooks.title(0), text(page.getWindow().getDecorView(), R.id.chapter_tv));
		assertEquals("滚滚长江东逝水", page.textViewChapter.getText().toString());
	}

	@Test
	public void longPressReadOpensTheBook() throws Exception {
		TestBooks.shelve("sanguo", "三国演义", "滚滚长江东逝水");
		open();
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		choose(0);
		TestBooks.follow(shelf, BookContentPage.class);
	}

	@Test
	public void aBookWhoseFileIsGoneOrBrokenShowsItsError() throws Exception {
		File gone = TestBooks.shelve("gone", "不见了", "一");
		File broken = TestBooks.shelve("broken", "坏的", "一");
		// broken gets bytes that are not a zip and gone loses its file, so the two rows give
		// different error tips and no activity starts.
		TestBooks.write(broken, "not a zip".getBytes());
		assertTrue(gone.delete());
		open();
		grid.performItemClick(null, 1, 0);
		assertTrue(TestBooks.waitFor(() -> shelf.getString(R.string.no_file).equals(ShadowToast.getTextOfLatestToast())));
		grid.performItemClick(null, 0, 0);
		assertTrue(TestBooks.waitFor(() -> shelf.getString(R.string.file_error_tip).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(null, shadowOf(shelf).getNextStartedActivity());
	}

	@Test
	public void deleteOneBookRemovesItsRowCoverFileAndMarksThenDeleteAllEmptiesTheShelf() throws Exception {
		TestBooks.write(new File(PublicMethod.path + "sanguo.pd"), TestBooks.pd("sanguo", "三国演义", "一"));
		TestBooks.shelve("shuihu", "水浒传", "一");
		open();
		shelf.insertBook(PublicMethod.path + "sanguo.pd", "sanguo", "http://books.example/sanguo.pd", "三国演义", "true");
		EBookDB marks = new EBookDB(shelf);
		marks.open();
		// Only the book ids of these marks are checked, so deleting one book can be shown to leave
		// the other book's mark.
		marks.insertMarkInfo("sanguo", "第1章", "sanguo/0.txt", "2026-1-1  10:00:00", 100, 0.5, 0, 18);
		marks.insertMarkInfo("shuihu", "第1章", "shuihu/0.txt", "2026-1-1  10:00:01", 100, 0.5, 0, 18);
		marks.close();
		shelf.onResume();
		TestBooks.waitFor(() -> grid.getAdapter().getCount() == 2);
		EBookAllDB db = new EBookAllDB(shelf);
		db.open();
		Cursor c = db.getBook("sanguo");
		// Column 4 of the book row is the cover path, which deleting the book must remove along
		// with the row, the book file and its marks.
		File cover = new File(c.getString(4));
		c.close();
		db.close();
		assertTrue(cover.exists());

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		// Long-press item 1 deletes the pressed book after confirmation; item 2 deletes every book
		// and their files and marks.
		ok(choose(1));
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(cover.exists());
		assertFalse(new File(PublicMethod.path + "sanguo.pd").exists());
		db.open();
		assertEquals(0, db.getBook("sanguo").getCount());
		assertEquals(1, db.getAllBook().getCount());
		db.close();
		marks.open();
		assertEquals(0, marks.getMarkbyBookId("sanguo").getCount());
		assertEquals(1, marks.getMarkbyBookId("shuihu").getCount());
		marks.close();

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		ok(choose(2));
		assertEquals(0, grid.getAdapter().getCount());
		assertFalse(new File(PublicMethod.path + "shuihu.pd").exists());
		db.open();
		assertEquals(0, db.getAllBook().getCount());
		db.close();
		marks.open();
		assertEquals(0, marks.getMarkbyBookId("shuihu").getCount());
		marks.close();
	}

	@Test
	public void changeStyleSwitchesWoodAndMetalAndKeepsTheChoice() throws Exception {
		open();
		// The style menu toggles between wood and metal; the choice is stored in mPrefer, so a new
		// shelf opens in metal and toggling there stores Constants.WOOD.
		shadowOf(shelf).clickMenuItem(R.id.change_style);
		assertEquals(R.drawable.bg_title2, background(shelf.findViewById(R.id.linear)));
		assertEquals(R.drawable.background_btn_shelf2, background(shelf.findViewById(R.id.book_store_button)));
		assertEquals(R.drawable.background_wapsoffer2, background(shelf.findViewById(R.id.waps_offer_button)));

		BookShelf again = Robolectric.buildActivity(BookShelf.class).setup().get();
		assertEquals(R.drawable.bg_title2, background(again.findViewById(R.id.linear)));
		shadowOf(again).clickMenuItem(R.id.change_style);
		assertEquals(R.drawable.bg_title, background(again.findViewById(R.id.linear)));
		assertEquals(Constants.WOOD, again.mPrefer.getStringInfo(Constants.SHELFSTYLE));
	}

	@Test
	public void recommendSendsAnSmsAndHelpShowsTheHelpPage() throws Exception {
		open();
		shadowOf(shelf).clickMenuItem(R.id.recommend);
		Intent sms = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS body must carry the app download link; help opens a dialog whose WebView loads
		// the help page.
		assertTrue(sms.getStringExtra("sms_body").contains("http://books.example/ad/apk/reader.apk"));

		shadowOf(shelf).clickMenuItem(R.id.help);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("帮助", shadowOf(help).getTitle().toString());
		WebView page = (WebView) shadowOf(help).getView();
		assertEquals("http://books.example/book/help.aspx", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void backAsksThenPausesUnfinishedDownloadsAndQuits() throws Exception {
		TestBooks.shelve("sanguo", "三国演义", "一");
		EBookAllDB db = new EBookAllDB(RuntimeEnvironment.getApplication());
		db.open();
		db.insertBookInfo("hong", "", "", "", "http://books.example/hong.pd", "红楼梦", "false");
		db.close();
		open();
		// A cancel flag of "false" marks the book as downloading; confirming the quit dialog sets
		// it to "true" and finishes the shelf, while back alone only asks.
		PublicMethod.cancelDownload.put("http://books.example/hong.pd", "false");
		shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shelf.getString(R.string.quit_tip), shadowOf(quit).getMessage().toString());
		assertFalse(shelf.isFinishing());
		ok(quit);
		assertEquals("true", PublicMethod.cancelDownload.get("http://books.example/hong.pd"));
		assertTrue(shelf.isFinishing());
	}
}
