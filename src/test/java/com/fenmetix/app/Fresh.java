package com.fenmetix.app;

import com.fenmetix.stubs.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;

/** Robolectric keeps the app's statics between tests: each test starts from fresh singletons. */
public abstract class Fresh {
	@Before public void fresh() throws Exception {
		for (Class<?> type : new Class<?>[] { Store.class, JournalBudget.class }) {
			java.lang.reflect.Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		GuardService.connected = false;
		GuardService.fault = "";
		GuardService.lastBlockedApp = "";
		AndroidKeyStoreProvider.install();
	}

	static android.webkit.WebView web(android.app.Activity activity) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		return (android.webkit.WebView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@After public void keystore() {
		AndroidKeyStoreProvider.uninstall();
	}
}
