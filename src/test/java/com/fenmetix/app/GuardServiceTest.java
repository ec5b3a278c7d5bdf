/*
 * Tests GuardService through its lifecycle and accessibility callbacks. connect() installs two
 * fake apps, marks the video app as managed, enables the journal budget and connects the service.
 * Each test then switches the foreground window by event and advances the main looper in whole
 * seconds, checking how much time was charged and whether the intercept page is shown.
 */
package com.fenmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest extends Fresh {
	private static final String VIDEO = "com.example.video";
	private final Context app = RuntimeEnvironment.getApplication();
	private JournalBudget budget;
	private ServiceController<GuardService> controller;

	@Before public void connect() {
		install(VIDEO, "短视频");
		install("com.example.notes", "笔记");
		Store.get(app).change(s -> s.managed.add(VIDEO));
		budget = JournalBudget.get(app);
		budget.enable();
		controller = Robolectric.buildService(GuardService.class).create();
		controller.get().onServiceConnected();
		seconds(1);
	}

	private static void seconds(int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count));
	}

	/** The main activity of this app comes to the front. */
	private void front(String pkg) {
		window(pkg, pkg + ".Main");
	}

	/**
	 * Sends a TYPE_WINDOW_STATE_CHANGED event, the kind the system emits when a window comes up,
	 * naming the package and class that own it.
	 */
	private void window(String pkg, String className) {
		android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent.obtain(
				android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setClassName(className);
		controller.get().onAccessibilityEvent(event);
	}

	@Test public void managedTimeIsChargedAndTheInterceptPageShowsWhenSpent() {
		front(VIDEO);
		// A keyboard's window opens over the app, which stays in front.
		window("com.example.keyboard", "android.inputmethodservice.SoftInputWindow");
		// The test expects 9 000 ms charged to the journal budget over 10 s of looper time, so the
		// keyboard window did not stop the charging of the video app.
		seconds(10);
		assertEquals(9_000, budget.used());
		assertTrue(GuardService.healthy());
		// Reconciling with today's date and 30 × 60 000 − 2 000 = 1 798 000 ms raises used time so
		// that only 2 000 ms of the 30-minute budget remain. The next 3 s exhaust it, and the
		// balance reads 0 while the video app is blocked.
		budget.reconcile(LocalDate.now().toString(), 30 * 60_000L - 2_000);
		seconds(3);
		assertEquals(0, budget.balance());
		assertTrue(shown("今天的时间用完啦"));
		assertEquals(VIDEO, GuardService.lastBlockedApp);
		// Bringing an unmanaged app to the front removes the intercept page, and destroying the
		// service clears its connected flag.
		front("com.example.notes");
		seconds(2);
		assertFalse(shown("今天的时间用完啦"));
		controller.destroy();
		assertFalse(GuardService.connected);
	}

	@Test public void nothingIsChargedWithTheScreenOffOrForAnotherApp() {
		front("com.example.notes");
		seconds(5);
		assertEquals(0, budget.used());
		front(VIDEO);
		// With the managed app in front but the screen reported off, no time is charged either.
		shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
		seconds(5);
		assertEquals(0, budget.used());
	}

	@Test public void legacyModeChargesTheEngineQuota() throws Exception {
		// Dropping the enabled budget singleton and clearing its preferences turns the journal
		// budget off, so the Store's base time is charged instead: 4 s of looper time take 3 000
		// ms off the 30-minute base.
		java.lang.reflect.Field field = JournalBudget.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
		app.getSharedPreferences("fenmetix-journal-budget", Context.MODE_PRIVATE).edit().clear().commit();
		front(VIDEO);
		seconds(4);
		assertEquals(30 * 60_000L - 3_000, Store.get(app).snapshot().baseMs);
	}

	@Test public void displayCheckShowsThePageWithoutCharging() {
		// The display check shows the intercept page without charging, keeps it up across 3 s, and
		// removes it once fenmetixForeground() is called.
		GuardService.showDisplayCheck();
		assertTrue(shown("拦截页显示正常"));
		seconds(3);
		assertTrue(shown("拦截页显示正常"));
		assertEquals(0, budget.used());
		GuardService.fenmetixForeground();
		assertFalse(shown("拦截页显示正常"));
	}
}
