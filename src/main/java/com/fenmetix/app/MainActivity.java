/*
 * Hosts an older screen that stays open only when it is launched with a "page" extra of "album".
 * Every other launch is forwarded to JournalActivity, and this activity then finishes. While it
 * stays, render() rebuilds the whole view tree from a Store snapshot, using the page field to pick
 * a builder for home, tasks, the running task, success, album, weekly plan or settings. A
 * one-second ticker on the main handler pushes a no-op change through the store. It then either
 * re-renders, when the state signature has changed, or only refreshes the numeric text views. A
 * task photo comes from the camera or a document picker, is imported on a single background
 * worker, and is then linked to the running task through Engine.attachPhoto.
 */
package com.fenmetix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenmetix.core.Engine;
import com.fenmetix.core.State;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 旧版页面，只为相册入口保留；其余入口转到新版手账。 */
public final class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a picked
     * document from a camera capture and ignore any other result.
     */
    private static final int PICK_PHOTO = 100;
    private static final int TAKE_PHOTO = 101;
    /**
     * Bound to the main looper, so the ticker and the render it triggers always run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so photo imports run one at a time and off the UI thread. onDestroy shuts
     * it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store;
    private PhotoStore photos;
    /**
     * Key that selects the page builder in render(). Any unknown value falls back to "home" and is
     * rewritten to it.
     */
    private String page = "home";
    /**
     * Signature of the state the current views were built from. The ticker compares against it to
     * decide between a full render and a numbers-only update.
     */
    private String signature = "";
    /**
     * Empty means the last store call succeeded. A non-empty value is shown on the settings page,
     * changes the permission line, and slows the ticker to five seconds.
     */
    private String activityFault = "";
    /**
     * True only between onResume and onPause. The ticker checks it both before working and before
     * rescheduling itself.
     */
    private boolean active;
    /**
     * Filter chosen on the tasks page. When true, claimed tasks, and every task once the daily cap
     * is reached, are hidden.
     */
    private boolean onlyAvailable;
    /**
     * Set while the worker imports a photo. It disables the photo and claim buttons, makes
     * pickPhoto and takePhoto return early, and is cleared on the UI thread.
     */
    private boolean photoBusy;
    private String photoMessage = "";
    /**
     * Absolute path of the temp file the camera is told to write into. An empty value means no
     * capture is pending.
     */
    private String cameraPath = "";
    /**
     * Editable copy of the weekly tasks on the plan page. Numbers are kept as raw strings, so
     * half-typed values survive until confirmPlan parses them.
     */
    private final ArrayList<Draft> draft = new ArrayList<>();
    private String draftDaily = "30";
    /**
     * Once true, plan() stops reloading the draft from state, so user edits persist across
     * renders. A confirmed plan resets it.
     */
    private boolean draftLoaded;
    private LinearLayout body;
    /**
     * These view references are filled in by the page builders and nulled at the start of every
     * render. updateNumbers writes only to the ones the current page created.
     */
    private TextView permissionValue;
    private TextView timerValue;
    private TextView activeValue;
    private TextView bankValue;
    private TextView usageValue;
    private TimerDial taskDial;
    private TimerDial homeDial;
    private LinearLayout homeHero;
    /**
     * Periodic refresh that runs only while the activity is resumed.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // store stays null when onCreate failed to open it, so the ticker does nothing in that
            // case.
            if (!active || store == null) return;
            try {
                // An empty change, so whatever the store does on every change runs once per tick.
                // A RuntimeException from it is treated as a storage fault.
                store.change(state -> {});
                activityFault = "";
                State state = store.snapshot();
                String next = stateSignature(state);
                // A full rebuild happens only when layout-relevant state differs. For example, a
                // running timer reaching zero flips the "remaining == 0" part of the signature, so
                // the page switches from the dial to the photo step.
                if (!next.equals(signature)) render();
                else updateNumbers(state);
            } catch (RuntimeException e) {
                // Records whether this is the first failure in a run of failures, so the toast
                // appears once rather than on every retry.
                boolean first = activityFault.isEmpty();
                activityFault = "本机保存暂时失败，请检查存储空间。正在重试，这段时间可能无法可靠计时。";
                // If even rendering fails, the view tree is replaced with the static fatal card.
                try { render(); } catch (RuntimeException ignored) { fatal(activityFault); }
                if (first) Toast.makeText(MainActivity.this, activityFault, Toast.LENGTH_LONG).show();
            }
            // Reschedules every 1,000 ms normally and every 5,000 ms while a fault is recorded. It
            // stops once onPause has cleared active.
            if (active) handler.postDelayed(this, activityFault.isEmpty() ? 1_000L : 5_000L);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Non-album launches leave immediately, so none of the state below is set up for them.
        if (!isLegacyAlbum(getIntent())) { openJournal(getIntent()); return; }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Restored instance state takes precedence. route() runs only on a fresh start, so the
        // launching intent cannot override a restored page.
        if (saved != null) {
            page = saved.getString("page", "home");
            cameraPath = saved.getString("camera", "");
            draftDaily = saved.getString("daily", "30");
            ArrayList<String> rows = saved.getStringArrayList("draft");
            if (rows != null) for (String row : rows) {
                // The -1 limit keeps trailing empty fields, so a draft with an empty name still
                // splits into five parts. Rows that do not have exactly five parts are dropped.
                // The fields are id, name, minutes, reward, and "1" for weekly.
                String[] v = row.split("\u001f", -1);
                if (v.length == 5) draft.add(new Draft(v[0], v[1], v[2], v[3], v[4].equals("1")));
            }
            draftLoaded = saved.getBoolean("draftLoaded", false);
        } else route(getIntent());
        try {
            // Any RuntimeException from opening the store, creating PhotoStore or the first render
            // leaves the fatal screen in place of the normal UI.
            store = Store.get(this); photos = new PhotoStore(this);
            // With no path in the saved bundle, falls back to the file name takePhoto recorded in
            // preferences before launching the camera.
            if (cameraPath.isEmpty()) {
                String pending = getSharedPreferences("fenmetix-media", MODE_PRIVATE).getString("camera", "");
                // The pattern admits only letters, digits and hyphens between "task-" and ".jpg".
                // A stored value without path separators can only resolve to a file inside
                // cache/camera.
                if (pending.matches("task-[a-zA-Z0-9-]+\\.jpg")) cameraPath = new File(new File(getCacheDir(), "camera"), pending).getAbsolutePath();
            }
            render();
        } catch (RuntimeException e) { fatal(e.getMessage()); }
    }
    @Override protected void onResume() {
        // Marks the screen active before any render, so the ticker rescheduled below is allowed to
        // run.
        super.onResume(); active = true; GuardService.fenmetixForeground();
        // Refreshes through a no-op change on resume. Success clears any earlier fault. Failure
        // records a shorter fault message but still renders, so the user sees it.
        if (store != null) { try { store.change(s -> {}); activityFault = ""; render(); } catch (RuntimeException e) { activityFault = "本机保存暂时失败，请检查存储空间。正在重试。"; render(); }
        // Removes any pending ticker first, so only one is ever queued.
        handler.removeCallbacks(ticker); handler.postDelayed(ticker, 1_000L); }
    }
    /**
     * Stops the ticker when the activity leaves the foreground. Clearing active also stops a
     * ticker that is already running from rescheduling.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(ticker); super.onPause(); }
    /**
     * shutdown() lets an import already queued finish but accepts no new ones. The worker's UI
     * callback checks isDestroyed before rendering.
     */
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        // A new intent that is not for the album forwards to the journal and finishes this
        // instance too.
        if (!isLegacyAlbum(intent)) { openJournal(intent); return; }
        route(intent);
        // store is null if onCreate failed, in which case the fatal screen stays.
        if (store != null) render();
    }
    @Override protected void onSaveInstanceState(Bundle out) {
        // Saves page, pending camera path and plan draft, so rotation or recreation during editing
        // or a capture keeps them.
        super.onSaveInstanceState(out); out.putString("page", page); out.putString("camera", cameraPath); out.putString("daily", draftDaily);
        ArrayList<String> rows = new ArrayList<>();
        // Removes the separator character from names, so a name cannot add extra fields when
        // onCreate splits the row.
        for (Draft d : draft) rows.add(String.join("\u001f", d.id, d.name.replace("\u001f", ""), d.minutes, d.reward, d.weekly ? "1" : "0"));
        out.putStringArrayList("draft", rows); out.putBoolean("draftLoaded", draftLoaded);
    }

    /**
     * Back always closes this screen instead of returning to an earlier page of it.
     */
    @Override public void onBackPressed() { finish(); }
    /** 只允许相册意图停留在此；其余入口转到新版手账。 */
    private boolean isLegacyAlbum(Intent intent) { return intent != null && "album".equals(intent.getStringExtra("page")); }
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing journal instance rather than stacking a new
     * one. Only a "tasks" page request is carried over, and any other page opens the journal's
     * default.
     */
    private void openJournal(Intent source) {
        Intent next = new Intent(this, JournalActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (source != null && "tasks".equals(source.getStringExtra("page"))) next.putExtra("page", "tasks");
        startActivity(next); finish();
    }
    /**
     * Only "tasks" and "album" are accepted, and any other value leaves page unchanged. A missing
     * extra is mapped to "" because the immutable Set.of throws NullPointerException on
     * contains(null).
     */
    private void route(Intent intent) {
        if (intent != null && Set.of("tasks", "album").contains(intent.getStringExtra("page") == null ? "" : intent.getStringExtra("page")))
            page = intent.getStringExtra("page");
    }
    /**
     * Clears photoMessage, so a photo status line does not follow the user to another page.
     */
    private void navigate(String destination) { page = destination; photoMessage = ""; render(); }
    /**
     * Turns any RuntimeException from a user action into an error dialog carrying its message.
     */
    private void attempt(Runnable action) { try { action.run(); } catch (RuntimeException e) { error(e.getMessage()); } }
    /**
     * Skips the dialog when the activity is finishing or destroyed, because a dialog cannot be
     * attached to a window that is going away.
     */
    private void error(String message) { if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(this).setTitle("还差一步").setMessage(message == null ? "操作未完成，请重试" : message).setPositiveButton("知道了", null).show(); }
    /**
     * Last-resort screen with no buttons, used when the store cannot be used or rendering throws.
     */
    private void fatal(String message) { LinearLayout l = Screen.card(this, Screen.PAPER); Screen.add(l, Screen.text(this, "攒时光", 30, Screen.INK, true), 48); Screen.add(l, Screen.text(this, message, 16), 20); Screen.label(l, "请不要清除数据或卸载应用，以免丢失本机照片。"); setContentView(l); }

    /**
     * Only values that change the layout go into the signature. Remaining task time contributes
     * just a flag for whether it is zero, so ticking seconds update numbers instead of rebuilding
     * the views.
     */
    private String stateSignature(State state) {
        return page + ':' + state.configured + ':' + (state.running == null ? "none" : state.running.task.id + ':'
                + (Engine.remaining(state) == 0L) + ':' + state.running.paused + ':' + state.running.photo) + ':'
                + Access.usageGranted(this) + ':' + GuardService.healthy() + ':' + GuardService.fault + ':' + activityFault + ':' + state.day + ':'
                + Engine.canEdit(state, LocalDate.now()) + ':' + state.claims.hashCode() + ':' + state.earnedMs;
    }
    /**
     * Rebuilds the entire content view from a fresh snapshot each time. Nothing from the previous
     * view tree is kept.
     */
    private void render() {
        if (isFinishing() || isDestroyed()) return;
        // Recorded before building, so the ticker compares later state against exactly what this
        // render shows.
        State state = store.snapshot(); signature = stateSignature(state);
        // Dropping the old references keeps updateNumbers from writing into views of a page that
        // is no longer shown.
        permissionValue = null; timerValue = null; activeValue = null; bankValue = null; usageValue = null; taskDial = null; homeDial = null; homeHero = null;
        LinearLayout root = Screen.column(this);
        root.setBackgroundColor(Screen.PAPER);
        // On API 30 and later, pads the root by the system bar, cutout and keyboard insets, so
        // content and the bottom bar stay clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((v, insets) -> {
            var systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
            return insets;
        });
        // Before API 30, the older system window insets supply the same padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = Screen.column(this); body.setPadding(dp(20), dp(20), dp(20), dp(30));
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll area take all the space the bottom bar leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Dispatches to the page builder. The default branch also rewrites an unknown page to
        // "home".
        switch (page) {
            case "tasks" -> tasks(state); case "success" -> success(state); case "plan" -> plan(state);
            case "album" -> album(state); case "settings" -> settings(state);
            default -> { page = "home"; home(state); }
        }
        LinearLayout nav = Screen.row(this); nav.setPadding(dp(12), dp(8), dp(12), dp(8));
        nav.setBackgroundColor(Color.WHITE);
        // The bottom bar holds only a button that forwards to the journal with no page request.
        Button journal = Screen.button(this, "返回新版手账", true, () -> openJournal(null));
        nav.addView(journal);
        // Builders create their numeric text views empty, and this call fills them from the same
        // snapshot.
        root.addView(nav); setContentView(root); root.requestApplyInsets(); updateNumbers(state);
    }

    private int dp(float value) { return Screen.dp(this, value); }
    /**
     * Picks an icon from characters in the task name. A name containing 书 or 读 gets "book", one
     * containing 房, 扫 or 理 gets "home", and anything else gets "sun".
     */
    private ImageView taskIcon(String name) {
        String kind = name.contains("书") || name.contains("读") ? "book"
                : name.contains("房") || name.contains("扫") || name.contains("理") ? "home" : "sun";
        ImageView icon = new ImageView(this); icon.setImageDrawable(new FenmetixIcon(kind, Screen.ACCENT));
        icon.setBackground(Screen.background(Screen.PALE, 14, this)); icon.setPadding(dp(10), dp(10), dp(10), dp(10)); return icon;
    }
    private void navButton(LinearLayout nav, String label, String target) {
        boolean selected = page.equals(target);
        Button button = Screen.button(this, target.equals("home") ? "今天" : target.equals("plan") ? "计划" : "任务", false, () -> navigate(target));
        button.setContentDescription(label);
        button.setTextSize(13); button.setPadding(dp(4), dp(6), dp(4), dp(4));
        button.setTextColor(selected ? Screen.ACCENT : Screen.MUTED); button.setBackgroundColor(Color.WHITE);
        FenmetixIcon icon = new FenmetixIcon(target.equals("home") ? "leaf" : target.equals("plan") ? "calendar" : "book", selected ? Screen.ACCENT : Screen.MUTED);
        LayerDrawable pill = new LayerDrawable(new Drawable[] { Screen.background(selected ? Screen.PALE : Color.WHITE, 14, this), icon });
        pill.setLayerSize(1, dp(21), dp(21));
        pill.setLayerGravity(1, Gravity.CENTER);
        pill.setBounds(0, 0, dp(60), dp(28));
        button.setCompoundDrawables(null, pill, null, null);
        button.setCompoundDrawablePadding(dp(4));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(dp(3), 0, dp(3), 0); nav.addView(button, p);
    }

    /**
     * Every page starts with this header, which also carries an icon button that opens the album
     * page.
     */
    private void title(String heading, String subheading) {
        LinearLayout header = Screen.row(this); header.setGravity(Gravity.TOP);
        LinearLayout copy = Screen.column(this);
        Screen.add(copy, Screen.text(this, heading, 27, Screen.INK, true), 0);
        Screen.add(copy, Screen.text(this, subheading, 13, Screen.MUTED, false), 8);
        header.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        Button album = Screen.button(this, "", false, () -> navigate("album"));
        album.setContentDescription("生活相册"); album.setMinWidth(0); album.setMinimumWidth(0); album.setPadding(dp(10), dp(10), dp(10), dp(10));
        FenmetixIcon camera = new FenmetixIcon("camera", Screen.INK); camera.setBounds(0, 0, dp(22), dp(22)); album.setCompoundDrawables(camera, null, null, null);
        album.setBackground(Screen.outlined(Color.WHITE, Screen.LINE, 22, this));
        LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(dp(44), dp(44)); button.leftMargin = dp(12); header.addView(album, button);
        Screen.add(body, header, 0);
    }

    /**
     * Builds the home page. The hero card's text views are empty here and are filled by
     * updateNumbers.
     */
    private void home(State state) {
        title("把时间还给生活", LocalDate.now().format(DateTimeFormatter.ofPattern("M 月 d 日 · EEEE", Locale.CHINA)));
        // The hero's views are stored in fields, so the ticker can update the dial and usage text
        // without a rebuild.
        LinearLayout hero = Screen.card(this, Screen.ACCENT); homeHero = hero; permissionValue = Screen.text(this, "", 13, Color.WHITE, false);
        permissionValue.setGravity(Gravity.CENTER_VERTICAL); hero.setOnClickListener(v -> navigate("settings")); hero.setFocusable(true);
        hero.setContentDescription("管控状态，点按检查权限"); Screen.add(hero, permissionValue, 0);
        homeDial = new TimerDial(this, "今日基础时间还剩"); Screen.add(hero, homeDial, 12);
        usageValue = Screen.text(this, "", 13, Color.WHITE, false); usageValue.setGravity(Gravity.CENTER);
        Screen.add(hero, usageValue, 20);
        Screen.add(body, hero, 22);
        if (!state.configured) Screen.add(body, Screen.button(this, "设置我的每周计划", true, () -> navigate("plan")), 16);
        if (state.running != null) Screen.add(body, Screen.button(this, "继续任务 · " + state.running.task.name, false, () -> navigate("tasks")), 14);
        LinearLayout rewards = Screen.card(this, Screen.REWARD); rewards.setPadding(dp(14), dp(16), dp(14), dp(16)); LinearLayout rewardRow = Screen.row(this);
        ImageView gift = new ImageView(this); gift.setImageDrawable(new FenmetixIcon("gift", Screen.REWARD_INK));
        gift.setBackground(Screen.background(Color.rgb(255, 231, 166), 12, this)); gift.setPadding(dp(8), dp(8), dp(8), dp(8));
        rewardRow.addView(gift, new LinearLayout.LayoutParams(dp(38), dp(42)));
        LinearLayout rewardCopy = Screen.column(this); rewardCopy.setPadding(dp(10), 0, dp(8), 0);
        bankValue = Screen.text(this, "", 15, Screen.INK, true); Screen.add(rewardCopy, bankValue, 0);
        activeValue = Screen.text(this, "", 12, Screen.REWARD_INK, false); Screen.add(rewardCopy, activeValue, 4);
        rewardRow.addView(rewardCopy, new LinearLayout.LayoutParams(0, -2, 1));
        // The label is chosen at render time, but the click re-reads a fresh snapshot. A bank that
        // has dropped to zero since then sends the user to tasks instead of activating.
        Button activate = Screen.button(this, state.bankMs > 0 ? "使用奖励" : "去做任务", false, () -> {
            State current = store.snapshot(); if (current.bankMs == 0) navigate("tasks");
            else attempt(() -> { store.change(Engine::activate); render(); });
        });
        activate.setBackground(Screen.outlined(Color.WHITE, Screen.LINE, 14, this)); activate.setTextSize(13);
        activate.setPadding(dp(10), dp(10), dp(10), dp(10));
        activate.setMinWidth(0); activate.setMinimumWidth(0); activate.setMinHeight(dp(44));
        rewardRow.addView(activate, new LinearLayout.LayoutParams(-2, -2)); Screen.add(rewards, rewardRow, 0);
        Screen.add(body, rewards, 16);
        Button memoryEntry = Screen.button(this, "生活相册 · " + state.memories.size() + " 张小改变", false, () -> navigate("album"));
        memoryEntry.setTextSize(15); memoryEntry.setTextColor(Screen.INK); memoryEntry.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        memoryEntry.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        memoryEntry.setBackground(Screen.outlined(Color.WHITE, Screen.LINE, 16, this));
        FenmetixIcon memoryIcon = new FenmetixIcon("camera", Screen.MUTED); memoryIcon.setBounds(0, 0, dp(20), dp(20));
        memoryEntry.setCompoundDrawables(memoryIcon, null, null, null); memoryEntry.setCompoundDrawablePadding(dp(10));
        Screen.add(body, memoryEntry, 16);
        Screen.add(body, Screen.text(this, "给这些 App 一点边界", 18, Screen.INK, true), 26);
        Screen.label(body, state.managed.isEmpty() ? "还没有添加应用。选几个容易让你停不下来的。" : state.managed.size() + " 个应用共享每天 " + state.dailyMinutes + " 分钟基础额度");
        LinearLayout apps = Screen.row(this); int count = 0;
        // Shows at most four managed apps, in the set's iteration order. With six apps, count
        // reaches 4 after the fourth tile and the loop breaks.
        for (String pkg : state.managed) {
            if (count++ >= 4) break; LinearLayout tile = Screen.column(this); tile.setGravity(Gravity.CENTER); tile.setPadding(dp(4), dp(8), dp(4), dp(8)); ImageView appIcon = new ImageView(this);
            // An app that is no longer installed keeps a blank icon rather than failing the
            // render.
            try { appIcon.setImageDrawable(getPackageManager().getApplicationIcon(pkg)); } catch (PackageManager.NameNotFoundException ignored) {}
            tile.addView(appIcon, new LinearLayout.LayoutParams(dp(46), dp(46)));
            TextView name = Screen.text(this, Access.appName(this, pkg), 12, Screen.MUTED, false);
            name.setGravity(Gravity.CENTER); Screen.add(tile, name, 8); tile.setOnClickListener(v -> chooseApps());
            tile.setFocusable(true); apps.addView(tile, new LinearLayout.LayoutParams(0, -2, 1));
        }
        if (!state.managed.isEmpty()) Screen.add(body, apps, 12);
        Screen.add(body, Screen.button(this, "选择管控应用", false, this::chooseApps), 16);
        Screen.add(body, Screen.text(this, "生活里的一件小事", 18, Screen.INK, true), 26);
        // Previews at most the first two tasks. Each card opens the full tasks page.
        for (int i = 0; i < Math.min(2, state.tasks.size()); i++) {
            State.Task task = state.tasks.get(i); LinearLayout card = Screen.card(this, Color.WHITE); LinearLayout row = Screen.row(this);
            row.addView(taskIcon(task.name), new LinearLayout.LayoutParams(dp(42), dp(42))); LinearLayout copy = Screen.column(this); copy.setPadding(dp(12), 0, dp(8), 0);
            Screen.add(copy, Screen.text(this, task.name, 16, Screen.INK, true), 0);
            Screen.add(copy, Screen.text(this, task.minutes + " 分钟 · " + (task.weekly ? "每周一次" : "每天一次"), 13, Screen.MUTED, false), 4);
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(Screen.text(this, "+" + task.rewardMinutes + " 分钟 ›", 13, Screen.REWARD_INK, true));
            Screen.add(card, row, 0); card.setOnClickListener(v -> navigate("tasks")); card.setFocusable(true); Screen.add(body, card, 12);
        }
        Screen.add(body, Screen.button(this, "管控设置与权限", false, () -> navigate("settings")), 20);
        Screen.label(body, "只在受管 App 前台、屏幕解锁时扣除额度。退出后停止扣时。");
    }

    /**
     * Writes only text and dial values, so the ticker can call it every second without rebuilding
     * views.
     */
    private void updateNumbers(State state) {
        // The dial shows base plus active time left. Its full scale is 300,000 ms while a reward
        // is active, and otherwise the daily base: for example, 30 minutes gives 1,800,000 ms.
        if (homeDial != null) { homeDial.caption.setText(state.activeMs > 0 ? "奖励使用时间还剩" : "今日基础时间还剩"); homeDial.show(state.baseMs + state.activeMs, state.activeMs > 0 ? Engine.ACTIVATION : state.dailyMinutes * 60_000L, true); }
        // Used time is the daily base minus what remains, clamped at zero. For example, 30 minutes
        // with 1,200,000 ms left shows 600,000 ms used.
        if (usageValue != null) usageValue.setText(state.activeMs > 0 ? "这是你为自己挣来的片刻" : "已使用 " + Screen.minutes(Math.max(0, state.dailyMinutes * 60_000L - state.baseMs)) + " / " + state.dailyMinutes + " 分钟");
        if (bankValue != null) bankValue.setText("我的奖励 " + Screen.minutes(state.bankMs));
        if (activeValue != null) activeValue.setText(state.activeMs > 0 ? "已激活 " + Screen.minutes(state.activeMs) : "做件小事，赚点时间");
        if (timerValue != null) timerValue.setText(Screen.time(Engine.remaining(state)));
        if (taskDial != null && state.running != null) taskDial.show(Engine.remaining(state), state.running.task.minutes * 60_000L, false);
        // Any storage or service fault overrides the normal ready or not-ready text, so the user
        // is pointed to the settings page for the reason.
        if (permissionValue != null) permissionValue.setText(activityFault.isEmpty() && GuardService.fault.isEmpty() ? (Access.usageGranted(this) && GuardService.healthy() ? "● 管控服务已就绪  ›" : "○ 管控尚未就绪，点此开启权限  ›") : "○ 管控暂时不可用，点此查看原因  ›");
        // homeHero is set only by home(), together with homeDial and usageValue, so those
        // references are non-null here too.
        if (homeHero != null) homeHero.setContentDescription(permissionValue.getText() + "。" + homeDial.caption.getText() + Screen.minutes(state.baseMs + state.activeMs) + "。" + usageValue.getText() + "。点按检查权限");
    }

    /**
     * Shows the running-task flow when a task is in progress, and otherwise the task list with its
     * filters.
     */
    private void tasks(State state) {
        if (state.running != null) { running(state); return; }
        title("生活任务", "从一件小事开始，慢慢回到生活里。");
        Screen.add(body, Screen.text(this, "刷到这里，\n不如做到这里。", 27, Screen.INK, true), 24);
        LinearLayout notice = Screen.card(this, Screen.REWARD); notice.setPadding(dp(16), dp(14), dp(16), dp(14));
        // The notice names Engine's 20-minute daily reward cap, DAILY_REWARD_CAP, which also bounds
        // the per-card amounts below.
        Screen.add(notice, Screen.text(this, "今天已获 " + Screen.minutes(state.earnedMs) + " / 20 分钟奖励", 14, Screen.REWARD_INK, false), 0);
        Screen.add(notice, Screen.text(this, "做完后上传照片，再确认领取奖励。", 13, Screen.REWARD_INK, false), 5);
        Screen.add(body, notice, 18);
        if (!state.configured) { Screen.add(body, Screen.button(this, "先确认每周计划", true, () -> navigate("plan")), 24); return; }
        LinearLayout filters = Screen.row(this);
        Button all = Screen.button(this, "全部任务", !onlyAvailable, () -> { onlyAvailable = false; render(); });
        Button availableOnly = Screen.button(this, "还可领奖", onlyAvailable, () -> { onlyAvailable = true; render(); });
        all.setTextSize(14); availableOnly.setTextSize(14); all.setMinHeight(dp(44)); availableOnly.setMinHeight(dp(44));
        filters.addView(all);
        LinearLayout.LayoutParams filterGap = new LinearLayout.LayoutParams(-2, -2); filterGap.leftMargin = dp(10);
        filters.addView(availableOnly, filterGap);
        Screen.add(body, filters, 18);
        int visible = 0;
        for (State.Task task : state.tasks) {
            boolean claimed = Engine.claimed(state, task, LocalDate.now());
            // Once 20 minutes have been earned today, every task counts as capped, whether it was
            // claimed or not.
            boolean capped = state.earnedMs >= Engine.DAILY_REWARD_CAP;
            if (onlyAvailable && (claimed || capped)) continue;
            visible++;
            LinearLayout card = Screen.card(this, Color.WHITE); card.setPadding(dp(14), dp(16), dp(14), dp(16));
            LinearLayout row = Screen.row(this); row.addView(taskIcon(task.name), new LinearLayout.LayoutParams(dp(42), dp(42)));
            LinearLayout copy = Screen.column(this); copy.setPadding(dp(12), 0, 0, 0);
            Screen.add(copy, Screen.text(this, task.name, 17, Screen.INK, true), 0);
            Screen.add(copy, Screen.text(this, task.minutes + " 分钟 · " + (task.weekly ? "每周一次" : "每天一次"), 13, Screen.MUTED, false), 5);
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            // Offers the smaller of the task's reward and what is left under the cap, never below
            // zero. For example, a 15-minute reward with 12 minutes earned gives min(900,000,
            // 480,000) = 480,000 ms.
            long available = Math.max(0, Math.min(task.rewardMinutes * 60_000L, Engine.DAILY_REWARD_CAP - state.earnedMs));
            TextView reward = Screen.text(this, claimed ? "已完成" : capped ? "已领满" : "+" + Screen.minutes(available) + " ›", 13, Screen.REWARD_INK, true); reward.setPadding(dp(8), 0, 0, 0);
            row.addView(reward); Screen.add(card, row, 0);
            // Claimed and capped cards stay visible but are dimmed. A click handler is attached
            // only to cards that can still be started.
            card.setEnabled(!claimed && !capped); card.setAlpha(claimed || capped ? .65f : 1f);
            if (!claimed && !capped) {
                card.setContentDescription("开始任务，" + task.name + "，" + task.minutes + "分钟，奖励" + Screen.minutes(available));
                card.setFocusable(true);
                card.setOnClickListener(v -> attempt(() -> {
                    // Starts the task with today's date, elapsed-realtime time and the store's
                    // boot value, then re-renders so the running page appears.
                    store.change(s -> Engine.start(s, task.id, LocalDate.now(), SystemClock.elapsedRealtime(), store.boot()));
                    render();
                }));
            }
            Screen.add(body, card, 12);
        }
        // Also shown when the task list is empty or when the filter hides everything.
        if (visible == 0) Screen.label(body, "今天可领取的奖励已经完成，明天再来做点小事。");
        Screen.add(body, Screen.button(this, "设置本周计划 ›", false, () -> navigate("plan")), 18);
        Screen.label(body, "计时期间受管应用会暂停。奖励当天有效，基础额度用完后手动激活。");
    }

    /**
     * Two phases: a dial with pause and resume while time remains, then a photo step and a claim
     * once remaining time reaches zero.
     */
    private void running(State state) {
        // ready flips as soon as Engine.remaining returns zero, and the signature change makes the
        // ticker rebuild into the photo step.
        State.Running run = state.running; boolean ready = Engine.remaining(state) == 0;
        title(ready ? "这一刻，值得留下" : run.task.name, ready ? "任务计时已完成，留张照片，给生活一个小小的回声。" : "先把注意力交给眼前这件事。");
        LinearLayout card = Screen.card(this, ready ? Screen.PALE : Color.WHITE);
        Screen.add(card, Screen.text(this, ready ? run.task.name : run.paused ? "已暂停 · 受管应用仍在休息" : "正在进行 · 可以锁屏继续", 14, Screen.ACCENT, true), 0);
        // taskDial is created only while time remains, so updateNumbers stops driving it in the
        // ready phase.
        if (!ready) { taskDial = new TimerDial(this, "任务剩余时间", false); Screen.add(card, taskDial, 14); }
        else Screen.add(card, Screen.text(this, "✓ 计时已完成", 18, Screen.ACCENT, true), 16);
        Screen.add(card, Screen.text(this, "完成可获 " + run.task.rewardMinutes + " 分钟奖励", 14, Screen.ACCENT, false), 18);
        Screen.add(body, card, 22);
        if (!ready) {
            Screen.add(body, Screen.button(this, run.paused ? "继续计时" : "暂停一下", true, () -> attempt(() -> {
                // Decides between pause and resume from the state inside the change rather than
                // from the rendered one, so a stale button label cannot cause a wrong toggle.
                store.change(s -> { if (s.running.paused) Engine.resume(s, SystemClock.elapsedRealtime(), store.boot()); else Engine.pause(s); });
                render();
            })), 22);
            Screen.label(body, "你可以离开 攒时光 或锁屏。重启手机后，会保留已记录进度并暂停。");
        } else {
            if (photos.exists(run.photo)) { image(body, run.photo, 220, false); Screen.label(body, "照片已保存在本机，领取后会加入生活相册。"); }
            else Screen.label(body, "每次完成任务需要一张照片，仅供你自己日后回看。");
            Button camera = Screen.button(this, photoBusy ? "正在保存照片…" : "拍一张完成照片", true, this::takePhoto);
            Button gallery = Screen.button(this, "从相册选择一张", false, this::pickPhoto);
            // Both photo sources are disabled while an import runs, so only one photo is processed
            // at a time.
            camera.setEnabled(!photoBusy); gallery.setEnabled(!photoBusy); Screen.add(body, camera, 18); Screen.add(body, gallery, 12);
            if (!photoMessage.isEmpty()) Screen.label(body, photoMessage);
            Button claim = Screen.button(this, "确认完成，领取奖励", true, () -> attempt(() -> {
                // Claiming during an import is refused, because the photo is not attached yet.
                if (photoBusy) throw new IllegalStateException("照片仍在保存，请稍等");
                // Checks again inside the change that a run exists and its photo file is present.
                // A throw here reaches attempt and shows the message instead of claiming.
                store.change(s -> { if (s.running == null || !photos.exists(s.running.photo)) throw new IllegalStateException("请先保存一张完成照片"); Engine.claim(s, LocalDate.now(), System.currentTimeMillis()); });
                navigate("success");
            }));
            // The claim button is enabled only once a stored photo exists for this run and no
            // import is in progress.
            claim.setEnabled(!photoBusy && photos.exists(run.photo)); claim.setAlpha(claim.isEnabled() ? 1f : .5f); Screen.add(body, claim, 22);
            Screen.label(body, "由你确认任务已经完成。攒时光 不识别或审核照片内容。");
        }
        Screen.add(body, Screen.button(this, "放弃本次任务", false, () -> new AlertDialog.Builder(this).setTitle("放弃这次任务？").setMessage("本次进度和未领取照片会被移除，不会发放奖励。").setNegativeButton("继续做", null).setPositiveButton("放弃", (dialog, which) -> attempt(() -> {
            // Reads the photo id before clearing the run, because it cannot be found afterwards.
            String photo = store.snapshot().running == null ? "" : store.snapshot().running.photo;
            // Clears the run first and then deletes its photo file, then re-renders to the task
            // list.
            store.change(s -> s.running = null); photos.remove(photo); render(); })).show()), 18);
    }

    /**
     * Shows the first memory in the list after a claim. With no memories it redirects to the tasks
     * page.
     */
    private void success(State state) {
        if (state.memories.isEmpty()) { navigate("tasks"); return; }
        State.Memory memory = state.memories.get(0); title("生活，向前了一小步", "「" + memory.taskName + "」已经完成。");
        image(body, memory.photo, 220, false); LinearLayout card = Screen.card(this, Screen.REWARD);
        Screen.add(card, Screen.text(this, "+ " + Screen.minutes(memory.rewardMs), 36, Screen.REWARD_INK, true), 0);
        Screen.label(card, "奖励已存好，当天有效。基础额度用完后，每次最多使用 5 分钟。");
        Screen.add(body, card, 20); Screen.add(body, Screen.button(this, "查看生活相册", true, () -> navigate("album")), 22);
        Screen.add(body, Screen.button(this, "回到今天", false, () -> navigate("home")), 12);
    }

    /**
     * Lists memories in batches of twelve, so a long album does not decode every photo at once.
     */
    private void album(State state) {
        title("生活相册", state.memories.size() + " 个认真生活的小瞬间");
        Screen.label(body, "照片仅存在这台手机。卸载或清除 攒时光 数据会删除照片，请保留重要原图。");
        if (state.memories.isEmpty()) { LinearLayout empty = Screen.card(this, Screen.PALE); Screen.add(empty, Screen.text(this, "给生活留一个位置", 22, Screen.INK, true), 0); Screen.label(empty, "完成一个小任务，拍下属于你的第一张生活照片。"); Screen.add(empty, Screen.button(this, "去做一个任务", true, () -> navigate("tasks")), 20); Screen.add(body, empty, 26); return; }
        // A one-element array holds the counter, so the "more" button lambdas can advance it.
        int[] shown = { 0 }; int end = Math.min(state.memories.size(), 12);
        while (shown[0] < end) memoryCard(state.memories.get(shown[0]++));
        if (shown[0] < state.memories.size()) addMoreMemories(state, shown);
    }
    /**
     * Each press removes the button, appends the next twelve, and adds a new button if any remain.
     * With 30 memories, the album shows 12, then 24, then all 30 with no button.
     */
    private void addMoreMemories(State state, int[] shown) {
        final Button more = Screen.button(this, "查看更多照片", false, () -> {});
        more.setOnClickListener(v -> { body.removeView(more); int end = Math.min(state.memories.size(), shown[0] + 12); while (shown[0] < end) memoryCard(state.memories.get(shown[0]++)); if (shown[0] < state.memories.size()) addMoreMemories(state, shown); });
        Screen.add(body, more, 18);
    }
    /**
     * The timestamp is formatted from memory.at as milliseconds, followed by the reward for that
     * memory.
     */
    private void memoryCard(State.Memory memory) { LinearLayout card = Screen.card(this, Color.WHITE); image(card, memory.photo, 200, true); Screen.add(card, Screen.text(this, memory.taskName, 20, Screen.INK, true), 14); Screen.label(card, new SimpleDateFormat("yyyy.MM.dd  HH:mm", Locale.CHINA).format(new Date(memory.at)) + " · +" + Screen.minutes(memory.rewardMs)); Screen.add(body, card, 20); }
    /**
     * A missing photo file is replaced by a note, so the completion record still shows.
     */
    private void image(LinearLayout parent, String id, int height, boolean clickable) {
        if (!photos.exists(id)) { Screen.label(parent, "这张照片暂时无法读取，完成记录仍被保留。"); return; }
        ImageView view = new ImageView(this); view.setScaleType(ImageView.ScaleType.CENTER_CROP); view.setBackground(Screen.background(Screen.PALE, 16, this)); view.setClipToOutline(true);
        view.setContentDescription("任务完成照片，点按放大"); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(height)); params.topMargin = dp(16); parent.addView(view, params);
        // inSampleSize 2 decodes the thumbnail at half width and height to cut memory. An
        // IOException from photos.file only changes the description.
        try { BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2; view.setImageBitmap(BitmapFactory.decodeFile(photos.file(id).getAbsolutePath(), options)); }
        catch (IOException e) { view.setContentDescription("照片无法读取"); }
        view.setOnClickListener(v -> showPhoto(id)); view.setFocusable(true);
    }
    /**
     * Opens the full-resolution photo in a dialog. A read failure shows an error instead.
     */
    private void showPhoto(String id) { try { ImageView full = new ImageView(this); full.setAdjustViewBounds(true); full.setScaleType(ImageView.ScaleType.FIT_CENTER); full.setImageBitmap(BitmapFactory.decodeFile(photos.file(id).getAbsolutePath())); full.setContentDescription("完整任务照片"); new AlertDialog.Builder(this).setView(full).setPositiveButton("收好这张照片", null).show(); } catch (IOException e) { error("照片无法读取"); } }

    /**
     * Builds a read-only summary when the week is locked, and otherwise the editable draft form.
     */
    private void plan(State state) {
        boolean editable = Engine.canEdit(state, LocalDate.now()); title("每周计划", editable ? "为这一周定好规则，然后安心去生活。" : "本周已固定，下周一可以重新设置。");
        Screen.label(body, "每天最多获得 20 分钟奖励。任务和奖励每周只能确认一次。");
        if (!editable) {
            LinearLayout summary = Screen.card(this, Screen.PALE); Screen.add(summary, Screen.text(this, "本周已约定", 18, Screen.ACCENT, true), 0);
            // The next edit date is lockedWeek, parsed as an ISO date, plus seven days.
            Screen.label(summary, "基础额度 · 每天 " + state.dailyMinutes + " 分钟\n下次修改 · " + LocalDate.parse(state.lockedWeek).plusDays(7).format(DateTimeFormatter.ofPattern("M 月 d 日")));
            Screen.add(body, summary, 20);
            for (State.Task task : state.tasks) { LinearLayout card = Screen.card(this, Color.WHITE); Screen.add(card, Screen.text(this, task.name, 20, Screen.INK, true), 0); Screen.label(card, task.minutes + " 分钟 → 奖励 " + task.rewardMinutes + " 分钟 · " + (task.weekly ? "每周一次" : "每天一次")); Screen.add(body, card, 16); }
            return;
        }
        // Copies the tasks from state into the draft only on the first visit, so later renders
        // keep the user's edits.
        if (!draftLoaded) { draft.clear(); for (State.Task task : state.tasks) draft.add(new Draft(task.id, task.name, "" + task.minutes, "" + task.rewardMinutes, task.weekly)); draftDaily = "" + state.dailyMinutes; draftLoaded = true; }
        Screen.label(body, "受管应用每天共享的基础额度（5–180 分钟）");
        // Each keystroke writes straight into draftDaily, so a re-render keeps what was typed.
        EditText daily = input(draftDaily, "分钟", true, value -> draftDaily = value); Screen.add(body, daily, 8);
        for (int index = 0; index < draft.size(); index++) {
            // Labels are one-based and zero-padded, so index 0 shows "TASK 01". Locale.ROOT keeps
            // ASCII digits.
            Draft item = draft.get(index); LinearLayout card = Screen.card(this, Color.WHITE); Screen.add(card, Screen.text(this, String.format(Locale.ROOT, "TASK %02d", index + 1), 13, Screen.MUTED, true), 0);
            Screen.label(card, "任务名称"); EditText name = input(item.name, "例如：打扫房间", false, value -> item.name = value);
            // Task names are limited to 24 characters as they are typed.
            name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) }); Screen.add(card, name, 6);
            LinearLayout row = Screen.row(this); LinearLayout durationBox = Screen.column(this); LinearLayout rewardBox = Screen.column(this);
            Screen.label(durationBox, "任务时长 / 分钟"); Screen.add(durationBox, input(item.minutes, "1–180", true, value -> item.minutes = value), 6);
            Screen.label(rewardBox, "奖励时间 / 分钟"); Screen.add(rewardBox, input(item.reward, "1–20", true, value -> item.reward = value), 6);
            LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1); half.setMargins(0, 0, dp(10), 0); row.addView(durationBox, half); row.addView(rewardBox, new LinearLayout.LayoutParams(0, -2, 1));
            Screen.add(card, row, 4);
            // Spinner position 1 means weekly and 0 means daily, matching the initial selection
            // from item.weekly.
            Screen.label(card, "领取频率"); Spinner frequency = new Spinner(this); frequency.setMinimumHeight(dp(48)); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "每天一次", "每周一次" }); frequency.setAdapter(adapter); frequency.setSelection(item.weekly ? 1 : 0); frequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) { item.weekly = position == 1; } @Override public void onNothingSelected(AdapterView<?> parent) {} }); Screen.add(card, frequency, 4);
            // Draft does not override equals, so remove() drops this exact entry even if another
            // has the same text.
            Screen.add(card, Screen.button(this, "移除这个任务", false, () -> { draft.remove(item); render(); }), 10); Screen.add(body, card, 20);
        }
        // At most eight drafts. A new one gets a random UUID and defaults of 10 minutes, a
        // 3-minute reward, and a daily claim.
        if (draft.size() < 8) Screen.add(body, Screen.button(this, "＋ 添加一个生活任务", false, () -> { draft.add(new Draft(UUID.randomUUID().toString(), "", "10", "3", false)); render(); }), 18);
        Screen.add(body, Screen.button(this, "预览并确认本周计划", true, this::confirmPlan), 22);
        Screen.label(body, "确认后本周不能修改；下周未调整时继续沿用。应用选择可随时变更，额度不会因此重新增加。");
    }
    /**
     * TextChange carries each edit back to a field. Draft holds raw strings until confirmPlan
     * parses them.
     */
    private interface TextChange { void change(String value); } private static final class Draft { final String id; String name, minutes, reward; boolean weekly; Draft(String id, String name, String minutes, String reward, boolean weekly) { this.id = id; this.name = name; this.minutes = minutes; this.reward = reward; this.weekly = weekly; } }
    /**
     * setText runs before the watcher is added, so the initial value does not trigger a change
     * callback. Every later edit passes the full text to the callback.
     */
    private EditText input(String value, String hint, boolean number, TextChange change) {
        EditText field = new EditText(this); field.setTextSize(16); field.setTextColor(Screen.INK); field.setHintTextColor(Screen.MUTED); field.setSingleLine(true); field.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT); field.setMinHeight(dp(52)); field.setPadding(dp(12), dp(8), dp(12), dp(8)); field.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); field.setBackground(Screen.outlined(Screen.PAPER, Screen.LINE, 12, this)); field.setHint(hint); field.setText(value); field.setContentDescription(hint); field.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { change.change(s.toString()); } @Override public void afterTextChanged(Editable text) {} }); return field;
    }
    /**
     * Parses the draft, then runs Engine.confirmPlan on a snapshot before showing the dialog.
     * Anything it throws reaches attempt, and the dialog never opens.
     */
    private void confirmPlan() { attempt(() -> {
        ArrayList<State.Task> tasks = new ArrayList<>(); int daily;
        // An empty or non-numeric field throws NumberFormatException. It is rethrown as one
        // message covering all the numeric fields.
        try { daily = Integer.parseInt(draftDaily); for (Draft d : draft) tasks.add(new State.Task(d.id, d.name.trim(), Integer.parseInt(d.minutes), Integer.parseInt(d.reward), d.weekly)); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("请完整填写基础额度、任务时长和奖励分钟数"); }
        State preview = store.snapshot(); Engine.confirmPlan(preview, LocalDate.now(), daily, tasks);
        StringBuilder text = new StringBuilder("每天基础额度 ").append(daily).append(" 分钟\n每天奖励上限 20 分钟\n\n");
        for (State.Task task : tasks) text.append(task.name).append(" · ").append(task.minutes).append(" 分钟 → +").append(task.rewardMinutes).append(" 分钟\n");
        text.append("\n确认后本周固定，下周一恢复修改机会。");
        // On confirm, the plan is applied through store.change. draftLoaded is reset, so the next
        // visit reloads from the stored plan.
        new AlertDialog.Builder(this).setTitle("和自己约定这一周").setMessage(text).setNegativeButton("再想想", null).setPositiveButton("确认，本周固定", (dialog, which) -> attempt(() -> { store.change(s -> Engine.confirmPlan(s, LocalDate.now(), daily, tasks)); draftLoaded = false; navigate("home"); })).show();
    }); }
    /**
     * Edits a copy of the managed set through checkboxes and writes it back only when the user
     * saves.
     */
    private void chooseApps() { attempt(() -> {
        List<ResolveInfo> apps = Access.apps(this); State state = store.snapshot(); Set<String> selection = new HashSet<>(state.managed);
        ScrollView scroll = new ScrollView(this); LinearLayout list = Screen.column(this); list.setPadding(dp(16), dp(8), dp(16), dp(8)); scroll.addView(list);
        if (apps.isEmpty()) Screen.label(list, "暂未找到可选择的应用，请安装后重新打开列表。");
        for (ResolveInfo app : apps) {
            String pkg = app.activityInfo.packageName; String name = app.loadLabel(getPackageManager()).toString();
            LinearLayout row = Screen.row(this); row.setPadding(dp(4), dp(10), dp(4), dp(10)); row.setMinimumHeight(dp(72));
            ImageView icon = new ImageView(this); icon.setImageDrawable(app.loadIcon(getPackageManager())); icon.setContentDescription(name + " 图标"); row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
            TextView label = Screen.text(this, name, 16, Screen.INK, false); label.setPadding(dp(12), 0, dp(8), 0); row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            CheckBox check = new CheckBox(this); check.setContentDescription(name); check.setMinHeight(dp(48)); check.setMinWidth(dp(48)); check.setButtonTintList(ColorStateList.valueOf(Screen.ACCENT)); check.setChecked(selection.contains(pkg)); check.setOnCheckedChangeListener((button, checked) -> { if (checked) selection.add(pkg); else selection.remove(pkg); });
            // Tapping anywhere on a row toggles its checkbox through performClick, which also runs
            // the change listener.
            row.addView(check, new LinearLayout.LayoutParams(-2, -2)); row.setOnClickListener(v -> check.performClick()); Screen.add(list, row, 0);
        }
        // retainAll drops selected packages that are not in this listing before the managed set is
        // replaced.
        new AlertDialog.Builder(this).setTitle("选择共享额度的应用").setView(scroll).setNegativeButton("取消", null).setPositiveButton("保存选择", (dialog, which) -> attempt(() -> { Set<String> visible = new HashSet<>(); for (ResolveInfo app : apps) visible.add(app.activityInfo.packageName); selection.retainAll(visible); store.change(s -> { s.managed.clear(); s.managed.addAll(selection); }); render(); })).show();
    }); }

    /**
     * Shows any faults first, then one card per required permission with its current state read at
     * render time.
     */
    private void settings(State state) {
        title("让约定生效", "完成两项系统授权，攒时光 才能照看受管应用。");
        if (!activityFault.isEmpty()) Screen.label(body, activityFault);
        if (!GuardService.fault.isEmpty()) Screen.label(body, GuardService.fault + "。这段时间可能无法可靠计时或拦截。");
        // The package URI lets the usage access screen open on this app where the system supports
        // it.
        permissionCard("01  使用情况访问", Access.usageGranted(this), "识别前台应用及使用时长，只用于计算你的额度。", () -> openSettings(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).setData(Uri.parse("package:" + getPackageName()))));
        // An explanation dialog is shown before the accessibility settings open.
        permissionCard("02  攒时光 应用管控", GuardService.connected, "使用无障碍服务识别应用切换并显示拦截页。不读取屏幕文字、输入或密码，不自动点击。你可随时在系统中关闭。", () -> new AlertDialog.Builder(this).setTitle("允许 攒时光 识别应用切换？").setMessage("此权限用于在时长用尽时显示拦截页。攒时光 只接收应用窗口事件，不读取屏幕内容、不分析输入、不上传数据。开启后可随时在系统无障碍设置关闭。").setNegativeButton("暂不开启", null).setPositiveButton("了解，前往系统设置", (dialog, which) -> openSettings(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))).show());
        // The test page needs a connected service. Otherwise only an error is shown.
        Screen.add(body, Screen.button(this, "测试拦截页", false, () -> { if (!GuardService.connected) { error("请先开启 攒时光 应用管控服务"); return; } GuardService.showDisplayCheck(); }), 16);
        Screen.label(body, "上次触发拦截：" + (GuardService.lastBlockedApp.isEmpty() ? "本次运行还未触发" : Access.appName(this, GuardService.lastBlockedApp)) + "。测试页只检查能否显示，不修改额度。");
        LinearLayout honor = Screen.card(this, Screen.PALE);
        Screen.add(honor, Screen.text(this, "荣耀 Magic7 · 后台运行", 18, Screen.ACCENT, true), 0);
        Screen.label(honor, "在系统设置搜索「应用启动管理」，找到 攒时光，关闭自动管理，并允许自启动、关联启动和后台活动。不同 MagicOS 版本的名称可能略有不同。");
        // Opens this app's system details page through the package URI.
        Screen.add(honor, Screen.button(this, "打开应用系统设置", false, () -> openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())))), 16);
        Screen.add(body, honor, 20);
        Screen.add(body, Screen.button(this, "选择管控应用（" + state.managed.size() + "）", false, this::chooseApps), 20);
        Screen.label(body, "使用说明\n• 基础与激活奖励只在受管应用位于前台、屏幕解锁时扣除。\n• 系统分屏、悬浮小窗和厂商省电策略仍需真机检查。\n• 攒时光 是自我管理工具，不能阻止在系统中停用或卸载。\n• 如系统安全功能限制无障碍授权，界面会保持未就绪；请按系统提示处理。");
        Screen.add(body, Screen.text(this, "你的照片，留在你的手机", 18, Screen.INK, true), 26);
        Screen.label(body, "照片存储在 攒时光 私有目录，不联网、不云同步、不做内容识别。卸载或清除应用数据会删除照片，重要照片请保留原图。\n攒时光 0.2.3 · 个人试用版");
        Screen.add(body, Screen.button(this, "开源许可", false, this::licenses), 16);
    }
    /**
     * Concatenates both raw license resources, read line by line as UTF-8, into one scrollable
     * dialog. A read failure shows an error instead.
     */
    private void licenses() { try { StringBuilder text = new StringBuilder(); for (int resource : new int[] { R.raw.third_party_notices, R.raw.apache_license }) { try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(resource), StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) text.append(line).append('\n'); } text.append('\n'); } ScrollView scroll = new ScrollView(this); TextView value = Screen.text(this, text.toString(), 13); value.setPadding(dp(20), dp(12), dp(20), dp(12)); scroll.addView(value); new AlertDialog.Builder(this).setTitle("开源许可").setView(scroll).setPositiveButton("关闭", null).show(); } catch (IOException e) { error("许可文件无法读取，请重试"); } }
    /**
     * The button is the primary style only while the permission is off.
     */
    private void permissionCard(String heading, boolean enabled, String explanation, Runnable action) { LinearLayout card = Screen.card(this, Color.WHITE); Screen.add(card, Screen.text(this, heading, 19, Screen.INK, true), 0); Screen.add(card, Screen.text(this, enabled ? "● 已开启" : "○ 尚未开启", 14, enabled ? Screen.ACCENT : Screen.MUTED, true), 10); Screen.label(card, explanation); Screen.add(card, Screen.button(this, enabled ? "查看系统设置" : "了解并开启", !enabled, action), 16); Screen.add(body, card, 20); }
    /**
     * Some devices lack a given settings screen, and a missing one produces a hint instead of a
     * crash.
     */
    private void openSettings(Intent intent) { try { startActivity(intent); } catch (ActivityNotFoundException e) { error("未找到这个设置入口，请到系统设置中搜索对应权限。"); } }
    /**
     * Uses the document picker for any image type. The result arrives under PICK_PHOTO.
     */
    private void pickPhoto() { if (photoBusy) return; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE); try { startActivityForResult(intent, PICK_PHOTO); } catch (ActivityNotFoundException e) { error("没有可用的图片选择器，请尝试拍照。"); } }
    /**
     * Launches the camera into a new file under cache/camera. Any IOException or missing camera
     * app is rethrown as one message for attempt.
     */
    private void takePhoto() { if (photoBusy) return; attempt(() -> {
        try {
            File dir = new File(getCacheDir(), "camera"); if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法准备拍照文件");
            // cameraPath is set as soon as the file exists, so clearCamera can find and delete it
            // later.
            File file = File.createTempFile("task-", ".jpg", dir); cameraPath = file.getAbsolutePath(); State current = store.snapshot(); if (current.running == null) throw new IllegalStateException("请先开始并完成任务计时");
            // 记下待写入的文件名，页面重建后仍能找回相机输出。
            if (!getSharedPreferences("fenmetix-media", MODE_PRIVATE).edit()
                    .putString("camera", file.getName()).putString("run", current.running.id).commit())
                throw new IOException("无法保存拍照进度，请重试");
            // The authority must match a FileProvider declared with package name plus ".photos",
            // or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".photos", file);
            // Write permission lets the camera app fill the file through the content URI.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Putting the URI in ClipData makes the grant flags apply to it for the receiving app.
            intent.setClipData(ClipData.newRawUri("任务照片", uri));
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (IOException | ActivityNotFoundException e) { throw new IllegalStateException("无法打开相机，请从相册选择照片", e); }
    }); }

    /**
     * Handles only the two photo request codes.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_PHOTO && request != TAKE_PHOTO) return;
        // A cancelled or failed capture deletes its temp file and clears the pending record.
        if (result != RESULT_OK) { if (request == TAKE_PHOTO) clearCamera(); return; }
        Uri uri = null;
        if (request == PICK_PHOTO && data != null) {
            uri = data.getData();
        }
        // Uses cameraPath and ignores any returned data.
        if (request == TAKE_PHOTO && !cameraPath.isEmpty()) {
            // 相机直接写入临时文件，不使用返回的数据。
            uri = Uri.fromFile(new File(cameraPath));
        }
        // A picker result without data, or a camera result with no pending path, ends here.
        if (uri == null) { error("没有收到照片，请重试"); return; }
        savePhoto(uri, request == TAKE_PHOTO);
    }
    /**
     * Imports the photo on the worker and attaches it to the run that was active when saving
     * began.
     */
    private void savePhoto(Uri uri, boolean camera) {
        // Without a running task there is nothing to attach to. Only a camera temp file is cleaned
        // up.
        State before = store.snapshot(); if (before.running == null) { if (camera) clearCamera(); return; }
        // runId is captured now, so the attach names this run even if state changes during the
        // import.
        String runId = before.running.id; photoBusy = true; photoMessage = "正在保存照片，请稍等…"; render();
        worker.execute(() -> {
            String id = null; String old = ""; String message;
            // Imports first, then attaches inside one change that also records the photo id the
            // run had before.
            try { id = photos.importPhoto(uri); final String saved = id; String[] previous = { "" };
                store.change(s -> { previous[0] = s.running == null ? "" : s.running.photo; Engine.attachPhoto(s, runId, saved); });
                old = previous[0]; message = "照片已保存，可以领取奖励了。";
            } catch (IOException | RuntimeException e) { if (id != null) photos.remove(id); message = e.getMessage() == null ? "照片保存失败，请重试" : e.getMessage(); }
            // The replaced photo is deleted only after a successful attach. A camera temp file is
            // always cleared.
            if (!old.isEmpty()) photos.remove(old); if (camera) clearCamera(); String feedback = message;
            // Busy state and feedback return to the UI thread. Rendering is skipped if the
            // activity is already destroyed.
            runOnUiThread(() -> { photoBusy = false; photoMessage = feedback; if (!isDestroyed()) render(); });
        });
    }
    /**
     * Forgets the pending capture and deletes its temp file.
     */
    private void clearCamera() {
        if (cameraPath.isEmpty()) return;
        File file = new File(cameraPath);
        try { File root = new File(getCacheDir(), "camera").getCanonicalFile();
            // Deletes only a file whose canonical parent is cache/camera, so a restored path
            // cannot remove files elsewhere.
            if (file.getCanonicalFile().getParentFile().equals(root)) file.delete(); } catch (IOException ignored) {}
        SharedPreferences media = getSharedPreferences("fenmetix-media", MODE_PRIVATE);
        // The preference entry is removed only if it names this same file, so a record for a
        // different capture is kept.
        if (file.getName().equals(media.getString("camera", ""))) media.edit().remove("camera").remove("run").apply();
        cameraPath = "";
    }
}
