/*
 * The journal's daily budget of managed-app time, kept in SharedPreferences. The day's used time
 * starts at 0 on a new day; the allowance is the Store state's dailyMinutes.
 */
package com.fenmetix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

final class JournalBudget {
	private static JournalBudget instance;
	private final Context context;
	private final SharedPreferences prefs;

	static synchronized JournalBudget get(Context c) {
		if (instance == null) instance = new JournalBudget(c.getApplicationContext());
		return instance;
	}

	private JournalBudget(Context c) {
		context = c;
		prefs = c.getSharedPreferences("fenmetix-journal-budget", Context.MODE_PRIVATE);
	}

	/** The journal is in use: GuardService rations by this budget from now on. */
	synchronized void enable() {
		prefs.edit().putBoolean("enabled", true).apply();
	}

	synchronized boolean enabled() {
		return prefs.getBoolean("enabled", false);
	}

	synchronized void spend(long ms) {
		prefs.edit().putLong("used", used() + ms).apply();
	}

	/** Takes the page's own count of time spent away today when it is the larger. */
	synchronized void reconcile(String day, long windowSpentMs) {
		long used = used();
		if (LocalDate.now().toString().equals(day) && windowSpentMs > used) prefs.edit().putLong("used", windowSpentMs).apply();
	}

	synchronized long used() {
		String today = LocalDate.now().toString();
		if (!today.equals(prefs.getString("day", ""))) prefs.edit().putString("day", today).putLong("used", 0).apply();
		return prefs.getLong("used", 0);
	}

	long balance() {
		return Math.max(0, Store.get(context).snapshot().dailyMinutes * 60_000L - used());
	}
}
