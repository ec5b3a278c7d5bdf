/*
 * Drives JournalActivity as its web page would: tests call named methods on the FenmetixNative
 * bridge, send WebChromeClient file-chooser requests, and answer the dialogs and activity results
 * that follow. They cover photo capture and gallery picking, the managed-app dialog and budget
 * sync, the permission menu with its settings intents and intercept-page check, and saving or
 * removing the AI key. Dialogs are reached through ShadowAlertDialog's latest dialog, so each step
 * must act on the dialog it just opened before another one appears.
 */
package com.fenmetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class JournalTest extends Fresh {
	private JournalActivity journal;

	@Before public void open() {
		journal = Robolectric.buildActivity(JournalActivity.class, new Intent()).setup().get();
	}
	/**
	 * Holds what the page's file-chooser callback last received; null means the choice was
	 * cancelled.
	 */
	private Uri[] chosen;

	private void choose(boolean capture, int mode) {
		WebChromeClient chrome = shadowOf(web(journal)).getWebChromeClient();
		// Calls the chooser the activity set on its WebView, with params that ask for images.
		// createIntent returns null, so the intents checked in the test are the ones the activity
		// starts, not one built from these params.
		chrome.onShowFileChooser(web(journal), (ValueCallback<Uri[]>) value -> chosen = value, new WebChromeClient.FileChooserParams() {
			public int getMode() { return mode; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return capture; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
	}

	@Test public void photosComeFromTheCameraOrSeveralFromTheGallery() throws Exception {
		choose(true, WebChromeClient.FileChooserParams.MODE_OPEN);
		Intent camera = shadowOf(journal).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://com.fenmetix.app.photos/camera/", output.toString().substring(0, 41));
		// Three bytes are written through the content resolver so that a non-empty file exists at
		// the output URI before the camera result arrives.
		try (OutputStream out = journal.getContentResolver().openOutputStream(output)) { out.write(new byte[] { 1, 2, 3 }); }
		shadowOf(journal).receiveResult(camera, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] { output }, chosen);

		choose(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
		Intent picker = shadowOf(journal).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// Two ClipData items, with no data URI on the result intent, must reach the page as two
		// URIs in the same order.
		ClipData two = ClipData.newRawUri("", Uri.parse("content://media/1"));
		two.addItem(new ClipData.Item(Uri.parse("content://media/2")));
		Intent picked = new Intent();
		picked.setClipData(two);
		shadowOf(journal).receiveResult(picker, Activity.RESULT_OK, picked);
		assertArrayEquals(new Uri[] { Uri.parse("content://media/1"), Uri.parse("content://media/2") }, chosen);

		choose(false, WebChromeClient.FileChooserParams.MODE_OPEN);
		// A cancelled result is still delivered to the callback, as null.
		shadowOf(journal).receiveResult(shadowOf(journal).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(chosen);
	}

	@Test public void chosenAppsAreBudgetedAndOnlyThoseOpen() throws Exception {
		install("com.example.video", "短视频");
		install("com.example.game", "小游戏");
		// manageApps opens a dialog with a checkbox per installed app. Checking only the video app
		// and confirming stores just that package.
		bridge(journal, "manageApps");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) find(dialog.getWindow().getDecorView(), "短视频")).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(java.util.Set.of("com.example.video"), Store.get(journal).snapshot().managed);

		// The native spend of 90 000 ms and the page's count of 120 000 ms for today resolve to
		// the larger count. Used is 120 s and balance is 1 800 − 120 = 1 680 s, both reported in
		// seconds.
		JournalBudget.get(journal).spend(90_000);
		JSONObject budget = new JSONObject((String) bridge(journal, "syncBudget", LocalDate.now().toString(), 120_000L));
		assertEquals(30 * 60 - 120, budget.getDouble("balance"), 0.001);
		assertEquals(120, budget.getDouble("used"), 0.001);
		assertEquals("短视频", budget.getJSONArray("apps").getJSONObject(0).getString("name"));
		assertTrue(budget.getJSONArray("apps").getJSONObject(0).has("icon"));
		assertFalse(budget.getBoolean("ready"));

		// openApp starts nothing for an installed app that is not managed, and it starts the
		// managed one.
		bridge(journal, "openApp", "com.example.game");
		assertNull(shadowOf(journal).getNextStartedActivity());
		bridge(journal, "openApp", "com.example.video");
		assertEquals("com.example.video", shadowOf(journal).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test public void permissionItemsOpenTheirSettingsAndTheTestPage() throws Exception {
		// The entry for index 1 is null because the second item first asks for confirmation; the
		// ternary below checks for accessibility settings there instead.
		String[] expected = { Settings.ACTION_USAGE_ACCESS_SETTINGS, null, Settings.ACTION_APPLICATION_DETAILS_SETTINGS };
		for (int item = 0; item < 3; item++) {
			bridge(journal, "permissions");
			item(item);
			if (item == 1) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(item == 1 ? Settings.ACTION_ACCESSIBILITY_SETTINGS : expected[item], shadowOf(journal).getNextStartedActivity().getAction());
		}
		bridge(journal, "permissions");
		// Item 3, the intercept-page check, only shows a toast while GuardService is not
		// connected.
		item(3);
		idle();
		assertEquals("请先开启无障碍管控服务", ShadowToast.getTextOfLatestToast());

		// Once a service instance is connected, item 1's label reports it ready and item 3 shows
		// the intercept page. onDestroy then tears the service down.
		GuardService service = Robolectric.buildService(GuardService.class).create().get();
		service.onServiceConnected();
		idle();
		bridge(journal, "permissions");
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("无障碍管控 · 已就绪", items.getAdapter().getItem(1));
		item(3);
		idle();
		assertTrue(shown("拦截页显示正常"));
		service.onDestroy();
	}

	@Test public void keyDialogSavesAndRemovesTheKey() throws Exception {
		AIKeyStore keys = new AIKeyStore(journal);
		bridge(journal, "configureAI");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = findEdit(dialog);
		// A malformed key sets an error on the input field and nothing is saved.
		input.setText("not a key");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("保存失败，请检查密钥格式或重新输入", input.getError().toString());
		assertFalse(keys.ready());
		input.setText("sk-abc123");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("sk-abc123", keys.read());
		assertTrue(new JSONObject((String) bridge(journal, "aiStatus")).getBoolean("ready"));

		// The neutral button of the reopened dialog removes the key, after which read() returns an
		// empty string.
		bridge(journal, "configureAI");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("", keys.read());
		assertEquals("密钥已移除", ShadowToast.getTextOfLatestToast());
	}

	private static void item(int index) {
		// Clicks the list row at index with a null view and uses the index as the row id.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
		idle();
	}

	private static EditText findEdit(AlertDialog dialog) {
		// Searches breadth-first from the decor view and returns the first EditText, or null when
		// the dialog has none.
		java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
		views.add(dialog.getWindow().getDecorView());
		while (!views.isEmpty()) {
			android.view.View view = views.poll();
			if (view instanceof EditText) return (EditText) view;
			if (view instanceof android.view.ViewGroup)
				for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
		}
		return null;
	}
}
