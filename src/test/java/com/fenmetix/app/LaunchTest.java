/*
 * Tests how the app starts and how JournalActivity hosts its page. The launcher's MainActivity
 * hands off to the journal and finishes. The journal's WebView loads a page served from app
 * assets, and the request handler refuses other hosts and unknown paths. Extras and new intents
 * steer the page through evaluated script, configuration changes keep the same activity, and back
 * goes through the page script before the bridge's exit moves the task back.
 */
package com.fenmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Fresh {
	@Test public void launcherOpensJournalWhichServesOnlyItsAssets() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenmetix.app");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(JournalActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, next).setup().get();
		WebView web = web(journal);
		assertEquals("https://appassets.androidplatform.net/Fenmetix-journal.html#record", shadowOf(web).getLastLoadedUrl());

		// AppStart.fetch answers a request the way the WebView's handler would. The journal page
		// comes back as HTML with a Content-Security-Policy that limits scripts to the same
		// origin.
		WebResourceResponse page = AppStart.fetch(web, "https://appassets.androidplatform.net/Fenmetix-journal.html");
		assertEquals(200, page.getStatusCode());
		assertEquals("text/html", page.getMimeType());
		assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
		assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("journal/app.js"));
		assertEquals(200, AppStart.fetch(web, "https://appassets.androidplatform.net/journal/app.js").getStatusCode());
		// Another host gets 403. A path containing .. and a path outside the served files both get
		// 404, so the .. segment does not reach photos.js.
		assertEquals(403, AppStart.fetch(web, "https://example.com/Fenmetix-journal.html").getStatusCode());
		assertEquals(404, AppStart.fetch(web, "https://appassets.androidplatform.net/journal/../photos.js").getStatusCode());
		assertEquals(404, AppStart.fetch(web, "https://appassets.androidplatform.net/site/other.html").getStatusCode());
	}

	@Test public void tasksPageReachesTheOpenJournal() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("page", "tasks")).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("tasks", next.getStringExtra("page"));
		ActivityController<JournalActivity> journal = Robolectric.buildActivity(JournalActivity.class, new Intent()).setup();
		// The tasks extra reaches an already open journal through onNewIntent, which closes any
		// open modal and switches the page to the record view by script.
		journal.newIntent(next);
		assertEquals("document.querySelector('#close-modal')?.click();location.hash='record'",
				shadowOf(web(journal.get())).getLastEvaluatedJavascript());
	}

	@Test public void darkModeOrAWindowResizeKeepsTheJournalPageAndItsWork() {
		ActivityController<JournalActivity> journal = Robolectric.buildActivity(JournalActivity.class, new Intent()).setup();
		JournalActivity shown = journal.get();
		Configuration change = new Configuration(shown.getResources().getConfiguration());
		change.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
		// The assertSame below holds only if the activity handles the night-mode and
		// narrower-width changes itself. Otherwise Robolectric would recreate the activity and
		// return a new instance.
		journal.configurationChange(change);
		change = new Configuration(change);
		change.smallestScreenWidthDp /= 2;
		journal.configurationChange(change);
		assertSame(shown, journal.get());
	}

	@Test public void backRunsThePageScriptAndExitMovesTheTaskBack() throws Exception {
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, new Intent()).setup().get();
		// Back is handed to the page script, which calls FenmetixNative.exit(); calling exit
		// through the bridge moves the task to the back.
		journal.onBackPressed();
		assertTrue(shadowOf(web(journal)).getLastEvaluatedJavascript().contains("FenmetixNative.exit()"));
		bridge(journal, "exit");
		idle();
		assertTrue(shadowOf(journal).isTaskMovedToBack());
	}
}
