/*
 * The whole app state as plain mutable fields. Store keeps it encoded (StateCodec) and changes it
 * only through Engine. Times are milliseconds unless a name says minutes; days are ISO dates.
 */
package com.fenmetix.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class State {
	public boolean configured;
	public int dailyMinutes = 30;
	/** ISO date of the last sync; a new day resets the day's time. */
	public String day = "";
	public long baseMs, activeMs, bankMs, earnedMs;
	public LinkedHashSet<String> managed = new LinkedHashSet<>();
	public ArrayList<Task> tasks = new ArrayList<>();
	/** Task id to the ISO date of its last claim. */
	public LinkedHashMap<String, String> claims = new LinkedHashMap<>();
	/** Newest first. */
	public ArrayList<Memory> memories = new ArrayList<>();
	public Running running;
	/** ISO Monday of the week whose plan is confirmed. */
	public String lockedWeek = "";

	public static final class Task {
		public final String id, name;
		public final int minutes, rewardMinutes;
		public final boolean weekly;

		public Task(String id, String name, int minutes, int rewardMinutes, boolean weekly) {
			this.id = id;
			this.name = name;
			this.minutes = minutes;
			this.rewardMinutes = rewardMinutes;
			this.weekly = weekly;
		}
	}

	public static final class Running {
		public final String id;
		public final Task task;
		public boolean paused;
		/** "" until a photo is attached. */
		public String photo;
		public long doneMs;
		/** Elapsed-realtime ms and boot count at the last sync. */
		public long mark;
		public int boot;

		public Running(String id, Task task, boolean paused, String photo, long doneMs, long mark, int boot) {
			this.id = id;
			this.task = task;
			this.paused = paused;
			this.photo = photo;
			this.doneMs = doneMs;
			this.mark = mark;
			this.boot = boot;
		}
	}

	public static final class Memory {
		public final String photo, taskName;
		public final long rewardMs, at;

		public Memory(String photo, String taskName, long rewardMs, long at) {
			this.photo = photo;
			this.taskName = taskName;
			this.rewardMs = rewardMs;
			this.at = at;
		}
	}
}
