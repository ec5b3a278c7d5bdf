/*
 * Keeps a UsageTimeline up to date with which app is in the foreground, using system usage events
 * and an optional window hint from the caller. The constructor replays the last day of events to
 * choose a starting app. After that, each sample call reads the events newer than cursor, converts
 * their wall-clock times to elapsed time, and passes them to the timeline's step. cursor, windowAt
 * and lastWall carry wall-clock positions from one sample to the next.
 */
package com.fenmetix.app;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;

import com.fenmetix.core.UsageTimeline;

import java.util.ArrayList;
import java.util.Set;

final class ForegroundTracker {
  private final UsageStatsManager usage;
  private final UsageTimeline timeline;
  private long cursor;
  private long windowAt;
  private long lastWall;

  ForegroundTracker(Context context) {
    usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    long wall = System.currentTimeMillis();
    String initial = "";
    // Replay the last day of events to find the app currently in the foreground.
    UsageEvents history = Access.usageGranted(context) ? usage.queryEvents(wall - 24L * 60 * 60 * 1000, wall) : null;
    UsageEvents.Event event = new UsageEvents.Event();
    while (history != null && history.hasNextEvent()) {
      history.getNextEvent(event);
      // A background event clears the result only for the app currently held. After A foreground,
      // B foreground, A background, the result stays B.
      if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) initial = event.getPackageName();
      else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND && event.getPackageName().equals(initial)) initial = "";
    }
    cursor = wall;
    lastWall = wall;
    timeline = new UsageTimeline(SystemClock.elapsedRealtime(), initial);
  }

  long sample(String window, boolean active, Set<String> managed) {
    long wall = System.currentTimeMillis();
    long monotonic = SystemClock.elapsedRealtime();
    // The wall clock has moved backwards, so reading restarts at now and the window filter is
    // cleared; older timestamps would otherwise hide all new events.
    if (wall < lastWall) {
      cursor = wall;
      windowAt = 0;
    }
    ArrayList<UsageTimeline.Change> changes = new ArrayList<>();
    // Event timestamps are only mapped to elapsed time when the wall clock has not jumped.
    boolean clockReliable = Math.abs(wall - lastWall - (monotonic - timeline.last())) < 2000;
    // The query starts 1ms early so events sharing cursor's millisecond are returned; events at or
    // before cursor are then skipped. While inactive nothing is read and cursor jumps to now, so
    // events from that time are never replayed.
    UsageEvents events = active ? usage.queryEvents(Math.max(0, cursor - 1), wall) : null;
    UsageEvents.Event event = new UsageEvents.Event();
    long seen = cursor;
    if (!active) cursor = wall;
    while (events != null && events.hasNextEvent()) {
      events.getNextEvent(event);
      if (event.getTimeStamp() <= seen) continue;
      // cursor advances past every newer event, even ones filtered out below, so they are not read
      // again.
      cursor = Math.max(cursor, event.getTimeStamp());
      // Events older than the last window hint are ignored because the hint is more recent.
      if (event.getTimeStamp() < windowAt) continue;
      if (clockReliable && (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND || event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND)) {
        // An event's age is subtracted from the current elapsed time and never placed before the
        // timeline's last time. Wall 10000, event 9000 and elapsed 500000 give 499000; if the last
        // time is 499500, then 499500 is used.
        long at = Math.max(timeline.last(), monotonic - Math.max(0, wall - event.getTimeStamp()));
        changes.add(new UsageTimeline.Change(at, event.getPackageName(), event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND));
      }
    }
    if (window != null) {
      changes.add(new UsageTimeline.Change(monotonic, window, false));
      windowAt = wall;
    }
    lastWall = wall;
    return timeline.step(monotonic, changes, active, managed);
  }

  String current() { return timeline.foreground(); }
}
