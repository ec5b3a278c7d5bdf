/*
 * The accessibility service that rations managed apps. It hears window changes, and every second
 * asks ForegroundTracker how long a managed app was in front while the screen was on and
 * unlocked; that time is charged to the journal budget once the journal is in use, else to the
 * Engine quota. A managed app in front with no time left gets the intercept page, an overlay
 * window with the managed apps' icons. The statics tell the screens how the service is doing.
 */
package com.fenmetix.app;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.fenmetix.core.Engine;
import com.fenmetix.core.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class GuardService extends AccessibilityService {
	static volatile boolean connected;
	/** "" while the service works; otherwise what went wrong. */
	static volatile String fault = "";
	/** The managed app last intercepted in this run, "" for none. */
	static volatile String lastBlockedApp = "";
	private static volatile long lastTick = -1;
	private static GuardService instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ForegroundTracker tracker;
	/** Package of the latest activity window change since the last tick, null for none. */
	private String window;
	private View overlay;
	/** The overlay shown is a display check: it stays until a button or our own screen hides it. */
	private boolean check;

	private final Runnable tick = new Runnable() {
		@Override public void run() {
			try {
				boolean active = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()
						&& !((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked();
				Store store = Store.get(GuardService.this);
				JournalBudget budget = JournalBudget.get(GuardService.this);
				String hint = window;
				window = null;
				State state = store.snapshot();
				long spent = tracker.sample(hint, active, state.managed);
				boolean journal = budget.enabled();
				if (spent > 0) {
					if (journal) budget.spend(spent);
					else {
						store.change(s -> Engine.spend(s, spent));
						state = store.snapshot();
					}
				}
				String app = tracker.current();
				// In the legacy mode managed apps also rest while a task is timed.
				boolean out = journal ? budget.balance() == 0 : state.running != null || state.baseMs + state.activeMs == 0;
				if (active && out && state.managed.contains(app)) {
					lastBlockedApp = app;
					show(state.managed, "今天的时间用完啦", "做件生活里的小事，攒一点奖励时间再回来。");
				} else if (!check) hide();
				fault = "";
				lastTick = SystemClock.elapsedRealtime();
			} catch (RuntimeException error) {
				fault = "管控服务计时出错";
			}
			handler.postDelayed(this, 1_000L);
		}
	};

	static boolean healthy() {
		return connected && fault.isEmpty() && lastTick >= 0 && SystemClock.elapsedRealtime() - lastTick < 5_000L;
	}

	/** Our own screen is in front: the intercept page goes away. */
	static void fenmetixForeground() {
		if (instance != null) instance.hide();
	}

	/** Shows the intercept page as a test; no budget changes. */
	static void showDisplayCheck() {
		GuardService service = instance;
		if (service == null) return;
		service.show(Store.get(service).snapshot().managed, "拦截页显示正常", "时间用完时，受管应用前会出现这一页。");
		service.check = true;
	}

	@Override protected void onServiceConnected() {
		super.onServiceConnected();
		tracker = new ForegroundTracker(this);
		instance = this;
		fault = "";
		connected = true;
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	@Override public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null || event.getClassName() == null) return;
		// Only an activity's window brings its app to the front; a keyboard, the notification shade,
		// a dialog or this service's own page opens over the app that stays in front.
		try {
			getPackageManager().getActivityInfo(new ComponentName(event.getPackageName().toString(), event.getClassName().toString()), 0);
			window = event.getPackageName().toString();
		} catch (PackageManager.NameNotFoundException notAnActivity) { }
	}

	@Override public void onInterrupt() {
	}

	@Override public void onDestroy() {
		connected = false;
		handler.removeCallbacks(tick);
		hide();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private void show(Set<String> managed, String heading, String note) {
		if (overlay != null) return;
		List<Drawable> icons = new ArrayList<>();
		for (String app : managed)
			try { icons.add(getPackageManager().getApplicationIcon(app)); } catch (PackageManager.NameNotFoundException ignored) { }
		LinearLayout page = Screen.column(this);
		page.setGravity(Gravity.CENTER);
		page.setBackgroundColor(Screen.PAPER);
		page.setPadding(Screen.dp(this, 28), Screen.dp(this, 28), Screen.dp(this, 28), Screen.dp(this, 28));
		Screen.add(page, new AppOrbit(this, icons), 0);
		Screen.add(page, Screen.text(this, heading, 26, Screen.INK, true), 24);
		Screen.label(page, note);
		Screen.add(page, Screen.button(this, "回到 攒时光", true, () -> leave(new Intent(this, MainActivity.class).putExtra("page", "tasks"))), 28);
		Screen.add(page, Screen.button(this, "回到桌面", false, () -> leave(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))), 12);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, -1,
				WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE);
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(page, params);
		overlay = page;
	}

	private void leave(Intent intent) {
		hide();
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private void hide() {
		check = false;
		if (overlay == null) return;
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
		overlay = null;
	}
}
