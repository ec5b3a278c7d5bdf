/*
 * Which app is in front over elapsed time, fed with foreground/background changes. step returns
 * how long a managed app held the foreground since the last step.
 */
package com.fenmetix.core;

import java.util.List;
import java.util.Set;

public final class UsageTimeline {
	private long last;
	private String foreground;

	public UsageTimeline(long start, String initial) {
		last = start;
		foreground = initial == null ? "" : initial;
	}

	public long last() {
		return last;
	}

	public String foreground() {
		return foreground;
	}

	/**
	 * Walks the changes in order, each placed within [last, now] and never before the one before
	 * it. Returns the ms in (last, now] during which a managed app was in front, 0 while inactive.
	 */
	public long step(long now, List<Change> changes, boolean active, Set<String> managed) {
		now = Math.max(now, last);
		long at = last, spent = 0;
		for (Change change : changes) {
			long time = Math.min(now, Math.max(at, change.at));
			if (active && managed.contains(foreground)) spent += time - at;
			at = time;
			// A background change clears the foreground only for the app held now.
			if (!change.background) foreground = change.packageName;
			else if (change.packageName.equals(foreground)) foreground = "";
		}
		if (active && managed.contains(foreground)) spent += now - at;
		last = now;
		return spent;
	}

	public static final class Change {
		final long at;
		final String packageName;
		final boolean background;

		public Change(long at, String packageName, boolean background) {
			this.at = at;
			this.packageName = packageName;
			this.background = background;
		}
	}
}
