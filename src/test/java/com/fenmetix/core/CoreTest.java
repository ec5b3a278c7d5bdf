/*
 * Drives the core engine through its static calls on a shared State: planning a week, starting,
 * syncing, pausing and claiming tasks, spending and activating banked time, then the StateCodec
 * byte round trip and UsageTimeline's foreground accounting. Most tests begin from planned() and
 * steer time only through explicit clock values and a trailing number passed to Engine.sync, which
 * the first test shows pauses a run when it changes, so no real clock is read.
 */
package com.fenmetix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CoreTest {
	/**
	 * Known week dates: its Monday is 2026-12-14, plusDays(4) is the Sunday and plusDays(5) the
	 * next Monday.
	 */
	private static final LocalDate WEDNESDAY = LocalDate.of(2026, 12, 16);
	private static final long MINUTE = 60_000L;

	private static State planned() {
		State s = new State();
		Engine.sync(s, WEDNESDAY, 0, 1);
		// Task arguments, as later tests show: id, name, minutes of work (1–180), reward minutes
		// (1–20) and a weekly flag; tidy is the weekly one.
		Engine.confirmPlan(s, WEDNESDAY, 30, List.of(new State.Task("read", "读书", 10, 15, false),
				new State.Task("tidy", "整理", 5, 10, true)));
		return s;
	}

	/** Runs a task to its end with a photo and claims it. */
	private static void finish(State s, String task, LocalDate day) {
		Engine.start(s, task, day, 0, 1);
		// Ten minutes covers either planned task, since read needs 10 and tidy 5; claim then also
		// needs the photo on this run's id.
		Engine.sync(s, day, 10 * MINUTE, 1);
		Engine.attachPhoto(s, s.running.id, task + ".jpg");
		Engine.claim(s, day, 1234);
	}

	@Test public void syncRollsTheDayAndPausesAfterAReboot() {
		State s = planned();
		Engine.start(s, "read", WEDNESDAY, 0, 1);
		Engine.sync(s, WEDNESDAY, 30_000, 1);
		assertEquals(30_000, s.running.doneMs);
		// The number changing from 1 to 2 pauses the run and keeps the 30 s done, even though the
		// clock went back to 5 s.
		Engine.sync(s, WEDNESDAY, 5_000, 2);
		assertTrue(s.running.paused);
		assertEquals(30_000, s.running.doneMs);
		// While paused, clock progress adds nothing.
		Engine.sync(s, WEDNESDAY, 50_000, 2);
		assertEquals(30_000, s.running.doneMs);
		Engine.resume(s, 50_000, 2);
		Engine.sync(s, WEDNESDAY, 999 * MINUTE, 2);
		// Far past the 10 minutes of work, remaining stops at zero instead of going negative.
		assertEquals(0, Engine.remaining(s));

		s.bankMs = s.activeMs = s.earnedMs = MINUTE;
		s.baseMs = 0;
		// The next day refills base to the planned 30 minutes and zeroes bank, active and earned
		// time.
		Engine.sync(s, WEDNESDAY.plusDays(1), 1_000 * MINUTE, 2);
		assertEquals(30 * MINUTE, s.baseMs);
		assertEquals(0, s.bankMs + s.activeMs + s.earnedMs);
	}

	@Test public void startRefusesARunningUnknownClaimedOrCappedTask() {
		State s = planned();
		assertThrows(IllegalArgumentException.class, () -> Engine.start(s, "nope", WEDNESDAY, 0, 1));
		Engine.start(s, "read", WEDNESDAY, 0, 1);
		assertThrows(IllegalStateException.class, () -> Engine.start(s, "tidy", WEDNESDAY, 0, 1));
		// Clearing running by hand lets another task start without ending read.
		s.running = null;
		finish(s, "tidy", WEDNESDAY);
		// A weekly task stays claimed all week, a daily one only for the day.
		assertThrows(IllegalStateException.class, () -> Engine.start(s, "tidy", WEDNESDAY.plusDays(4), 0, 1));
		// plusDays(5) is Monday, so the weekly claim has lapsed.
		assertFalse(Engine.claimed(s, s.tasks.get(1), WEDNESDAY.plusDays(5)));
		finish(s, "read", WEDNESDAY);
		assertThrows(IllegalStateException.class, () -> Engine.start(s, "read", WEDNESDAY, 0, 1));
		assertFalse(Engine.claimed(s, s.tasks.get(0), WEDNESDAY.plusDays(1)));
		s.claims.clear();
		// With the claims emptied, read is still refused today, which the test name ties to the
		// capped reward.
		assertThrows(IllegalStateException.class, () -> Engine.start(s, "read", WEDNESDAY, 0, 1));
	}

	@Test public void claimPaysTheRewardUpToTheDailyCap() {
		State s = planned();
		Engine.start(s, "read", WEDNESDAY, 0, 1);
		assertThrows(IllegalStateException.class, () -> Engine.claim(s, WEDNESDAY, 0));
		Engine.sync(s, WEDNESDAY, 10 * MINUTE, 1);
		assertThrows(IllegalStateException.class, () -> Engine.claim(s, WEDNESDAY, 0));
		// The photo must name the current run's id.
		assertThrows(IllegalStateException.class, () -> Engine.attachPhoto(s, "another run", "a.jpg"));
		Engine.attachPhoto(s, s.running.id, "a.jpg");
		Engine.claim(s, WEDNESDAY, 1234);
		assertEquals(15 * MINUTE, s.bankMs);
		finish(s, "tidy", WEDNESDAY);
		// tidy's 10-minute reward is cut to 5 here, so the day's earnings stop at 20 minutes;
		// memories.get(0) is the newest claim.
		assertEquals(20 * MINUTE, s.earnedMs);
		assertEquals(20 * MINUTE, s.bankMs);
		assertEquals(5 * MINUTE, s.memories.get(0).rewardMs);
		assertEquals("整理", s.memories.get(0).taskName);
		assertNull(s.running);
	}

	@Test public void activationNeedsTheBaseTimeUsedUp() {
		State s = planned();
		assertThrows(IllegalStateException.class, () -> Engine.activate(s));
		s.bankMs = 7 * MINUTE;
		// Banked time alone is not enough while the 30-minute base is unspent.
		assertThrows(IllegalStateException.class, () -> Engine.activate(s));
		Engine.spend(s, 30 * MINUTE);
		// Each activation moves at most 5 minutes from bank to active: 7 gives 5 active and 2
		// left; later 4 + 2 = 6 empties the bank.
		Engine.activate(s);
		assertEquals(5 * MINUTE, s.activeMs);
		assertEquals(2 * MINUTE, s.bankMs);
		Engine.spend(s, MINUTE);
		assertEquals(4 * MINUTE, s.activeMs);
		Engine.activate(s);
		assertEquals(6 * MINUTE, s.activeMs);
		assertEquals(0, s.bankMs);
	}

	@Test public void planKeepsItsRangesAndLocksUntilMonday() {
		State s = new State();
		Engine.sync(s, WEDNESDAY, 0, 1);
		State.Task task = new State.Task("a", "读书", 10, 5, false);
		// Base minutes must lie in 5–180, and the task list in 1–8 entries.
		assertThrows(IllegalArgumentException.class, () -> Engine.confirmPlan(s, WEDNESDAY, 4, List.of(task)));
		assertThrows(IllegalArgumentException.class, () -> Engine.confirmPlan(s, WEDNESDAY, 181, List.of(task)));
		assertThrows(IllegalArgumentException.class, () -> Engine.confirmPlan(s, WEDNESDAY, 30, List.of()));
		assertThrows(IllegalArgumentException.class, () -> Engine.confirmPlan(s, WEDNESDAY, 30, new ArrayList<>(java.util.Collections.nCopies(9, task))));
		// Blank or 25-character names, 181 minutes of work and rewards of 21 or 0 are each
		// refused.
		for (State.Task bad : List.of(new State.Task("b", " ", 10, 5, false), new State.Task("b", "一".repeat(25), 10, 5, false),
				new State.Task("b", "x", 181, 5, false), new State.Task("b", "x", 10, 21, false), new State.Task("b", "x", 10, 0, false)))
			assertThrows(IllegalArgumentException.class, () -> Engine.confirmPlan(s, WEDNESDAY, 30, List.of(bad)));
		// Refused plans leave the state unconfigured.
		assertFalse(s.configured);

		Engine.spend(s, 10 * MINUTE);
		Engine.confirmPlan(s, WEDNESDAY, 60, List.of(task));
		// Time spent before planning comes off the new base: 60 − 10 = 50 minutes.
		assertEquals(50 * MINUTE, s.baseMs);
		assertEquals("2026-12-14", s.lockedWeek);
		// The plan stays locked through Sunday and unlocks on Monday.
		assertFalse(Engine.canEdit(s, WEDNESDAY.plusDays(4)));
		assertThrows(IllegalStateException.class, () -> Engine.confirmPlan(s, WEDNESDAY.plusDays(4), 30, List.of(task)));
		assertTrue(Engine.canEdit(s, WEDNESDAY.plusDays(5)));
	}

	@Test public void codecRoundTripsAFullStateAndRefusesDamagedBytes() throws IOException {
		State s = planned();
		s.managed.addAll(Set.of("com.example.video"));
		finish(s, "read", WEDNESDAY);
		Engine.start(s, "tidy", WEDNESDAY, 5, 1);
		Engine.pause(s);
		Engine.attachPhoto(s, s.running.id, "b.jpg");
		byte[] bytes = StateCodec.encode(s);
		State back = StateCodec.decode(bytes);
		// Encoding is deterministic, so re-encoding the decoded state gives the same bytes.
		assertArrayEquals(bytes, StateCodec.encode(back));
		assertEquals("tidy", back.running.task.id);
		assertTrue(back.running.paused);
		assertEquals("读书", back.memories.get(0).taskName);
		assertEquals(WEDNESDAY.toString(), back.claims.get("read"));
		assertEquals(s.lockedWeek, back.lockedWeek);
		assertThrows(IOException.class, () -> StateCodec.decode(Arrays.copyOf(bytes, bytes.length - 3)));
		// Truncated, lengthened or altered bytes are each rejected with IOException.
		assertThrows(IOException.class, () -> StateCodec.decode(Arrays.copyOf(bytes, bytes.length + 1)));
		bytes[3] = 9;
		assertThrows(IOException.class, () -> StateCodec.decode(bytes));
	}

	@Test public void timelineCountsManagedForegroundTimeOnly() {
		UsageTimeline timeline = new UsageTimeline(1_000, "video");
		Set<String> managed = Set.of("video", "game");
		List<UsageTimeline.Change> changes = List.of(new UsageTimeline.Change(3_000, "notes", false),
				new UsageTimeline.Change(4_000, "video", true), new UsageTimeline.Change(6_000, "game", false),
				new UsageTimeline.Change(7_000, "notes", true));
		// video 1–3 s, notes 3–6 s (video's late background is ignored), game 6–10 s.
		assertEquals(6_000, timeline.step(10_000, changes, true, managed));
		assertEquals("game", timeline.foreground());
		// A false flag counts none of the 10–15 s interval.
		assertEquals(0, timeline.step(15_000, List.of(), false, managed));
		// A background event for video, which is not foreground, leaves game counting 15–17 s.
		assertEquals(2_000, timeline.step(17_000, List.of(new UsageTimeline.Change(500, "video", false)), true, managed));
		assertEquals(17_000, timeline.last());
	}
}
