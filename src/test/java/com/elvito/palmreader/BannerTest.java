/*
 * Checks which banner the reading page shows for each ad state. The state is written into
 * settings.properties under the stub server's root, and the shelf's start-up check reads it into
 * Constants.AdState. A tap on the only shelved book then opens the reading page, and the banner is
 * read as the concatenated text of every TextView inside Constants.iLinearLayout. Each state is
 * opened twice, across a back press, to see whether the same banner view is reused.
 */
package com.elvito.palmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elvito.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.AdResponder;
import stubserver.ContentServer;

/** The reading page's banner, chosen by the state that the shelf's start-up check gives. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		TestBooks.reset();
		TestBooks.shelve("sanguo", "三国演义", "滚滚长江东逝水");
		server = ContentServer.start(folder.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String banner() {
		StringBuilder texts = new StringBuilder();
		collect(Constants.iLinearLayout, texts);
		return texts.toString();
	}

	/**
	 * Depth-first walk: TextView text is appended in child order, ViewGroups are descended, and
	 * any other view adds nothing, so an empty layout gives "".
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private BookContentPage read(String state) throws Exception {
		TestBooks.write(folder.getRoot().toPath().resolve("settings.properties").toFile(),
				("state=" + state + "\nlatestDate=111207\napk=a.apk\nrecommendUrl=\nappUrl=0\n").getBytes());
		// AdState is cleared so the wait only ends once the shelf has set it again from the new
		// file, not from a previous run's value.
		Constants.AdState = null;
		BookShelf shelf = Robolectric.buildActivity(BookShelf.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelves);
		// The wait result is not asserted; a timeout shows up as a failed banner check afterwards.
		TestBooks.waitFor(() -> state.equals(Constants.AdState) && grid.getAdapter() != null);
		grid.performItemClick(null, 0, 0);
		return TestBooks.follow(shelf, BookContentPage.class);
	}

	private void shows(String state, String text) throws Exception {
		BookContentPage page = read(state);
		assertTrue(TestBooks.waitFor(() -> banner().equals(text)));
		// The first banner child is kept so the second opening can be compared by identity.
		View shown = Constants.iLinearLayout.getChildAt(0);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		read(state);
		assertTrue(TestBooks.waitFor(() -> banner().equals(text)));
		// States 12 and 13 may build a new banner view on each opening; every other state must
		// reattach the same view.
		if (!state.equals("12") && !state.equals("13")) {
			assertSame(shown, Constants.iLinearLayout.getChildAt(0));
		}
	}

	@Test
	public void wapsBannerIsShownAndReattached() throws Exception {
		shows("6", "Waps");
	}

	@Test
	public void wqBannerShowsTheAdLineOfTheResponder() throws Exception {
		shows("13", AdResponder.AD_LINE);
	}

	@Test
	public void adMogoBannerIsShown() throws Exception {
		shows("12", "AdMogo");
	}

	@Test
	public void guoheBannerIsShownForAnyOtherStateAndReattached() throws Exception {
		shows("3", "Guohe");
	}

	@Test
	public void bootStartsAirpush() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one Airpush log entry shows that the boot broadcast reached its receiver once.
		assertEquals(1, ShadowLog.getLogsForTag("Airpush").size());
	}
}
