/*
 * Drives SystemSettingPage the way a reader reaches it. setUp shelves a two-chapter book, opens it
 * and taps menu item 7 on the reading page, then keeps the page's trial TextView and the bookmark
 * preferences. open taps a settings row (0 size, 1 colour, 2 background, 3 scroll speed, 4 restore
 * defaults) and returns the newest dialog. row builds a dialog row straight from its adapter. Each
 * test checks the trial text, the stored preference, or the reading page that leaving the settings
 * reopens.
 */
package com.elvito.palmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {

	/**
	 * openFromTheReadingPage reassigns this, so a test that calls it again works on the newer
	 * page, while trial still points into the first one.
	 */
	private SystemSettingPage settings;
	private TextView trial;
	private ShellRWSharesPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestBooks.reset();
		TestBooks.shelve("sanguo", "三国演义", "第一章的文字", "第二章的文字");
		openFromTheReadingPage();
		trial = (TextView) settings.findViewById(R.id.system_setting_show_text_id);
		prefs = new ShellRWSharesPreferences(settings, "bookmark");
	}

	private void openFromTheReadingPage() throws Exception {
		BookContentPage page = TestBooks.read();
		TestBooks.menu(page, 7);
		settings = TestBooks.follow(page, SystemSettingPage.class);
	}

	private AlertDialog open(int row) {
		((ListView) settings.findViewById(R.id.system_setting_list_id)).performItemClick(null, row, row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private View row(AlertDialog dialog, int position) {
		ListView list = dialog.getListView();
		// A null convertView makes the adapter inflate a fresh row, showing what the dialog draws
		// at that position without scrolling the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static int background(View view) {
		// getCreatedFromResId returns the resource id the drawable was loaded from, so backgrounds
		// can be compared with R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void chooseEverything() {
		shadowOf(open(0)).clickOnItem(4);
		shadowOf(open(1)).clickOnItem(11);
		// Row 2 opens settings.bg_dialog rather than an AlertDialog, so the returned value is
		// ignored and the buttons are found on bg_dialog.
		open(2);
		// One next click moves to page 2, whose third sample is bg07, the background that reopened
		// expects.
		settings.bg_dialog.findViewById(R.id.background_next_btn_id).performClick();
		settings.bg_dialog.findViewById(R.id.background_text03_id).performClick();
		// Row 3 of the scroll-speed dialog stores speeds 2 and 50, which reopened reads back from
		// BookContentPage's static fields.
		shadowOf(open(3)).clickOnItem(3);
	}

	private BookContentPage reopened() {
		// Leaving the settings must both finish the page and start a reading page, and that intent
		// is built into a fresh BookContentPage to check that it applies the choices.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertTrue(settings.isFinishing());
		BookContentPage page = Robolectric.buildActivity(BookContentPage.class, intent).setup().get();
		assertEquals(TestBooks.title(0), ((TextView) page.findViewById(R.id.chapter_tv)).getText().toString());
		// Each value matches one step of chooseEverything: size row 4 is 24, colour row 11 is red,
		// and the third sample on page 2 is bg07.
		assertEquals(24f, page.textViewChapter.getTextSize(), 0.01f);
		assertEquals(settings.getResources().getColor(R.color.red), page.textViewChapter.getCurrentTextColor());
		assertEquals(R.drawable.bg07, background(page.mPageLayout));
		assertEquals(2, BookContentPage.sScrollSpeed_01);
		assertEquals(50, BookContentPage.sScrollSpeed_02);
		return page;
	}

	@Test
	public void textSizeDialogShowsEachSizeAndSetsTheChosenOne() {
		AlertDialog dialog = open(0);
		// Row 4 is the largest size, and its label is drawn at the size it stands for, 24.
		TextView biggest = (TextView) row(dialog, 4).findViewById(R.id.word_size_id);
		assertEquals(settings.getString(R.string.most_max), biggest.getText().toString());
		assertEquals(24f, biggest.getTextSize(), 0.01f);
		shadowOf(dialog).clickOnItem(4);
		assertEquals(24f, trial.getTextSize(), 0.01f);
		assertEquals(24, prefs.getIntInfo("system_setting_word_size"));
	}

	@Test
	public void textColourDialogShowsSwatchesAndSetsTheChosenColour() {
		AlertDialog dialog = open(1);
		View red = row(dialog, 11);
		int colour = settings.getResources().getColor(R.color.red);
		assertEquals(settings.getString(R.string.red),
				((TextView) red.findViewById(R.id.word_color_setting_title_id)).getText().toString());
		assertEquals(colour, ((ColorDrawable) red.findViewById(R.id.word_color_setting_color_id).getBackground()).getColor());
		shadowOf(dialog).clickOnItem(11);
		assertEquals(colour, trial.getCurrentTextColor());
		// The colour preference holds the resource id R.color.red, not the resolved colour
		// compared on the line above.
		assertEquals(R.color.red, prefs.getIntInfo("system_setting_word_color"));
	}

	@Test
	public void backgroundDialogPagesAndSetsTheTappedBackground() {
		open(2);
		BackgroundColorDialog dialog = settings.bg_dialog;
		TextView rate = (TextView) dialog.findViewById(R.id.background_rate_id);
		View next = dialog.findViewById(R.id.background_next_btn_id);
		View sample = dialog.findViewById(R.id.background_text02_id);
		assertEquals("1/4", rate.getText().toString());
		// Clicking previous on page 1 leaves the dialog on page 1, as the unchanged bg02 sample
		// shows.
		dialog.findViewById(R.id.background_pre_btn_id).performClick();
		assertEquals(R.drawable.bg02, background(sample));
		// Four next clicks from page 1 end on page 4 of 4: three move the page and the fourth has
		// no effect at the end.
		for (int i = 0; i < 4; i++) {
			next.performClick();
		}
		assertEquals("4/4", rate.getText().toString());
		assertEquals(R.drawable.bg14, background(sample));
		dialog.findViewById(R.id.background_pre_btn_id).performClick();
		assertEquals("3/4", rate.getText().toString());
		// On page 3 the second sample is bg10, which is applied to the trial text and stored, and
		// the dialog then closes.
		sample.performClick();
		assertEquals(R.drawable.bg10, background(trial));
		assertEquals(R.drawable.bg10, prefs.getIntInfo("system_setting_bg"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void scrollSpeedDialogStoresTheChosenSpeed() {
		AlertDialog dialog = open(3);
		assertEquals(settings.getString(R.string.x_four),
				((TextView) row(dialog, 3).findViewById(R.id.word_size_id)).getText().toString());
		shadowOf(dialog).clickOnItem(3);
		assertEquals(2, prefs.getIntInfo("system_setting_scroll_speed_01"));
		assertEquals(50, prefs.getIntInfo("system_setting_scroll_speed_02"));
	}

	@Test
	public void restoreDefaultsResetsTrialTextAndPreferences() {
		chooseEverything();
		// idle runs whatever the click queued before the defaults are checked: size 18, black,
		// bg08 and speed_02 of 30.
		open(4).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(18f, trial.getTextSize(), 0.01f);
		assertEquals(settings.getResources().getColor(R.color.black), trial.getCurrentTextColor());
		assertEquals(R.drawable.bg08, background(trial));
		assertEquals(R.drawable.bg08, prefs.getIntInfo("system_setting_bg"));
		assertEquals(30, prefs.getIntInfo("system_setting_scroll_speed_02"));
	}

	@Test
	public void restoringTheDefaultsStoresTheRateFromTheOpeningSizeTo18() throws Exception {
		// Stored before the second openFromTheReadingPage, so the new settings page opens at size
		// 21 while the page from setUp is left behind.
		prefs.setIntInfo("system_setting_word_size", 21);
		openFromTheReadingPage();
		open(4).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.system_setting_back_btn_id).performClick();
		// The stored rate depends on the opening size 21 as well as the restored 18; the test pins
		// the value the app stores on return.
		assertEquals(741529, prefs.getIntInfo("system_setting_scroll_bar_rate"));
	}

	@Test
	public void returnReopensTheReadingPageWithTheNewSettings() {
		chooseEverything();
		settings.findViewById(R.id.system_setting_back_btn_id).performClick();
		reopened();
	}

	@Test
	public void backReopensTheReadingPageWithTheNewSettings() {
		chooseEverything();
		// Back is delivered by calling onKeyDown directly with a key-down event, and it must lead
		// to the same reopened page as the return button.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		reopened();
	}
}
