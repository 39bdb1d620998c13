/*
 * Exercises the book store activity: its four tabs with their pages, titles and icons, the offline
 * fallback page, the metal style taken from the shelf, back navigation, and how tapped links
 * become a download service start, a refusal toast or a browser intent. Navigation is driven by
 * calling the WebView client's callbacks through Robolectric shadows. Results are read from the
 * shadow WebView, recorded intents, toasts and the book database.
 */
package com.elvito.palmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvito.download.DownLoadService;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {

	/**
	 * These arrays are parallel by tab position: tab i loads URLS[i], shows TITLES[i], and uses
	 * CHOSEN[i] when selected and ICONS[i] otherwise.
	 */
	private static final String[] URLS = {"http://books.example/book/booklist.aspx",
		"http://books.example/book/booktype.aspx?album=t", "http://books.example/book/booktype.aspx",
		"http://books.example/book/search.aspx"};
	private static final String[] TITLES = {"精选", "专栏", "分类", "搜索"};
	private static final int[] ICONS = {R.drawable.tabbar_home, R.drawable.tabbar_fov,
		R.drawable.tabbar_cate, R.drawable.tabbar_search};
	private static final int[] CHOSEN = {R.drawable.tabbar_home_f, R.drawable.tabbar_fov_f,
		R.drawable.tabbar_cate_f, R.drawable.tabbar_search_f};

	private BookStore store;

	@Before
	public void setUp() {
		TestBooks.reset();
	}

	private BookStore open() {
		store = Robolectric.buildActivity(BookStore.class).setup().get();
		return store;
	}

	private WebView page() {
		// The WebView is found as the first child of the weblayout container, not by id.
		return (WebView) ((LinearLayout) store.findViewById(R.id.weblayout)).getChildAt(0);
	}

	private void tap(String url) {
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url);
	}

	private String title() {
		return ((TextView) store.findViewById(R.id.title_text)).getText().toString();
	}

	private int icon(int tab) {
		GridView tabs = (GridView) store.findViewById(R.id.book_gridview);
		ImageView image = (ImageView) tabs.getAdapter().getView(tab, null, tabs).findViewById(R.id.menu_item_image_id);
		// Icons are compared by the resource id Robolectric records when the drawable is created,
		// using a freshly built adapter view for each check.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensOnTheFirstTabAndEachTabLoadsItsPage() throws Exception {
		open();
		assertEquals("精选", title());
		assertEquals(URLS[0], shadowOf(page()).getLastLoadedUrl());
		assertEquals(R.drawable.tabbar_home_f, icon(0));
		GridView tabs = (GridView) store.findViewById(R.id.book_gridview);
		// Tabs are clicked from last to first so every tab, the initial one included, is selected
		// by a click and checked for exactly one chosen icon.
		for (int i = 3; i >= 0; i--) {
			tabs.performItemClick(null, i, i);
			assertEquals(URLS[i], shadowOf(page()).getLastLoadedUrl());
			assertEquals(TITLES[i], title());
			for (int j = 0; j < 4; j++) {
				assertEquals(j == i ? CHOSEN[j] : ICONS[j], icon(j));
			}
		}
		// A finished page whose URL has a title parameter puts its decoded value in the header.
		shadowOf(page()).getWebViewClient().onPageFinished(page(),
				URLS[0] + "?bookid=3&title=" + URLEncoder.encode("武侠小说", "UTF-8"));
		assertEquals("武侠小说", title());
	}

	@Test
	public void aPageThatFailsToLoadShowsTheOfflinePage() throws Exception {
		open();
		// A load error for the current page makes the store load the bundled test.html asset
		// instead, which carries the no-network notice.
		shadowOf(page()).getWebViewClient().onReceivedError(page(), -2, "unreachable", URLS[0]);
		assertEquals("file:///android_asset/test.html", shadowOf(page()).getLastLoadedUrl());
		InputStream html = store.getAssets().open("test.html");
		assertTrue(new String(html.readAllBytes(), "UTF-8").contains("没有检测到可用网络，免费书城无法浏览。"));
		html.close();
	}

	@Test
	public void opensInTheMetalStyleOfTheShelf() {
		// The style lives in the "bookmark" preferences under shelfStyle; "metal" selects the icon
		// set whose names end in 2.
		new ShellRWSharesPreferences(RuntimeEnvironment.getApplication(), "bookmark").setStringInfo("shelfStyle", "metal");
		open();
		assertEquals(R.drawable.tabbar_home_f2, icon(0));
		assertEquals(R.drawable.tabbar_fov2, icon(1));
	}

	@Test
	public void backGoesBackAndTheButtonsReturnAndClose() {
		open();
		((GridView) store.findViewById(R.id.book_gridview)).performItemClick(null, 1, 1);
		WebView list = page();
		String book = "http://books.example/book/booktype.aspx?typeid=2&title=none";
		tap(book);
		assertEquals(book, shadowOf(list).getLastLoadedUrl());
		// canGoBack is forced true before onPageFinished so the store sees history and shows its
		// back button.
		shadowOf(list).setCanGoBack(true);
		shadowOf(list).getWebViewClient().onPageFinished(list, book);
		View back = store.findViewById(R.id.book_store_button2);
		assertEquals(View.VISIBLE, back.getVisibility());

		// Volume-down must not navigate; only the back key calls goBack, and it is consumed
		// without finishing the store while history exists.
		store.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, shadowOf(list).getGoBackInvocations());
		assertTrue(store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(list).getGoBackInvocations());
		assertFalse(store.isFinishing());

		// The on-screen back button hides itself and reloads the current tab's URL instead of
		// stepping through history.
		back.performClick();
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(URLS[1], shadowOf(page()).getLastLoadedUrl());

		store.findViewById(R.id.book_store_button).performClick();
		assertTrue(store.isFinishing());
	}

	@Test
	public void bookLinksStartTheDownloadOrSayWhy() throws Exception {
		open();
		String link = "http://books.example/book/downloadpd/sanguo.pd?name=" + URLEncoder.encode("三国演义", "UTF-8");
		tap(link);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
		assertEquals(link, service.getStringExtra("path"));
		assertEquals("sanguo", service.getStringExtra("name"));
		assertEquals("三国演义", service.getStringExtra("chinesename"));
		// A started download sets the link's cancel flag to "false" and records the book with its
		// display name in column 6, "false" in column 7 and the link in column 5.
		assertEquals("false", PublicMethod.cancelDownload.get(link));
		EBookAllDB db = new EBookAllDB(store);
		db.open();
		Cursor c = db.getBook("sanguo");
		assertEquals("三国演义|false|" + link, c.getString(6) + "|" + c.getString(7) + "|" + c.getString(5));
		c.close();
		db.close();

		// A link already in progress gets an in-progress toast, and once the book file exists a
		// different tip is shown; neither starts another service.
		PublicMethod.nameArrayList.add(link);
		tap(link);
		assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
		TestBooks.write(new File(PublicMethod.path + "sanguo.pd"), new byte[1]);
		tap(link);
		assertEquals(store.getString(R.string.download_tip), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// An apk link is handed to an ACTION_VIEW intent with the link as its data instead of
		// being downloaded.
		String apk = "http://books.example/ad/apk/downloadapk/reader.apk";
		tap(apk);
		Intent browser = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + apk, browser.getAction() + " " + browser.getDataString());
	}
}
