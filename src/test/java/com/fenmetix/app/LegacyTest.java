/*
 * Tests MainActivity's older native screens, each opened through the album intent. Where a test
 * needs a plan or a balance, state is written straight into the shared Store. open() recreates the
 * activity from a saved bundle naming its page, so screens are tested as Android restores them,
 * and view and click find controls by text or content description. The tests cover confirming and
 * locking a weekly plan, running a timed task through its photo to its reward, pausing a task
 * after a reboot, spending reward time, the settings dialogs and the album's paging.
 */
package com.fenmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetix.core.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

/** The older screens, opened as the journal opens them: MainActivity with page=album. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest extends Fresh {
	private static final Intent ALBUM = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", "album");

	/** The legacy screen restored on one of its pages, as Android recreates it. */
	private static MainActivity open(String page) {
		Bundle saved = new Bundle();
		saved.putString("page", page);
		// The page goes only into the saved bundle, which both create and postCreate receive, so
		// the screen opens on that page while the intent still says album.
		return Robolectric.buildActivity(MainActivity.class, ALBUM).create(saved).start().postCreate(saved).resume().visible().get();
	}

	private static Store store() {
		return Store.get(RuntimeEnvironment.getApplication());
	}

	private static View view(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Produces a 40 × 30 JPEG filled with one colour; different colours give successive photos
	 * different bytes.
	 */
	private static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void plan(State.Task... tasks) {
		// Confirms these tasks as today's plan directly through Engine, skipping the plan screen.
		store().change(s -> com.fenmetix.core.Engine.confirmPlan(s, LocalDate.now(), 30, List.of(tasks)));
	}

	private static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	@Test public void weeklyPlanIsConfirmedThenLockedUntilMonday() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, ALBUM).setup().get();
		assertNotNull(view(main, "给生活留一个位置"));
		click(main, "去做一个任务");
		click(main, "先确认每周计划");
		click(main, "＋ 添加一个生活任务");
		click(main, "预览并确认本周计划");
		// Confirming with an empty task name opens a message dialog and confirms nothing.
		assertEquals("请填写每个任务的名称", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		((EditText) view(main, "例如：打扫房间")).setText("读十页书");
		click(main, "＋ 添加一个生活任务");
		((EditText) find(((android.view.ViewGroup) view(main, "TASK 02").getParent()), "例如：打扫房间")).setText("整理房间");
		click(main, "预览并确认本周计划");
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		State state = store().snapshot();
		assertTrue(state.configured);
		assertEquals(2, state.tasks.size());
		// The locked week is the Monday on or before today, so on a Monday it is today's date.
		assertEquals(LocalDate.now().with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY)).toString(), state.lockedWeek);
		assertNotNull(view(main, "把时间还给生活"));
		// A restored plan page shows the agreed state and no longer offers the confirm button.
		MainActivity again = open("plan");
		assertNotNull(view(again, "本周已约定"));
		assertNull(view(again, "预览并确认本周计划"));
	}

	@Test public void taskIsTimedPhotographedAndClaimedIntoTheAlbum() throws Exception {
		// Each task's button label carries its 1-minute duration and its reward in minutes, and
		// that label is what click searches for.
		plan(new State.Task("read", "读十页书", 1, 3, false), new State.Task("tidy", "整理房间", 1, 2, true));
		MainActivity main = open("tasks");
		click(main, "开始任务，读十页书，1分钟，奖励3 分钟");
		click(main, "暂停一下");
		assertTrue(store().snapshot().running.paused);
		click(main, "继续计时");
		assertFalse(store().snapshot().running.paused);
		// 61 s of looper time passes the 1-minute duration, which brings up the photo prompt.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertNotNull(view(main, "这一刻，值得留下"));

		click(main, "拍一张完成照片");
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { out.write(jpeg(0xffc03c70)); }
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		await(() -> view(main, "照片已保存，可以领取奖励了。") != null);
		String first = store().snapshot().running.photo;
		// Once the camera photo is stored, the temporary camera folder in the cache is empty
		// again.
		assertEquals(0, new File(main.getCacheDir(), "camera").list().length);

		click(main, "从相册选择一张");
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/7");
		shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(0xff3060c0)));
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		// A gallery pick replaces the stored photo and deletes the file of the photo it replaced.
		await(() -> !first.equals(store().snapshot().running.photo) && view(main, "照片已保存，可以领取奖励了。") != null);
		assertFalse(new PhotoStore(main).exists(first));

		click(main, "确认完成，领取奖励");
		assertNotNull(view(main, "生活，向前了一小步"));
		// Claiming adds the task's 3-minute reward to the bank and files the photo as a single
		// album memory.
		assertEquals(3 * 60_000L, store().snapshot().bankMs);
		click(main, "查看生活相册");
		assertNotNull(view(main, "1 个认真生活的小瞬间"));
		assertNotNull(view(main, "读十页书"));

		MainActivity tasks = open("tasks");
		click(tasks, "开始任务，整理房间，1分钟，奖励2 分钟");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		click(tasks, "从相册选择一张");
		shadowOf(tasks.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(0xff30c060)));
		shadowOf(tasks).receiveResult(shadowOf(tasks).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		await(() -> !store().snapshot().running.photo.isEmpty());
		String photo = store().snapshot().running.photo;
		// Abandoning after confirming clears the running task, deletes its photo and returns to
		// the tasks page.
		click(tasks, "放弃本次任务");
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(store().snapshot().running);
		assertFalse(new PhotoStore(tasks).exists(photo));
		assertNotNull(view(tasks, "刷到这里，\n不如做到这里。"));
	}

	@Test public void runningTaskIsKeptPausedOverAReboot() {
		plan(new State.Task("read", "读十页书", 10, 3, false));
		store().change(s -> com.fenmetix.core.Engine.start(s, "read", LocalDate.now(), SystemClock.elapsedRealtime(), 1));
		MainActivity main = open("tasks");
		// Store.boot() reads 0 here: a boot count other than the task's own means a reboot.
		assertTrue(store().snapshot().running.paused);
		assertNotNull(view(main, "继续计时"));
	}

	@Test public void rewardIsActivatedOnceBaseTimeIsUsed() {
		// With base time at 0 and 8 minutes banked, using the reward moves 5 minutes into active
		// time and leaves 3 minutes in the bank.
		store().change(s -> { s.baseMs = 0; s.bankMs = 8 * 60_000L; });
		MainActivity main = open("home");
		assertNotNull(view(main, "我的奖励 8 分钟"));
		click(main, "使用奖励");
		State state = store().snapshot();
		assertEquals(5 * 60_000L, state.activeMs);
		assertEquals(3 * 60_000L, state.bankMs);
		assertNotNull(view(main, "奖励使用时间还剩"));
		assertNotNull(view(main, "5 分钟"));
	}

	private static String texts(View root) {
		// Concatenates every TextView's text depth-first, parent before children, so that a
		// dialog's body can be searched as one string.
		StringBuilder all = new StringBuilder(root instanceof TextView ? ((TextView) root).getText() : "");
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) all.append(texts(((android.view.ViewGroup) root).getChildAt(i)));
		return all.toString();
	}

	@Test public void settingsShowLicencesAndChooseApps() {
		install("com.example.video", "短视频");
		MainActivity main = open("settings");
		click(main, "开源许可");
		String licences = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertTrue(licences.contains("androidx.core"));
		assertTrue(licences.contains("Apache License"));
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		// The button shows the managed-app count, 0 before the choice and 1 after. The row is
		// clicked through the label's parent, which is the list row.
		click(main, "选择管控应用（0）");
		((View) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "短视频").getParent()).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(java.util.Set.of("com.example.video"), store().snapshot().managed);
		assertNotNull(view(main, "选择管控应用（1）"));
	}

	@Test public void albumShowsTwelveThenTheRest() {
		// Inserting at index 0 each time leaves m13 first and m1 last. The first twelve shown run
		// from 小事 13 down to 小事 2, and only the more button reveals 小事 1.
		store().change(s -> { for (int i = 1; i <= 13; i++) s.memories.add(0, new State.Memory("m" + i + ".jpg", "小事 " + i, 60_000L, 0)); });
		MainActivity main = Robolectric.buildActivity(MainActivity.class, ALBUM).setup().get();
		assertNotNull(view(main, "小事 2"));
		assertNull(view(main, "小事 1"));
		click(main, "查看更多照片");
		assertNotNull(view(main, "小事 1"));
		assertNull(view(main, "查看更多照片"));
	}
}
