/*
 * Hosts the journal web page in a WebView served from packaged assets under a fixed https origin,
 * and exposes a JavaScript bridge through which the page opens native dialogs, syncs the usage
 * budget, exports files and starts AI generation. The WebViewClient answers only that host and a
 * few asset paths, each with a no-store header and a content security policy. Photo picking and
 * export use request codes 200, 201 and 202, and onActivityResult routes each result to the stored
 * chooser callback or the pending export bytes. AI jobs run on one worker thread, sharing
 * generating, activeRequest and connection with the bridge and onDestroy.
 */
package com.fenmetix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JournalActivity extends Activity {
    /**
     * The page is loaded from this origin, while trusted() checks the same host as a separate
     * literal, so changing one means changing the other.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    private WebView web;
    /**
     * Callback from the current onShowFileChooser; every path that replaces or drops it first
     * calls onReceiveValue, with null when nothing was chosen.
     */
    private ValueCallback<Uri[]> picker;
    /**
     * Content URI of the temp file handed to the camera app; read back for request 201 and cleared
     * after every chooser result.
     */
    private Uri cameraUri;
    /**
     * A single thread, so AI generation and export writes run one after another, never at the same
     * time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed by generate() with compareAndSet and released only in generateAI's finally block, so
     * a second generate call is rejected while one job is queued or running.
     */
    private final AtomicBoolean generating = new AtomicBoolean();
    /**
     * Written on the worker thread but read by cancelAI and onDestroy to disconnect, hence
     * volatile.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Job id still allowed to send and deliver results; cancelAI and onDestroy empty it, which
     * makes generateAI stop before sending or skip delivery.
     */
    private volatile String activeRequest = "";
    /**
     * Decoded bytes held between exportFile and the 202 result; non-null means an export is
     * pending, which blocks a second one.
     */
    private byte[] exportData;
    /**
     * Key storage used by the key dialog, aiStatus and generateAI through ready, read, save and
     * clear.
     */
    private AIKeyStore keys;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        keys = new AIKeyStore(this);
        JournalBudget.get(this).enable();
        getWindow().setStatusBarColor(Color.rgb(255, 245, 228));
        getWindow().setNavigationBarColor(Color.rgb(255, 245, 228));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(255, 245, 228));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File URLs are refused while content URIs, such as picked photos, stay loadable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Exposed as FenmetixNative; the page and the script in onBackPressed call it by that name,
        // and onDestroy removes it under the same name.
        web.addJavascriptInterface(new Bridge(), "FenmetixNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                // Returning true cancels any navigation that fails trusted(), so the WebView never
                // leaves the asset host; in-host navigations proceed.
                return !trusted(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Every request is intercepted, so a foreign host gets an empty 403 instead of a
                // network fetch.
                if (!trusted(uri)) return response(403, "text/plain", new ByteArrayInputStream(new byte[0]));
                String path = uri.getPath();
                // Paths containing ".." are refused before being joined onto "site", so
                // "/journal/../x" cannot reach other assets.
                if (path == null || path.contains("..")) return response(404, "text/plain", new ByteArrayInputStream(new byte[0]));
                // Only the page, photos.js and anything under /journal/ are served;
                // "/journal/app.css", for example, is read from asset "site/journal/app.css".
                if (!path.equals("/Fenmetix-journal.html") && !path.equals("/photos.js") && !path.startsWith("/journal/")) return response(404, "text/plain", new ByteArrayInputStream(new byte[0]));
                // A missing asset makes open throw, which becomes an empty 404.
                try { return response(200, mime(path), getAssets().open("site" + path)); }
                catch (Exception exc) { return response(404, "text/plain", new ByteArrayInputStream(new byte[0])); }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Only error-level messages, and only in debug builds, are logged; returning true
                // suppresses default console handling for all of them.
                if (BuildConfig.DEBUG && m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.e("FenmetixWeb", m.message() + " @ " + m.sourceId() + ":" + m.lineNumber());
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A still-pending chooser is answered with null before the new callback replaces
                // it.
                if (picker != null) picker.onReceiveValue(null);
                picker = callback;
                try {
                    // Capture requests send the camera app a fresh temp file under cache/camera,
                    // shared through the FileProvider authority package name plus ".photos"; other
                    // requests open the document picker, allowing several images when the page
                    // asked for multiple. Codes 201 and 200 tell onActivityResult which path ran.
                    if (params.isCaptureEnabled()) {
                        File camera = new File(getCacheDir(), "camera");
                        if (!camera.exists() && !camera.mkdirs()) throw new IllegalStateException();
                        File image = File.createTempFile("journal-", ".jpg", camera);
                        cameraUri = FileProvider.getUriForFile(JournalActivity.this, getPackageName() + ".photos", image);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Attaching the URI as ClipData lets the read and write grant flags apply
                        // to it for the camera app.
                        intent.setClipData(ClipData.newRawUri("照片", cameraUri));
                        startActivityForResult(intent, 201);
                    } else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE), 200);
                } catch (Exception exc) {
                    // Any failure, such as no camera app or a failed directory or temp file,
                    // cancels the chooser with null and shows a toast.
                    picker.onReceiveValue(null);
                    picker = null;
                    message("无法打开相机或相册，请检查系统是否有可用应用");
                }
                // Returning true tells the WebView the app owns this chooser, so picker must be
                // answered later.
                return true;
            }
        });
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(255, 245, 228));
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // System-bar insets become padding on the root, keeping the WebView clear of status and
        // navigation bars; the insets are passed on unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
        // The #record hash is the page's home view; onNewIntent and onBackPressed both return to
        // it.
        web.loadUrl(ORIGIN + "/Fenmetix-journal.html#record");
    }

    private static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost()) && uri.getPort() == -1;
    }

    private static String mime(String path) {
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".webp")) return "image/webp";
        // Any other extension, including .html, is served as text/html.
        return "text/html";
    }

    private static WebResourceResponse response(int status, String type, InputStream body) {
        // Every response, blocked ones too, carries no-store and the CSP; script-src 'self' lets
        // only scripts from the asset host run. The reason phrase is "OK" only for 200.
        return new WebResourceResponse(type, "UTF-8", status, status == 200 ? "OK" : "Blocked", Map.of(
                "Cache-Control", "no-store",
                "Content-Security-Policy", "default-src 'self' blob: data:; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' blob: data:; connect-src 'self' blob:; frame-src 'none'; object-src 'none'"
        ), body);
    }

    /**
     * Posting to the UI thread lets the worker and bridge threads show toasts.
     */
    private void message(String value) { runOnUiThread(() -> Toast.makeText(this, value, Toast.LENGTH_LONG).show()); }
    /**
     * Fires a synthetic visibilitychange so the page's listeners run again, as if it had just
     * become visible.
     */
    private void refresh() { if (web != null) web.evaluateJavascript("document.dispatchEvent(new Event('visibilitychange'))", null); }
    @Override protected void onResume() { super.onResume(); GuardService.fenmetixForeground(); refresh(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only a "tasks" page extra closes an open modal and returns to #record; the optional
        // chaining makes the click a no-op when #close-modal is absent.
        if (web != null && "tasks".equals(intent.getStringExtra("page")))
            web.evaluateJavascript("document.querySelector('#close-modal')?.click();location.hash='record'", null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open dialog, then returns to #record, and only from #record calls
        // FenmetixNative.exit, which moves the task to the back rather than finishing.
        if (web != null) web.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');if(d){document.querySelector('#close-modal').click();return;}if(location.hash!=='#record')location.hash='record';else FenmetixNative.exit();})()", null);
    }

    @Override
    protected void onDestroy() {
        // Clearing activeRequest and disconnecting first makes an in-flight generateAI fail fast
        // and skip delivery; shutdownNow interrupts the worker, and a pending chooser is answered
        // with null before the WebView is destroyed.
        activeRequest = "";
        if (connection != null) connection.disconnect();
        worker.shutdownNow();
        if (picker != null) picker.onReceiveValue(null);
        if (web != null) {
            web.removeJavascriptInterface("FenmetixNative");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Draws the package icon into a 72x72 ARGB bitmap and returns it as a PNG data URL for the
     * page; an unknown package or any failure gives an empty string.
     */
    private String appIcon(String id) {
        try {
            android.graphics.drawable.Drawable drawable = getPackageManager().getApplicationIcon(id);
            Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 72, 72);
            drawable.draw(new android.graphics.Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception exc) { return ""; }
    }

    private void keyDialog() {
        // FLAG_SECURE keeps the window out of screenshots and recents while the key is typed; it
        // is cleared again in the dismiss listener.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout col = Screen.column(this);
        col.setPadding(28, 16, 28, 16);
        Screen.label(col, keys.ready() ? "DeepSeek 已配置。重新填写可更换密钥。" : "填入你自己的 DeepSeek API Key，即可在手机生成可编辑手账。");
        EditText input = new EditText(this);
        input.setTextSize(18);
        input.setSingleLine(true);
        input.setHint("粘贴 API Key");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Excluded from autofill and from saved instance state, so the typed key is not kept by
        // the view system.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setSaveEnabled(false);
        col.addView(input);
        Screen.label(col, "密钥经 Android Keystore 加密保存在本机。仅点击生成时，选中的照片副本和文字才会发送给 DeepSeek，并按你的账号计费。");
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("AI 服务 · DeepSeek")
            .setView(col)
            .setNegativeButton("取消", null)
            .setNeutralButton("移除密钥", (ignored, button) -> {
                try { keys.clear(); message("密钥已移除"); }
                catch (Exception exc) { message("移除失败"); }
            })
            .setPositiveButton("保存", null)
            .create();
        // The positive button's listener is replaced after showing so that a failed save keeps the
        // dialog open with an error, instead of the default dismiss.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                keys.save(input.getText().toString().trim());
                input.setText("");
                message("已保存，重新打开 AI 制作即可");
                dialog.dismiss();
            } catch (Exception exc) { input.setError("保存失败，请检查密钥格式或重新输入"); }
        }));
        // Runs on every way of closing, by button or back, clearing the field and the activity's
        // flag.
        dialog.setOnDismissListener(ignored -> {
            input.setText("");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
        dialog.show();
        // The dialog has its own window, so it needs the flag separately from the activity.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void permissionDialog() {
        String[] items = {
                "使用情况访问 · " + (Access.usageGranted(this) ? "已开启" : "待开启"),
                "无障碍管控 · " + (GuardService.healthy() ? "已就绪" : "待开启"),
                "荣耀后台设置 / 应用信息",
                "测试拦截页"};
        // Index 3, the test item, falls to the last branch and needs GuardService.connected.
        new AlertDialog.Builder(this).setTitle("手机管控权限").setItems(items, (dialog, index) -> {
            if (index == 0) startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            else if (index == 1) new AlertDialog.Builder(this)
                    .setTitle("开启 攒时光 应用管控")
                    .setMessage("仅识别前台应用切换并显示拦截，不读取屏幕文字。可随时在系统设置关闭。请在荣耀应用启动管理中允许后台活动。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("前往系统设置", (ignored, button) -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))).show();
            else if (index == 2) startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            else if (GuardService.connected) GuardService.showDisplayCheck();
            else message("请先开启无障碍管控服务");
        }).setNegativeButton("关闭", null).show();
    }

    private void appDialog() {
        // A copy of the saved managed set; checkbox toggles edit only this copy, so Cancel
        // discards them and Save replaces the stored set wholesale.
        Set<String> selected = new HashSet<>(Store.get(this).snapshot().managed);
        LinearLayout col = Screen.column(this); ScrollView scroll = new ScrollView(this); scroll.addView(col);
        for (ResolveInfo item : Access.apps(this)) {
            String id = item.activityInfo.packageName;
            CheckBox box = new CheckBox(this); box.setText(item.loadLabel(getPackageManager())); box.setTextSize(18); box.setPadding(20,12,20,12);
            android.graphics.drawable.Drawable icon = item.loadIcon(getPackageManager()); icon.setBounds(0,0,Screen.dp(this,40),Screen.dp(this,40)); box.setCompoundDrawables(icon,null,null,null); box.setCompoundDrawablePadding(16);
            box.setChecked(selected.contains(id));
            box.setOnCheckedChangeListener((button, checked) -> { if (checked) selected.add(id); else selected.remove(id); });
            col.addView(box);
        }
        new AlertDialog.Builder(this).setTitle("选择受管应用").setView(scroll).setNegativeButton("取消", null).setPositiveButton("保存", (dialog, button) -> {
            // After a successful save, refresh re-fires visibilitychange so the page can pick up
            // the new selection.
            try { Store.get(this).change(settings -> { settings.managed.clear(); settings.managed.addAll(selected); }); refresh(); }
            catch (Exception exc) { message("应用选择未保存，请重试"); }
        }).show();
    }

    /**
     * Runs on the worker: merges fixed fields into the page's body, overwriting keys of the same
     * name, records the job id, posts, reads the reply and parses its message content as JSON for
     * result. IllegalStateException messages reach the page as written; any other exception gives
     * a generic outcome-unknown message. The finally block always clears connection, activeRequest
     * and generating.
     */
    private void generateAI(String job, String requestBody) {
        try {
            String key = keys.read();
            // An empty key fails before any network work and before the job id is recorded.
            if (key.isEmpty()) throw new IllegalStateException("请先在设置 → AI 服务填写密钥");
            JSONObject body = new JSONObject(requestBody);
            body.put("model", "deepseek-flash").put("stream", false).put("max_tokens", 8000)
                    .put("response_format", new JSONObject().put("type", "json_object"))
                    .put("thinking", new JSONObject().put("type", "disabled"));
        // Each job id is recorded before sending, so the same job is never billed twice.
        SharedPreferences jobs = getSharedPreferences("ai-jobs", MODE_PRIVATE);
        // A recorded id fails at once even if its earlier attempt failed, so a retry needs a new
        // id from the page.
        if (jobs.contains(job)) throw new IllegalStateException("本次任务已提交，不会重复扣费请求，请核对平台账单");
        // Cancelled before recording: returns silently, and the finally block still resets state.
        if (!job.equals(activeRequest)) return;
        // commit writes synchronously, so the id is stored before the connection opens; a failed
        // write aborts.
        if (!jobs.edit().putBoolean(job, true).commit()) throw new IllegalStateException("无法保存任务状态，未发起请求");
            HttpsURLConnection current = (HttpsURLConnection) new URL("https://api.deepseek.com/chat/completions").openConnection();
            connection = current;
            // Redirects are not followed, so a 3xx status lands in the error branch.
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(20000);
            // A connect or read timeout throws a non-IllegalStateException, giving the generic
            // message.
            current.setReadTimeout(180000);
            current.setRequestMethod("POST");
            current.setRequestProperty("Content-Type", "application/json");
            current.setRequestProperty("Authorization", "Bearer " + key);
            current.setDoOutput(true);
            // Second cancel check, after the id is stored but before the body is sent.
            if (!job.equals(activeRequest)) return;
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII text is
            // sized correctly.
            current.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = current.getOutputStream()) { out.write(data); }
            int status = current.getResponseCode();
            // For example 402 gives the balance message, while a 500 yields "HTTP 500" in the
            // generic text.
            if (status != HttpsURLConnection.HTTP_OK) throw new IllegalStateException(
                    status == 401 ? "密钥无效，请在设置中更换" :
                            status == 402 ? "DeepSeek 余额不足，请到开放平台充值" :
                                    status == 429 ? "DeepSeek 请求繁忙，未自动重试" :
                                            "DeepSeek 返回 HTTP " + status + "，未自动重试");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            try (InputStream in = current.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // Checked before each chunk is written, so the buffer never exceeds 1,000,000
                    // bytes; 995,000 held plus 8,192 read throws.
                    if (all.size() + read > 1_000_000) throw new IllegalStateException("AI 返回内容过大");
                    all.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(all.toString("UTF-8"));
            JSONObject first = response.getJSONArray("choices").getJSONObject(0);
            // A "length" finish reason means the reply stopped at the 8000-token limit, so a
            // partial reply is refused.
            if ("length".equals(first.optString("finish_reason"))) throw new IllegalStateException("AI 输出被截断，未自动续写，请核对平台账单");
            // Strips a leading ``` or ```json fence and a trailing fence, so "```json\n{...}\n```"
            // becomes "{...}".
            String text = first.getJSONObject("message").getString("content").trim()
                    .replaceFirst("^```(?:json)?\\s*", "").replaceFirst("\\s*```$", "");
            if (text.length() > 80_000) throw new IllegalStateException("AI 排版内容过大");
            // A cancel during the request suppresses delivery here and in the catch block.
            if (job.equals(activeRequest)) result(job, new JSONObject(text), null);
        } catch (Exception exc) {
            if (job.equals(activeRequest)) result(job, null, exc instanceof IllegalStateException
                    ? exc.getMessage() : "请求中断或返回格式无效。结果未知，请核对 DeepSeek 账单；未自动重试");
        } finally {
            // The local connection is disconnected and cleared even on success, so cancelAI never
            // sees a finished one.
            if (connection != null) { connection.disconnect(); connection = null; }
            activeRequest = "";
            generating.set(false);
        }
    }

    /**
     * Posts to the UI thread and calls window.fenmetixNativeResult(job, payload) with {"error":...}
     * or {"scene":...}, only if the page defines it; quote turns the job id into an escaped JS
     * string, a null job into "". Nothing happens once the WebView is destroyed.
     */
    private void result(String job, JSONObject scene, String error) {
        runOnUiThread(() -> {
            if (web == null) return;
            try {
                JSONObject payload = new JSONObject();
                if (error != null) payload.put("error", error);
                else payload.put("scene", scene);
                web.evaluateJavascript("window.fenmetixNativeResult?.(" + JSONObject.quote(job == null ? "" : job) + "," + payload + ")", null);
            } catch (Exception ignored) { }
        });
    }

    @Override
    protected void onActivityResult(int requestId, int result, Intent data) {
        super.onActivityResult(requestId, result, data);
        // exportData is taken and cleared before checking the result, so a cancelled save picker
        // also ends the pending export; the write runs on the worker.
        if (requestId == 202) {
            byte[] file = exportData;
            exportData = null;
            if (result == RESULT_OK && data != null && data.getData() != null && file != null) {
                Uri destination = data.getData();
                worker.execute(() -> {
                    try (OutputStream out = getContentResolver().openOutputStream(destination)) {
                        if (out == null) throw new IllegalStateException();
                        out.write(file);
                        message("手账已导出");
                    } catch (Exception exc) { message("导出失败，请重新选择位置"); }
                });
            }
            return;
        }
        if (requestId != 200 && requestId != 201) return;
        Uri[] selected = null;
        if (result == RESULT_OK) {
            // Camera results ignore data because the image was written to cameraUri; several picks
            // arrive as ClipData, a single pick through getData.
            if (requestId == 201 && cameraUri != null) selected = new Uri[]{cameraUri};
            else if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                selected = new Uri[clip.getItemCount()];
                for (int i = 0; i < selected.length; i++) selected[i] = clip.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) selected = new Uri[]{data.getData()};
        }
        // selected stays null on cancel, telling the page nothing was chosen.
        if (picker != null) { picker.onReceiveValue(selected); picker = null; }
        cameraUri = null;
    }

    /**
     * Methods called from page JavaScript off the UI thread, so anything touching views or
     * activities is posted with runOnUiThread.
     */
    private final class Bridge {
        @JavascriptInterface
        public String aiStatus() { return "{\"ready\":" + keys.ready() + ",\"provider\":\"api.deepseek.com\",\"label\":\"DeepSeek\"}"; }
        @JavascriptInterface public void configureAI() { runOnUiThread(JournalActivity.this::keyDialog); }
        @JavascriptInterface public void permissions() { runOnUiThread(JournalActivity.this::permissionDialog); }
        @JavascriptInterface public void manageApps() { runOnUiThread(JournalActivity.this::appDialog); }
        @JavascriptInterface public void legacyPhotos() { runOnUiThread(() -> startActivity(new Intent(JournalActivity.this, MainActivity.class).putExtra("page", "album"))); }
        /**
         * moveTaskToBack keeps the activity alive rather than finishing it.
         */
        @JavascriptInterface public void exit() { runOnUiThread(() -> moveTaskToBack(true)); }

        @JavascriptInterface
        public void openApp(String id) {
            runOnUiThread(() -> {
                // Only packages in the managed set are launched; any other id from the page is
                // ignored.
                if (!Store.get(JournalActivity.this).snapshot().managed.contains(id)) return;
                Intent launch = getPackageManager().getLaunchIntentForPackage(id);
                if (launch != null) startActivity(launch);
            });
        }

        @JavascriptInterface
        public String syncBudget(String budgetDay, long windowSpentMs) {
            try {
                JournalBudget budget = JournalBudget.get(JournalActivity.this);
                budget.reconcile(budgetDay, windowSpentMs);
                JSONArray apps = new JSONArray();
                for (String id : Store.get(JournalActivity.this).snapshot().managed) {
                    JSONObject app = new JSONObject();
                    app.put("id", id).put("name", Access.appName(JournalActivity.this, id)).put("icon", appIcon(id));
                    apps.put(app);
                }
                return new JSONObject().put("balance", budget.balance() / 1000.0).put("used", budget.used() / 1000.0)
                        .put("apps", apps).put("ready", GuardService.healthy() && Access.usageGranted(JournalActivity.this)).toString();
            } catch (Exception exc) { return "{\"error\":\"管控时间同步失败，照片已保存，请重新打开应用\"}"; }
        }

        @JavascriptInterface
        public void generate(String job, String requestBody) {
            // The job id must be 36 characters of lowercase hex and hyphens, like a UUID, and the
            // body at most 15,000,000 characters; bad input is reported through result without
            // starting anything.
            if (job == null || !job.matches("[a-f0-9-]{36}") || requestBody == null || requestBody.length() > 15_000_000) { result(job, null, "生成参数无效"); return; }
            // compareAndSet makes check and claim one step, so two simultaneous calls cannot both
            // start.
            if (!generating.compareAndSet(false, true)) { result(job, null, "已有任务正在生成，请稍等"); return; }
            // Set before queuing so generateAI's cancel checks see this job as active.
            activeRequest = job;
            worker.execute(() -> generateAI(job, requestBody));
        }

        @JavascriptInterface public void cancelAI(String job) {
            // Only the active job can be cancelled; disconnecting makes blocked I/O on the worker
            // throw, and generateAI then skips delivery because activeRequest no longer matches.
            if (job != null && job.equals(activeRequest)) {
                activeRequest = "";
                HttpsURLConnection current = connection;
                if (current != null) current.disconnect();
            }
        }

        @JavascriptInterface
        public void exportFile(String name, String mime, String base64) {
            // Size is checked on the encoded string before decoding; 45,000,000 base64 characters
            // decode to about 33,750,000 bytes.
            if (base64 == null || base64.length() > 45_000_000) { message("文件过大，未导出"); return; }
            runOnUiThread(() -> {
                try {
                    // exportData is checked and set on the UI thread, the same thread
                    // onActivityResult clears it on.
                    if (exportData != null) { message("请先完成当前导出"); return; }
                    exportData = Base64.decode(base64, Base64.DEFAULT);
                    // Any MIME other than video/webm is exported as image/png.
                    String type = "video/webm".equals(mime) ? mime : "image/png";
                    // Reserved filename characters become "_", so "a/b:c.png" becomes "a_b_c.png",
                    // then the name is cut to 100 characters; a null name throws and is caught
                    // below.
                    String safeName = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                    safeName = safeName.substring(0, Math.min(safeName.length(), 100));
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(type).putExtra(Intent.EXTRA_TITLE, safeName), 202);
                } catch (Exception exc) { exportData = null; message("无法打开导出位置"); }
            });
        }
    }
}
