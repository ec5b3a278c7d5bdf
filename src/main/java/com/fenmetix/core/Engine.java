/*
 * The app's rules as static functions over State. "today" is the local date, "now" elapsed
 * realtime in ms, "boot" the device's boot count. Refusals throw IllegalStateException or
 * IllegalArgumentException with a message meant for the user.
 */
package com.fenmetix.core;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Engine {
	/** Rewards earned in one day stop at 20 minutes. */
	public static final long DAILY_REWARD_CAP = 20 * 60_000L;
	/** One activation moves at most 5 minutes from the bank into active time. */
	public static final long ACTIVATION = 5 * 60_000L;

	private Engine() {
	}

	public static void sync(State s, LocalDate today, long now, int boot) {
		if (!today.toString().equals(s.day)) {
			// Rewards last one day: a new day restores the base time and drops the rest.
			s.day = today.toString();
			s.baseMs = s.dailyMinutes * 60_000L;
			s.activeMs = 0;
			s.bankMs = 0;
			s.earnedMs = 0;
		}
		State.Running run = s.running;
		if (run == null) return;
		if (!run.paused) {
			// After a reboot elapsed time restarts, so the time in between is unknown: keep what was
			// recorded and pause.
			if (boot == run.boot && now >= run.mark) run.doneMs = Math.min(length(run), run.doneMs + now - run.mark);
			else run.paused = true;
		}
		run.mark = now;
		run.boot = boot;
	}

	public static long remaining(State s) {
		return s.running == null ? 0 : Math.max(0, length(s.running) - s.running.doneMs);
	}

	public static boolean canEdit(State s, LocalDate today) {
		return !s.configured || !monday(today).equals(s.lockedWeek);
	}

	public static boolean claimed(State s, State.Task task, LocalDate today) {
		String last = s.claims.get(task.id);
		if (last == null) return false;
		LocalDate day = LocalDate.parse(last);
		return task.weekly ? monday(day).equals(monday(today)) : day.equals(today);
	}

	public static void start(State s, String taskId, LocalDate today, long now, int boot) {
		if (s.running != null) throw new IllegalStateException("已有任务正在进行，请先完成或放弃");
		State.Task task = null;
		for (State.Task candidate : s.tasks) if (candidate.id.equals(taskId)) task = candidate;
		if (task == null) throw new IllegalArgumentException("这个任务已不在本周计划中");
		if (claimed(s, task, today)) throw new IllegalStateException("这个任务已经领取过奖励了");
		if (s.earnedMs >= DAILY_REWARD_CAP) throw new IllegalStateException("今天的 20 分钟奖励已经领满，明天再来");
		State.Task copy = new State.Task(task.id, task.name, task.minutes, task.rewardMinutes, task.weekly);
		s.running = new State.Running(UUID.randomUUID().toString(), copy, false, "", 0, now, boot);
	}

	public static void pause(State s) {
		run(s).paused = true;
	}

	public static void resume(State s, long now, int boot) {
		State.Running run = run(s);
		run.paused = false;
		run.mark = now;
		run.boot = boot;
	}

	public static void attachPhoto(State s, String runId, String photo) {
		if (s.running == null || !s.running.id.equals(runId)) throw new IllegalStateException("这次任务已结束，照片未保存");
		s.running.photo = photo;
	}

	public static void claim(State s, LocalDate today, long wallMs) {
		State.Running run = run(s);
		if (remaining(s) > 0) throw new IllegalStateException("任务计时还没有结束");
		if (run.photo.isEmpty()) throw new IllegalStateException("请先保存一张完成照片");
		long reward = Math.max(0, Math.min(run.task.rewardMinutes * 60_000L, DAILY_REWARD_CAP - s.earnedMs));
		s.earnedMs += reward;
		s.bankMs += reward;
		s.claims.put(run.task.id, today.toString());
		s.memories.add(0, new State.Memory(run.photo, run.task.name, reward, wallMs));
		s.running = null;
	}

	public static void activate(State s) {
		if (s.bankMs <= 0) throw new IllegalStateException("还没有奖励时间，先去做一件小事");
		if (s.baseMs > 0) throw new IllegalStateException("基础额度用完后才能使用奖励");
		long amount = Math.min(ACTIVATION, s.bankMs);
		s.bankMs -= amount;
		s.activeMs += amount;
	}

	public static void confirmPlan(State s, LocalDate today, int daily, List<State.Task> tasks) {
		if (!canEdit(s, today)) throw new IllegalStateException("本周计划已确认，下周一才能修改");
		if (daily < 5 || daily > 180) throw new IllegalArgumentException("基础额度需在 5–180 分钟之间");
		if (tasks.isEmpty() || tasks.size() > 8) throw new IllegalArgumentException("请设置 1–8 个生活任务");
		for (State.Task task : tasks) {
			if (task.name == null || task.name.isBlank()) throw new IllegalArgumentException("请填写每个任务的名称");
			if (task.name.length() > 24) throw new IllegalArgumentException("任务名称最多 24 个字");
			if (task.minutes < 1 || task.minutes > 180) throw new IllegalArgumentException("任务时长需在 1–180 分钟之间");
			if (task.rewardMinutes < 1 || task.rewardMinutes > 20) throw new IllegalArgumentException("奖励时间需在 1–20 分钟之间");
		}
		// Time already used today stays used under the new daily amount.
		long used = Math.max(0, s.dailyMinutes * 60_000L - s.baseMs);
		s.dailyMinutes = daily;
		s.baseMs = Math.max(0, daily * 60_000L - used);
		s.tasks = new ArrayList<>(tasks);
		s.configured = true;
		s.lockedWeek = monday(today).toString();
	}

	/** Charges managed-app time: base time first, then active reward time. */
	public static void spend(State s, long ms) {
		long fromBase = Math.min(s.baseMs, Math.max(0, ms));
		s.baseMs -= fromBase;
		s.activeMs = Math.max(0, s.activeMs - (Math.max(0, ms) - fromBase));
	}

	private static State.Running run(State s) {
		if (s.running == null) throw new IllegalStateException("没有正在进行的任务");
		return s.running;
	}

	private static long length(State.Running run) {
		return run.task.minutes * 60_000L;
	}

	private static String monday(LocalDate day) {
		return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
	}
}
