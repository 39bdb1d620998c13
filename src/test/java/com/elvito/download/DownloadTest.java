/*
 * Drives the book download flow end to end under Robolectric. A stub content server serves a
 * generated book from a temporary folder. The shelf and store activities are driven by clicks and
 * by calling the WebView client directly, and each recorded DownLoadService intent is run by hand,
 * so a test chooses whether the download runs while the store is open or after returning to the
 * shelf. Results are read back from the static state in PublicMethod (nameArrayList of links in
 * progress, cancelDownload flags per link, path) and from the book database. setUp writes the
 * served file before the server starts, and tearDown stops whichever server was started last.
 */
package com.elvito.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvito.palmreader.BookContentPage;
import com.elvito.palmreader.BookShelf;
import com.elvito.palmreader.BookStore;
import com.elvito.palmreader.EBookAllDB;
import com.elvito.palmreader.PublicMethod;
import com.elvito.palmreader.R;
import com.elvito.palmreader.TestBooks;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Display name sent in the link's name parameter and expected on the shelf and inside every
	 * toast checked here.
	 */
	private static final String NAME = "三国演义";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ContentServer server;
	private byte[] served;
	private ActivityController<BookShelf> shelf;

	@Before
	public void setUp() throws Exception {
		TestBooks.reset();
		StringBuilder text = new StringBuilder();
		// A fixed seed gives the same 60000 letters on each run, so the served bytes and the
		// partial-length checks in the stop test are reproducible.
		Random random = new Random(7);
		for (int i = 0; i < 60000; i++) {
			text.append((char) ('a' + random.nextInt(26)));
		}
		served = TestBooks.pd("sanguo", NAME, text.toString());
		// Placed under book/downloadpd so it matches link(); it must exist before the server
		// starts on the folder root.
		serve("sanguo.pd", served);
		server = ContentServer.start(folder.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void serve(String file, byte[] data) throws Exception {
		TestBooks.write(new File(folder.getRoot(), "book/downloadpd/" + file), data);
	}

	private static String link(String file) throws Exception {
		// The non-ASCII name is URL-encoded as UTF-8; the full link is also the key that
		// nameArrayList and cancelDownload use, which is why tests compare against link(...).
		return "http://books.example/book/downloadpd/" + file + "?name=" + URLEncoder.encode(NAME, "UTF-8");
	}

	/** Opens the store from the shelf, follows the link there and comes back to the shelf. */
	private void downloadFromStore(String link, boolean runWhileInStore) throws Exception {
		// The store-button click only records an intent; the store is then built from that
		// recorded intent, while the shelf is paused and stopped as if sent to the background.
		shelf = Robolectric.buildActivity(BookShelf.class).setup();
		shelf.get().findViewById(R.id.book_store_button).performClick();
		Intent open = shadowOf(shelf.get()).getNextStartedActivity();
		shelf.pause().stop();
		BookStore store = Robolectric.buildActivity(BookStore.class, open).setup().get();
		WebView page = (WebView) ((LinearLayout) store.findViewById(R.id.weblayout)).getChildAt(0);
		// Handing the link to shouldOverrideUrlLoading makes the store start the download service
		// intent, but Robolectric does not run the service.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		// With runWhileInStore the service runs before leaving the store, and an empty
		// nameArrayList marks that no download is still in progress.
		if (runWhileInStore) {
			runStartedService();
			assertTrue(TestBooks.waitFor(() -> PublicMethod.nameArrayList.isEmpty()));
		}
		// The store's button finishes it; the shelf is then restarted and resumed, and the looper
		// is idled so work posted on resume has run before the grid is read.
		store.findViewById(R.id.book_store_button).performClick();
		assertTrue(store.isFinishing());
		shelf.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runStartedService() {
		// Takes the oldest unconsumed started-service intent, checks that it targets
		// DownLoadService, and creates and starts that service with start id 1 so the download
		// actually runs.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1);
	}

	private GridView grid() {
		return (GridView) shelf.get().findViewById(R.id.grid_shelves);
	}

	private String shown(int id) {
		// Only position 0 is read, so these helpers expect the book under test to be the first
		// shelf item.
		View item = grid().getAdapter().getView(0, null, grid());
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private void chooseFromLongPress(String expected) {
		// The first dialog item toggles the download; its label is asserted before clicking so a
		// wrong stop/start state fails here.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(expected, shadowOf(menu).getItems()[0]);
		shadowOf(menu).clickOnItem(0);
	}

	private String finished(String name) {
		EBookAllDB db = new EBookAllDB(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.getBook(name);
		// Column 7 is the finished flag and column 4 a path checked with isFile, so "false|false"
		// means recorded, unfinished and without that file; no row gives null.
		String finish = c.getCount() == 0 ? null : c.getString(7) + "|" + new File(c.getString(4)).isFile();
		c.close();
		db.close();
		return finish;
	}

	private File pd() {
		return new File(PublicMethod.path + "sanguo.pd");
	}

	@Test
	public void storeLinkDownloadsTheBookOntoTheShelfAndATapOpensIt() throws Exception {
		downloadFromStore(link("sanguo.pd"), false);
		assertEquals(NAME, shown(R.id.shelf_item_textview));
		// The book shows on the shelf before its service has run, still unfinished.
		assertEquals("false|false", finished("sanguo"));

		runStartedService();
		assertTrue(TestBooks.waitFor(() -> ShadowToast.showedToast(NAME + "下载完成")));
		assertArrayEquals(served, Files.readAllBytes(pd().toPath()));
		assertEquals("true|true", finished("sanguo"));
		// A completed download leaves the in-progress list and keeps its cancel flag as "true".
		assertFalse(PublicMethod.nameArrayList.contains(link("sanguo.pd")));
		assertEquals("true", PublicMethod.cancelDownload.get(link("sanguo.pd")));

		// The reading page can start after the click returns, so the intent is peeked in a poll
		// before it is consumed.
		grid().performItemClick(null, 0, 0);
		assertTrue(TestBooks.waitFor(() -> shadowOf(shelf.get()).peekNextStartedActivity() != null));
		assertEquals(BookContentPage.class.getName(),
				shadowOf(shelf.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stopKeepsWhatItHasAndStartResumesFromThatByte() throws Exception {
		downloadFromStore(link("sanguo.pd"), false);
		// The stop is chosen before the service runs, so the service keeps only a prefix; its
		// length must lie strictly between 0 and the full size.
		chooseFromLongPress("停止下载");
		runStartedService();
		assertTrue(TestBooks.waitFor(() -> PublicMethod.nameArrayList.isEmpty()));
		int kept = (int) pd().length();
		assertTrue(kept > 0 && kept < served.length);
		// The label is the kept fraction truncated to a whole percent; for example 29999 of 60000
		// bytes gives 49.998, shown as "49%".
		assertEquals((int) ((float) kept / served.length * 100) + "%", shown(R.id.shelf_item_textview2));

		// Every kept byte is altered on the server, so the final file only equals the original if
		// the kept prefix is taken from disk and fetching resumes at byte kept.
		byte[] changed = served.clone();
		for (int i = 0; i < kept; i++) {
			changed[i] ^= 1;
		}
		serve("sanguo.pd", changed);
		chooseFromLongPress("开始下载");
		runStartedService();
		assertTrue(TestBooks.waitFor(() -> ShadowToast.showedToast(NAME + "下载完成")));
		assertArrayEquals(served, Files.readAllBytes(pd().toPath()));
	}

	@Test
	public void downloadThatEndedInTheStoreBecomesABookAtTheNextTap() throws Exception {
		downloadFromStore(link("sanguo.pd"), true);
		assertEquals("false|false", finished("sanguo"));
		// The new server root is empty, so the completion that follows must come from the file
		// already on disk, not from another fetch.
		server.stop();
		server = ContentServer.start(folder.newFolder());

		grid().performItemClick(null, 0, 0);
		// The start toast appears at the tap itself, before the service is run.
		assertTrue(ShadowToast.showedToast(NAME + "开始下载"));
		runStartedService();
		assertTrue(TestBooks.waitFor(() -> ShadowToast.showedToast(NAME + "下载完成")));
		assertEquals("true|true", finished("sanguo"));
	}

	@Test
	public void failedUrlToastsAndTheBookCanBeStartedAgain() throws Exception {
		// missing.pd is not served, so the fetch fails and the link leaves the in-progress list,
		// allowing a later start.
		downloadFromStore(link("missing.pd"), false);
		runStartedService();
		assertTrue(TestBooks.waitFor(() -> ShadowToast.showedToast(NAME + "下载失败")));
		assertFalse(PublicMethod.nameArrayList.contains(link("missing.pd")));

		serve("missing.pd", served);
		grid().performItemClick(null, 0, 0);
		runStartedService();
		assertTrue(TestBooks.waitFor(() -> ShadowToast.showedToast(NAME + "下载完成")));
	}

	@Test
	public void aWholeDownloadWhoseFileIsGoneStartsAgainFromByteZero() throws Exception {
		// Builds the intent with the three extras the store puts on it (path, name, chinesename),
		// bypassing the UI.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownLoadService.class)
				.putExtra("path", link("sanguo.pd")).putExtra("name", "sanguo").putExtra("chinesename", NAME);
		Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1);
		assertTrue(TestBooks.waitFor(() -> PublicMethod.nameArrayList.isEmpty()));
		// The whole file is deleted and the flag reset to "false"; the second run (start id 2)
		// must refetch everything from byte zero to match the served bytes.
		assertTrue(pd().delete());

		PublicMethod.cancelDownload.put(link("sanguo.pd"), "false");
		Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 2);
		assertTrue(TestBooks.waitFor(() -> PublicMethod.nameArrayList.isEmpty()));
		assertArrayEquals(served, Files.readAllBytes(pd().toPath()));
	}
}
