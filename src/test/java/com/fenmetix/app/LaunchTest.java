package com.fenmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Fresh {
	@Test public void launcherOpensJournalPage() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fenmetix.app");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(JournalActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, next).setup().get();
		WebView web = Fresh.web(journal);
		assertEquals("https://appassets.androidplatform.net/Fenmetix-journal.html#record", shadowOf(web).getLastLoadedUrl());
	}
}
