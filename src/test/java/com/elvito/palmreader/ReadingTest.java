/*
 * Tests the reading page against a shelved three-chapter book: two 300-line chapters and a
 * one-line last chapter. Pages are driven by clicks, key events and menu items selected by index
 * through TestBooks.menu. Robolectric neither draws frames nor finishes smooth scrolls, so settle
 * idles the main looper and calls computeScroll by hand before a scroll position is read.
 * Positions are checked through the mScrollView and textViewChapter fields, with waitFor polling
 * where results appear after the triggering call returns. The bookmark list, catalogue and splash
 * page are reached by following started-activity intents with TestBooks.follow.
 */
package com.elvito.palmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The reading page, its menu, bookmarks, catalogue and splash page, as reached from the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	@Before
	public void setUp() throws Exception {
		TestBooks.reset();
		TestBooks.shelve("sanguo", "三国演义", lines("甲"), lines("乙"), "完。");
	}

	private static String lines(String word) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			// Lines end in CRLF and use full-width punctuation; the page shows them with a space
			// after the punctuation and a bare newline, as the startsWith check in the first test
			// expects.
			text.append(word).append(i).append("，说：“好！”\r\n");
		}
		return text.toString();
	}

	private static void key(Activity page, int keyCode) {
		page.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		settle(page);
	}

	/** Lets a smooth scroll run to its end, doing the part of the frame that Robolectric doesn't draw. */
	private static void settle(Activity page) {
		// 500 ms of looper time lets a smooth scroll finish; only BookContentPage has the scroll
		// view to advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		if (page instanceof BookContentPage) {
			((BookContentPage) page).mScrollView.computeScroll();
		}
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static boolean toasted(Activity page, int id) throws Exception {
		// Only the latest toast is compared, so a matching toast followed by another one does not
		// count.
		return TestBooks.waitFor(() -> page.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean at(BookContentPage page, int chapter, int scrollY) throws Exception {
		// The header's chapter title and the exact scroll offset must both match in the same poll.
		return TestBooks.waitFor(() -> text(page, R.id.chapter_tv).equals(TestBooks.title(chapter))
				&& page.mScrollView.getScrollY() == scrollY);
	}

	@Test
	public void readingPageShowsTheChapterAndPagesThroughIt() throws Exception {
		BookContentPage page = TestBooks.read();
		assertEquals(TestBooks.title(0), text(page, R.id.chapter_tv));
		assertEquals("三国演义", text(page, R.id.book_name_tv));
		assertTrue(text(page, R.id.time_tv).matches(" ?\\d\\d:\\d\\d"));
		assertTrue(page.textViewChapter.getText().toString().startsWith("甲0， 说： “ 好！ ” \n甲1， "));

		// A tap or volume key pages by the window height less 100; with an 800-pixel window, each
		// step is 700, and volume-up goes back by the same amount.
		int page1 = page.mWindowHeight - 100;
		page.textViewChapter.performClick();
		settle(page);
		assertEquals(page1, page.mScrollView.getScrollY());
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2 * page1, page.mScrollView.getScrollY());
		key(page, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(page1, page.mScrollView.getScrollY());

		// With the view scrolled to the full text height, a tap opens the next chapter at offset
		// 0.
		page.mScrollView.scrollTo(0, page.textViewChapter.getMeasuredHeight());
		page.textViewChapter.performClick();
		assertTrue(at(page, 1, 0));
		assertTrue(page.textViewChapter.getText().toString().startsWith("乙0"));
	}

	@Test
	public void aTapOnAChapterShorterThanTheScreenOpensTheNextOne() throws Exception {
		// Replacing the book with two short chapters makes every chapter shorter than the screen,
		// so each tap moves a whole chapter until the last-chapter tip appears.
		TestBooks.write(new File(PublicMethod.path + "sanguo.pd"), TestBooks.pd("sanguo", "三国演义", "序。", "完。"));
		BookContentPage page = TestBooks.read();
		page.textViewChapter.performClick();
		assertTrue(at(page, 1, 0));
		page.textViewChapter.performClick();
		assertTrue(toasted(page, R.string.tip_last_chapter));
	}

	@Test
	public void pausingThePageEndsItsClockThreadAndResumingStartsOne() throws Exception {
		BookContentPage page = TestBooks.read();
		// The clock thread is private and read by reflection; onPause must end it within 3
		// seconds, and onResume must store a new live thread in the same field.
		Field tr = BookContentPage.class.getDeclaredField("clockThread");
		tr.setAccessible(true);
		Thread clock = (Thread) tr.get(page);
		page.onPause();
		clock.join(3000);
		assertFalse(clock.isAlive());
		page.onResume();
		assertTrue(((Thread) tr.get(page)).isAlive());
	}

	@Test
	public void menuMovesBetweenChaptersAndStopsAtTheEnds() throws Exception {
		BookContentPage page = TestBooks.read();
		// Menu item 1 is the previous chapter and 2 the next; at either end a tip is shown instead
		// of moving.
		TestBooks.menu(page, 1);
		assertTrue(toasted(page, R.string.tip_first_chapter));
		TestBooks.menu(page, 2);
		assertTrue(at(page, 1, 0));
		TestBooks.menu(page, 2);
		assertTrue(at(page, 2, 0));
		// The last chapter is shown with a trailing space after its final full stop.
		assertEquals("完。 ", page.textViewChapter.getText().toString());
		TestBooks.menu(page, 2);
		assertTrue(toasted(page, R.string.tip_last_chapter));
		TestBooks.menu(page, 1);
		assertTrue(at(page, 1, 0));
	}

	@Test
	public void autoScrollRunsUntilItIsSwitchedOff() throws Exception {
		BookContentPage page = TestBooks.read();
		TestBooks.menu(page, 5);
		// mSettingName is static, so item 5's label switching to the stop string shows auto-scroll
		// is on; a second selection restores the start label.
		assertEquals(R.string.menu_scroll_screen_stop, (int) BookContentPage.mSettingName[5]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(page.mScrollView.getScrollY() > 10);
		TestBooks.menu(page, 5);
		// After switching off, 500 ms let any queued step finish before the position is sampled
		// and checked to hold for another second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int stopped = page.mScrollView.getScrollY();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(stopped, page.mScrollView.getScrollY());
		assertEquals(R.string.menu_scroll_screen, (int) BookContentPage.mSettingName[5]);
	}

	@Test
	public void nightModeIsKeptAcrossOpenings() throws Exception {
		BookContentPage page = TestBooks.read();
		TestBooks.menu(page, 6);
		// Night mode (item 6) sets background bg07 and dim gray text; it survives reopening, and
		// selecting it again switches to bg08.
		assertEquals(R.drawable.bg07, shadowOf(page.mPageLayout.getBackground()).getCreatedFromResId());
		assertEquals(page.getResources().getColor(R.color.dimgray), page.textViewChapter.getCurrentTextColor());
		key(page, KeyEvent.KEYCODE_BACK);
		BookContentPage again = TestBooks.read();
		assertEquals(R.drawable.bg07, shadowOf(again.mPageLayout.getBackground()).getCreatedFromResId());
		TestBooks.menu(again, 6);
		assertEquals(R.drawable.bg08, shadowOf(again.mPageLayout.getBackground()).getCreatedFromResId());
	}

	@Test
	public void backSavesThePlaceAndTheShelfReopensThere() throws Exception {
		BookContentPage page = TestBooks.read();
		TestBooks.menu(page, 2);
		assertTrue(at(page, 1, 0));
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		int place = page.mScrollView.getScrollY();
		assertTrue(place > 0);
		// Back finishes the page and saves chapter and offset; the next opening from the shelf
		// must return to exactly that offset.
		key(page, KeyEvent.KEYCODE_BACK);
		assertTrue(page.isFinishing());
		assertTrue(at(TestBooks.read(), 1, place));
	}

	private MyBookMarkPage marks(BookContentPage page) throws Exception {
		TestBooks.menu(page, 3);
		return TestBooks.follow(page, MyBookMarkPage.class);
	}

	private static TextView mark(MyBookMarkPage marks, int row, int id) {
		ListView list = (ListView) marks.findViewById(R.id.book_mark_list_id);
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(id);
	}

	private static void contextMenu(MyBookMarkPage marks, int item, int row) {
		// RoboMenuItem carries no menu info, so an override supplies an AdapterContextMenuInfo
		// whose position is the row the context item acts on.
		marks.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		});
	}

	@Test
	public void bookmarksAreListedNewestFirstAndOpenAtTheirPlaceInTheCurrentWordSize() throws Exception {
		BookContentPage page = TestBooks.read();
		MyBookMarkPage marks = marks(page);
		assertEquals(View.VISIBLE, marks.findViewById(R.id.book_mark_list_no_info_id).getVisibility());
		assertEquals(marks.getString(R.string.no_book_mark_info), text(marks, R.id.book_mark_list_no_info_id));
		key(marks, KeyEvent.KEYCODE_BACK);
		page = TestBooks.follow(marks, BookContentPage.class);

		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Menu item 0 adds a bookmark at the current place; the list shows the newest mark in row
		// 0.
		TestBooks.menu(page, 0);
		assertTrue(toasted(page, R.string.add_success));
		TestBooks.menu(page, 2);
		assertTrue(at(page, 1, 0));
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		int place = page.mScrollView.getScrollY();
		// range is the chapter's scrollable height; the mark stores place/range rounded to six
		// decimals and lists it as a truncated percentage, e.g. 1400 over 5000 gives 0.28, shown
		// as "(28%)".
		int range = page.textViewChapter.getMeasuredHeight() - page.mWindowHeight;
		TestBooks.menu(page, 0);

		marks = marks(page);
		assertEquals(TestBooks.title(1), mark(marks, 0, R.id.my_book_mark_title_id).getText().toString());
		assertEquals("(" + (int) (Math.round((double) place / range * 1000000) / 1000000.0 * 100) + "%)",
				mark(marks, 0, R.id.my_book_mark_percentage_id).getText().toString());
		assertTrue(mark(marks, 0, R.id.my_book_mark_time_id).getText().toString().matches("\\d{4}-\\d+-\\d+  \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(TestBooks.title(0), mark(marks, 1, R.id.my_book_mark_title_id).getText().toString());

		// With word size 24 set before the mark is opened, the page scales the saved offset: the
		// offset from the stored fraction is rounded, multiplied by 1.715342 and rounded again.
		new ShellRWSharesPreferences(marks, "bookmark").setIntInfo("system_setting_word_size", 24);
		((ListView) marks.findViewById(R.id.book_mark_list_id)).performItemClick(null, 0, 0);
		page = TestBooks.follow(marks, BookContentPage.class);
		long expected = Math.round(Math.round(range * (Math.round((double) place / range * 1000000) / 1000000.0)) * 1.715342);
		assertTrue(at(page, 1, (int) expected));
	}

	@Test
	public void bookmarkContextMenuDeletesOneOrAllAndReturnGoesBackToThePlace() throws Exception {
		BookContentPage page = TestBooks.read();
		TestBooks.menu(page, 0);
		TestBooks.menu(page, 2);
		assertTrue(at(page, 1, 0));
		TestBooks.menu(page, 0);
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		int place = page.mScrollView.getScrollY();
		MyBookMarkPage marks = marks(page);
		// Context item 0 deletes the row's mark, leaving the older chapter-0 mark; item 1 deletes
		// all, after which the empty notice shows and the database holds none for the book.
		contextMenu(marks, 0, 0);
		ListView list = (ListView) marks.findViewById(R.id.book_mark_list_id);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(TestBooks.title(0), mark(marks, 0, R.id.my_book_mark_title_id).getText().toString());
		contextMenu(marks, 1, 0);
		assertEquals(View.VISIBLE, marks.findViewById(R.id.book_mark_list_no_info_id).getVisibility());
		EBookDB db = new EBookDB(marks);
		db.open();
		assertEquals(0, db.getMarkbyBookId("sanguo").getCount());
		db.close();

		// Return from the bookmark page reopens the reading page at the place it was left, not at
		// a mark.
		marks.findViewById(R.id.my_book_mark_page_return_id).performClick();
		assertTrue(at(TestBooks.follow(marks, BookContentPage.class), 1, place));
	}

	@Test
	public void catalogueOpensTheTappedChapterAndReturnGoesBackToThePlace() throws Exception {
		BookContentPage page = TestBooks.read();
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		int place = page.mScrollView.getScrollY();
		// Menu item 4 opens the catalogue and finishes the reading page; the list has one row per
		// chapter.
		TestBooks.menu(page, 4);
		ChapterPage catalogue = TestBooks.follow(page, ChapterPage.class);
		assertTrue(page.isFinishing());
		ListView list = (ListView) catalogue.findViewById(R.id.biaoti_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(TestBooks.title(2), ((TextView) list.getAdapter().getView(2, null, list)
				.findViewById(R.id.content_id)).getText().toString());
		// Return reopens the book at the saved place in chapter 0, while tapping row 2 opens
		// chapter 2 at offset 0.
		catalogue.findViewById(R.id.chapter_page_return_id).performClick();
		assertTrue(at(TestBooks.follow(catalogue, BookContentPage.class), 0, place));

		page = TestBooks.read();
		TestBooks.menu(page, 4);
		catalogue = TestBooks.follow(page, ChapterPage.class);
		((ListView) catalogue.findViewById(R.id.biaoti_list)).performItemClick(null, 2, 2);
		page = TestBooks.follow(catalogue, BookContentPage.class);
		assertTrue(at(page, 2, 0));
		assertEquals("完。 ", page.textViewChapter.getText().toString());
	}

	@Test
	public void splashPageOpensTheBookFirstAtChapterZeroThenAtTheSavedPlace() throws Exception {
		// The splash page opens the book that PublicMethod.bookName names, first at chapter 0 and
		// later at the place saved by back; an unknown name shows the no-file tip and finishes the
		// splash.
		PublicMethod.bookName = "sanguo";
		StartPage splash = Robolectric.buildActivity(StartPage.class).setup().get();
		BookContentPage page = TestBooks.follow(splash, BookContentPage.class);
		assertTrue(at(page, 0, 0));
		TestBooks.menu(page, 2);
		assertTrue(at(page, 1, 0));
		key(page, KeyEvent.KEYCODE_VOLUME_DOWN);
		int place = page.mScrollView.getScrollY();
		key(page, KeyEvent.KEYCODE_BACK);

		splash = Robolectric.buildActivity(StartPage.class).setup().get();
		assertTrue(at(TestBooks.follow(splash, BookContentPage.class), 1, place));

		PublicMethod.bookName = "missing";
		splash = Robolectric.buildActivity(StartPage.class).setup().get();
		assertTrue(toasted(splash, R.string.no_file));
		assertTrue(splash.isFinishing());
	}
}
