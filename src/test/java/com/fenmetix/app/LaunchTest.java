package com.fenmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Fresh {
	private static WebResourceResponse fetch(WebView web, String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		return client.shouldInterceptRequest(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		});
	}

	@Test public void launcherOpensJournalWhichServesOnlyItsAssets() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenmetix.app");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(JournalActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, next).setup().get();
		WebView web = web(journal);
		assertEquals("https://appassets.androidplatform.net/Fenmetix-journal.html#record", shadowOf(web).getLastLoadedUrl());

		WebResourceResponse page = fetch(web, "https://appassets.androidplatform.net/Fenmetix-journal.html");
		assertEquals(200, page.getStatusCode());
		assertEquals("text/html", page.getMimeType());
		assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
		assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("journal/app.js"));
		assertEquals(200, fetch(web, "https://appassets.androidplatform.net/journal/app.js").getStatusCode());
		assertEquals(403, fetch(web, "https://example.com/Fenmetix-journal.html").getStatusCode());
		assertEquals(404, fetch(web, "https://appassets.androidplatform.net/journal/../photos.js").getStatusCode());
		assertEquals(404, fetch(web, "https://appassets.androidplatform.net/site/other.html").getStatusCode());
	}

	@Test public void tasksPageReachesTheOpenJournal() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("page", "tasks")).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("tasks", next.getStringExtra("page"));
		ActivityController<JournalActivity> journal = Robolectric.buildActivity(JournalActivity.class, new Intent()).setup();
		journal.newIntent(next);
		assertEquals("document.querySelector('#close-modal')?.click();location.hash='record'",
				shadowOf(web(journal.get())).getLastEvaluatedJavascript());
	}

	@Test public void backRunsThePageScriptAndExitMovesTheTaskBack() throws Exception {
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, new Intent()).setup().get();
		journal.onBackPressed();
		assertTrue(shadowOf(web(journal)).getLastEvaluatedJavascript().contains("FenmetixNative.exit()"));
		bridge(journal, "exit");
		idle();
		assertTrue(shadowOf(journal).isTaskMovedToBack());
	}
}
