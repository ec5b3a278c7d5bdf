/*
 * Tests JournalActivity's page bridge for AI generation, cancelling and file export, against a
 * local Python server that is started once for the whole class and stopped after it. Each test
 * opens a new JournalActivity and calls the bridge through the inherited bridge helper. It reads
 * the native reply from the last JavaScript that Robolectric recorded the WebView evaluating, and
 * waits with await and idle from Fresh. The server must print "ready" before any test runs.
 */
package com.fenmetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** The AI journal against the DeepSeek stand-in (stubs/deepseek/server.py, its own process). */
@RunWith(RobolectricTestRunner.class)
public class AIJournalTest extends Fresh {
	/**
	 * The request body sent through the bridge: the first test expects the title and the first
	 * item here to come back in the generated scene.
	 */
	private static final String BODY = "{\"messages\":[{\"role\":\"system\",\"content\":\"只输出 JSON\"},{\"role\":\"user\",\"content\":["
			+ "{\"type\":\"text\",\"text\":\"手账标题：周二的小日子\\n1. 浇花\\n2. 读书\"},{\"type\":\"image_url\",\"image_url\":{\"url\":\"data:image/jpeg;base64,AA==\"}}]}]}";
	private static Process server;
	private JournalActivity journal;

	@Before public void open() {
		journal = Robolectric.buildActivity(JournalActivity.class, new Intent()).setup().get();
	}

	@BeforeClass public static void startServer() throws Exception {
		String root = System.getProperty("fenmetix.root");
		// The arguments are the script and a working directory under target; stderr is merged so
		// any startup error text shows up in the readLine below.
		server = new ProcessBuilder("python3", root + "/stubs/deepseek/server.py", root + "/target/deepseek").redirectErrorStream(true).start();
		// This blocks until the first line arrives; if the process exits without printing,
		// readLine returns null and the exception reports "null".
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if (!"ready".equals(line)) throw new IllegalStateException("DeepSeek stand-in did not start: " + line);
	}

	@AfterClass public static void stopServer() {
		server.destroy();
	}

	/** Generates and returns the payload the page receives for this job. */
	private JSONObject generate(String job) throws Exception {
		// Running an empty script clears the recorded last script, so a second generate with the
		// same job cannot match the previous result straight away.
		web(journal).evaluateJavascript("", null);
		bridge(journal, "generate", job, BODY);
		// A reply is a call to window.fenmetixNativeResult with the quoted job and the payload;
		// cutting this prefix and the closing ")" leaves the JSON.
		String prefix = "window.fenmetixNativeResult?.(" + JSONObject.quote(job) + ",";
		await(() -> String.valueOf(shadowOf(web(journal)).getLastEvaluatedJavascript()).startsWith(prefix));
		String script = shadowOf(web(journal)).getLastEvaluatedJavascript();
		return new JSONObject(script.substring(prefix.length(), script.length() - 1));
	}

	@Test public void generatedSceneComesBackFromTheRequest() throws Exception {
		// The key has to match the sk- pattern, or save refuses it and nothing is sent.
		new AIKeyStore(journal).save("sk-test123");
		String job = UUID.randomUUID().toString();
		JSONObject scene = generate(job).getJSONObject("scene");
		assertEquals("周二的小日子", scene.getString("title"));
		assertEquals("浇花", scene.getJSONArray("blocks").getJSONObject(0).getString("text"));
		assertEquals(0, scene.getJSONArray("blocks").getJSONObject(0).getInt("photo"));
		// Running the same job again must give this error instead of a second request.
		assertEquals("本次任务已提交，不会重复扣费请求，请核对平台账单", generate(job).getString("error"));
	}

	@Test public void withoutAKeyNothingIsSent() throws Exception {
		assertEquals("请先在设置 → AI 服务填写密钥", generate(UUID.randomUUID().toString()).getString("error"));
	}

	@Test public void cancelSuppressesTheReply() throws Exception {
		new AIKeyStore(journal).save("sk-test123");
		String job = UUID.randomUUID().toString();
		bridge(journal, "generate", job, BODY);
		bridge(journal, "cancelAI", job);
		// generating is private, so it is read through reflection, letting the test wait until the
		// request has finished.
		java.lang.reflect.Field field = JournalActivity.class.getDeclaredField("generating");
		field.setAccessible(true);
		AtomicBoolean generating = (AtomicBoolean) field.get(journal);
		await(() -> !generating.get());
		// Runs the main-looper tasks still queued, so a late result would have been evaluated
		// before the check.
		idle();
		// If the job id is absent from the last script, no result was delivered for the cancelled
		// job.
		assertFalse(String.valueOf(shadowOf(web(journal)).getLastEvaluatedJavascript()).contains(job));
	}

	@Test public void exportWritesTheDecodedBytesWhereTheUserChose() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// The "/" in the name is expected to be replaced with "_" in the title offered to the
		// user.
		bridge(journal, "exportFile", "手账/今天.png", "image/png", Base64.encodeToString(png, Base64.NO_WRAP));
		Intent save = shadowOf(journal).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
		assertEquals("image/png", save.getType());
		assertEquals("手账_今天.png", save.getStringExtra(Intent.EXTRA_TITLE));
		File destination = new File(journal.getCacheDir(), "export.png");
		// Acts as the user picking a file in the cache directory in the save dialog.
		shadowOf(journal).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
		// The bytes are written asynchronously, so the test waits until the file reaches the full
		// length before comparing.
		await(() -> destination.length() == png.length);
		assertArrayEquals(png, Files.readAllBytes(destination.toPath()));
	}
}
