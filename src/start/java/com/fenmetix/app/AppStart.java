/*
 * Starts the app under Robolectric as Android does from its launcher icon and reports what shows:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.fenmetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fenmetix.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Uses Robolectric, so the run needs no device or emulator.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** A GET of url as the WebView would make it, answered by the activity's WebViewClient. */
	static WebResourceResponse fetch(WebView web, String url) {
		// Builds a GET request for url by hand and gives it to the WebViewClient that Robolectric
		// recorded, returning that client's answer.
		return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		});
	}

	@Test public void start() throws Exception {
		AndroidKeyStoreProvider.install();
		// The launcher intent is resolved from the manifest, as a tap on the icon would resolve
		// it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenmetix.app");
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// MainActivity is expected to have started the journal straight away, and that intent is
		// replayed into JournalActivity.
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity journal = Robolectric.buildActivity(JournalActivity.class, next).setup().get();
		// The WebView is taken as the first child of the content view's first child, so a change
		// to the journal's layout breaks this line.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) journal.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println("showing: " + journal.getClass().getName() + " (launched " + launch.getComponent().getShortClassName() + ")");
		System.out.println("page: " + url);
		WebResourceResponse page = fetch(web, url);
		System.out.println("fetched: HTTP " + page.getStatusCode() + " " + page.getMimeType() + ", " + page.getData().readAllBytes().length + " bytes");

		// The extra "page" makes MainActivity open on the album screen.
		Activity album = Robolectric.buildActivity(MainActivity.class, new Intent(journal, MainActivity.class).putExtra("page", "album")).setup().get();
		View screen = album.getWindow().getDecorView();
		// The view is never attached to a real screen, so it is measured and laid out by hand at
		// 1080×2000 before drawing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 2000);
		Bitmap bitmap = Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The fenmetix.root system property must name the project root, and the target directory
		// must exist.
		File png = new File(System.getProperty("fenmetix.root"), "target/album.png");
		try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("album screen: " + png);
		// This is reached only when nothing above throws.
		AndroidKeyStoreProvider.uninstall();
	}
}
