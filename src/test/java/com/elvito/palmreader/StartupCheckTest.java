/*
 * Checks BookShelf's start-up request against a ContentServer that serves a temporary folder.
 * start writes settings.properties and an update file there, launches BookShelf and waits until
 * Constants.AdState holds the served state. Depending on state, latestDate and recommendUrl, the
 * tests expect one of three outcomes: an update dialog whose confirm button downloads the file and
 * hands it to the installer, a recommendation dialog, or nothing. signatures decides whether the
 * downloaded file's key matches the app's. Other cases turn Wi-Fi off and close the APN table, or
 * start no server at all.
 */
package com.elvito.palmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.elvito.util.Constants;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

/** BookShelf's start-up check against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartupCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		TestBooks.reset();
		// reset sets AdState to "12"; clearing it here means start's wait passes only once the app
		// stores an answer, and the "12" asserted in the no-answer test must come from the app.
		Constants.AdState = null;
	}

	@After
	public void tearDown() {
		// server stays null in tests that never call start, such as the no-answer test.
		if (server != null) {
			server.stop();
		}
	}

	private BookShelf start(String state, String latestDate, String recommendUrl) throws Exception {
		// The apk key names the file served next to the settings; the install tests later look for
		// it under that name in external storage.
		TestBooks.write(folder.newFile("settings.properties"), ("state=" + state + "\nlatestDate=" + latestDate
				+ "\napk=palmReader.apk\nrecommendUrl=" + recommendUrl + "\nappUrl=http://books.example/a.apk\n").getBytes());
		TestBooks.write(new File(folder.getRoot(), "palmReader.apk"), "the new version".getBytes());
		server = ContentServer.start(folder.getRoot());
		BookShelf shelf = Robolectric.buildActivity(BookShelf.class).setup().get();
		// The result of waitFor is ignored, so after its 15 s limit this returns even if AdState
		// never matched, and the caller's own assertions report the failure.
		TestBooks.waitFor(() -> state.equals(Constants.AdState));
		return shelf;
	}

	/** The app is signed with key 01; the phone reads the downloaded update as the app signed with apkKey. */
	private static void signatures(String apkKey) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Key 01 here against apkKey below decides the case: 01 lets the install through, while 02
		// gets the downloaded file deleted, as the two update tests expect.
		pm.getInternalMutablePackageInfo("com.elvito.palmreader").signatures = new Signature[] {new Signature("01")};
		PackageInfo apk = new PackageInfo();
		apk.packageName = "com.elvito.palmreader";
		apk.signatures = new Signature[] {new Signature(apkKey)};
		// The archive info is keyed by the exact path where the download is expected, so it
		// applies only to a file saved there.
		pm.setPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(), "palmReader.apk").getPath(), apk);
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		signatures("01");
		BookShelf shelf = start("6", "991231", "");
		assertEquals("6", Constants.AdState);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("升级提示", shadowOf(update).getTitle().toString());
		// Confirming the dialog starts the download; idle runs queued main-thread work before the
		// loop polls for the install intent.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = TestBooks.waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null)
				? shadowOf(shelf).getNextStartedActivity() : null;
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "palmReader.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		// The bytes match what start wrote into the server folder, which shows the file was
		// fetched from the server.
		assertEquals("the new version", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void anUpdateSignedWithAnotherKeyIsDeletedInsteadOfInstalled() throws Exception {
		signatures("02");
		BookShelf shelf = start("6", "991231", "");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast is polled because the download and the key check finish some time after the
		// click.
		assertTrue(TestBooks.waitFor(() -> "安装包校验失败，未安装。".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(shelf).getNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "palmReader.apk").exists());
	}

	@Test
	public void theSameVersionWithARecommendationShowsTheRecommendDialog() throws Exception {
		start("13", "111207", "http://books.example/recommend.aspx");
		AlertDialog recommend = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("精品推荐", shadowOf(recommend).getTitle().toString());
		// The recommendation dialog's custom view is a WebView, and its shadow records the last
		// URL it loaded.
		WebView page = (WebView) shadowOf(recommend).getView();
		assertEquals("http://books.example/recommend.aspx", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theSameVersionWithoutRecommendationShowsNoDialog() throws Exception {
		start("12", "111207", "");
		// getLatestAlertDialog is null only when no AlertDialog was built, so neither the update
		// nor the recommendation dialog appeared.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** The APN table as newer systems keep it from apps. */
	public static class ClosedApnTable extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { throw new SecurityException("no APN access"); }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void withWifiOffAndTheApnTableClosedTheCheckStillGetsItsAnswer() throws Exception {
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		Robolectric.setupContentProvider(ClosedApnTable.class, "telephony");
		start("13", "111207", "");
		assertEquals("13", Constants.AdState);
	}

	@Test
	public void noAnswerFallsBackToAdMogoAndSaysThereIsNoNetwork() throws Exception {
		// No ContentServer is started here, so the request gets no answer; the test waits for the
		// first toast instead of using start.
		BookShelf shelf = Robolectric.buildActivity(BookShelf.class).setup().get();
		assertTrue(TestBooks.waitFor(() -> ShadowToast.shownToastCount() > 0));
		assertEquals("没有检测到可用网络，免费书城无法浏览。", ShadowToast.getTextOfLatestToast());
		assertEquals("12", Constants.AdState);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		shelf.finish();
	}
}
