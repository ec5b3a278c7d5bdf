/*
 * Base class for the app's Robolectric tests. Before each test it clears the Store and
 * JournalBudget singletons, FileProvider's root cache and GuardService's static status, and it
 * installs a keystore provider that is removed after the test. The static helpers drive the app
 * the way a user would: they find the journal WebView and its FenmetixNative bridge, search view
 * trees by visible text, click, and run the main looper so that queued work is done before
 * assertions. install registers fake launchable apps for tests that manage apps.
 */
package com.fenmetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenmetix.stubs.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Robolectric keeps the app's statics between tests: each test starts from fresh singletons. */
public abstract class Fresh {
	/**
	 * Nulling each static instance field makes the next get(...) build a new singleton from what
	 * is on disk, so in-memory state from an earlier test cannot leak in. StoreTest calls this
	 * method again mid-test to mimic a restart.
	 */
	@Before public void fresh() throws Exception {
		for (Class<?> type : new Class<?>[] { Store.class, JournalBudget.class }) {
			java.lang.reflect.Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// FileProvider caches its roots, and each test has its own cache folder.
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		// GuardService keeps its connection flag, fault text and last blocked package in statics,
		// so they are reset to a disconnected start with empty texts.
		GuardService.connected = false;
		GuardService.fault = "";
		GuardService.lastBlockedApp = "";
		// This is paired with uninstall() in keystore(), which runs after each test.
		AndroidKeyStoreProvider.install();
	}

	@After public void keystore() {
		AndroidKeyStoreProvider.uninstall();
	}

	/**
	 * This relies on the activity's layout: the content frame's first child is a container whose
	 * first child is the WebView. Any other layout makes the casts throw.
	 */
	static WebView web(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** Calls a method of the object the activity registered as FenmetixNative. */
	static Object bridge(Activity activity, String name, Object... args) throws Exception {
		Object bridge = shadowOf(web(activity)).getJavascriptInterface("FenmetixNative");
		// The first public method with a matching name is called, and argument types are not
		// checked, so overloads cannot be told apart. The looper is idled afterwards so that work
		// the method posts runs before the caller asserts.
		for (Method method : bridge.getClass().getMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				Object result = method.invoke(bridge, args);
				idle();
				return result;
			}
		throw new NoSuchMethodException(name);
	}

	/** The first view under root showing this text or content description. */
	static View find(View root, String text) {
		// The search is depth-first with the parent checked before its children. A view matches on
		// its TextView text or its content description, and the first match in child order wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (text.contentEquals(String.valueOf(root.getContentDescription()))) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no view shows " + text);
		view.performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on other threads included). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Each pass sleeps 50 ms of real time so that background threads can progress, then runs
		// main-looper tasks due within 1 ms. Up to 400 passes give about 20 seconds before the
		// final check fails.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Whether a window shows this text, such as GuardService's intercept page. */
	static boolean shown(String text) {
		android.view.WindowManager manager = RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class);
		// Every view added through the WindowManager is searched, which covers overlay windows
		// that belong to no activity.
		for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(manager)).getViews())
			if (find(view, text) != null) return true;
		return false;
	}

	/** An installed app with a launcher activity. */
	static void install(String pkg, String label) {
		ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		manager.installPackage(info);
		// The launcher activity is named pkg + ".Main" and has a MAIN/LAUNCHER filter and the
		// app's label. GuardServiceTest.front builds the same component name.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		manager.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		manager.addIntentFilterForActivity(main, filter);
	}
}
