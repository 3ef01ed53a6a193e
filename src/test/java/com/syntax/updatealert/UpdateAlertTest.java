/*
 * Tests that UpdateAlert compares the app's installed version name with the version a local HTTP
 * server lists for the app id, and shows a non-cancelable dialog only when the listed version is
 * newer. Each test goes through check, which sets the installed version, starts the server, points
 * the "updatealert.store" system property at it, and returns the newest dialog. Tests then click
 * buttons and inspect the started intent or the error log.
 */
package com.syntax.updatealert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import playstore.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class UpdateAlertTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets a fresh activity.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Runs the check of the installed version against the store's listing of the app id. */
	AlertDialog check(String installed, String id, String... store) throws Exception {
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = installed;
		HttpServer server = PlayStore.start(Map.of(id, store));
		System.setProperty("updatealert.store", "http://127.0.0.1:" + server.getAddress().getPort());
		ShadowLog.clear();
		try {
			// Running AsyncTask work on the calling thread makes the fetch finish before the
			// finally block stops the server.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			new UpdateAlert(activity);
			// Draining the main looper delivers the posted result, so any dialog exists before it
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
		// Yields null when no dialog was shown.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	AlertDialog newer() throws Exception {
		AlertDialog notice = check("1.2", activity.getPackageName(), "1.2.1", "Faster sync", "Fixes a crash");
		assertTrue(notice.isShowing());
		return notice;
	}

	@Test
	public void newerVersionShowsNoticeAndYesOpensStore() throws Exception {
		AlertDialog notice = newer();
		assertEquals("Upgrade Notice", shadowOf(notice).getTitle());
		// Each change note ends with a newline.
		assertEquals("Faster sync\nFixes a crash\n", shadowOf(notice).getMessage());
		assertFalse(shadowOf(notice).isCancelable());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
		assertFalse(notice.isShowing());
	}

	@Test
	public void noClosesNoticeAndStartsNothing() throws Exception {
		AlertDialog notice = newer();
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void storeVersionWithMorePartsIsNewer() throws Exception {
		// The extra part makes 1.10.1 newer than 1.10.
		assertNotNull(check("1.10", activity.getPackageName(), "1.10.1"));
	}

	@Test
	public void noNoticeUnlessStoreVersionIsNewer() throws Exception {
		String app = activity.getPackageName();
		// The cases cover an equal version with an extra zero part, an older version, an installed
		// version with more parts, and an app id the server has no listing for.
		String[][] cases = {{"1.3.0", app, "1.3"}, {"1.3.0", app, "1.2.9"}, {"1.2.0.1", app, "1.2.0"}, {"1.10", app, "1.10.0"}, {"1.2", "other.app", "2.0.0"}};
		for (String[] c : cases) {
			// The store version labels a failing case.
			assertNull(c[2], check(c[0], c[1], c[2]));
			// check clears the log first, so each case sees only its own entries.
			assertTrue(c[2], ShadowLog.getLogsForTag(UpdateAlert.TAG).stream().anyMatch(l -> l.type == Log.ERROR && l.msg.equals("Application upto date")));
		}
	}
}
