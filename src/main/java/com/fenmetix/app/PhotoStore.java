/*
 * Keeps photos as JPEG files in a private photos folder and ties their lifetime to the saved
 * state. importPhoto copies a picked image into a cache staging file, caps its size, decodes it
 * scaled down and writes it atomically under a random id that the caller stores. reconcile then
 * deletes every photo the state no longer names, plus leftover staging files and camera captures.
 * file is the one place that turns an id into a path.
 */
package com.fenmetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.util.AtomicFile;

import com.fenmetix.core.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Private, bounded photo lifecycle for memories and the running session. */
final class PhotoStore {
	private static final long LIMIT = 20L * 1024 * 1024;
	private final Context context;
	private final File directory;

	PhotoStore(Context base) {
		context = base.getApplicationContext();
		directory = new File(base.getFilesDir(), "photos");
	}

	/**
	 * Only ids of letters, digits and hyphens ending in .jpg pass, so an id with a path separator
	 * or a leading dot is rejected before any File is built.
	 */
	File file(String id) throws IOException {
		if (id == null || !id.matches("[a-zA-Z0-9-]+\\.jpg"))
			throw new IOException("照片记录无效");
		return new File(directory, id);
	}

	boolean exists(String id) {
		try {
			File file = file(id);
			return file.isFile() && file.length() > 0;
		} catch (IOException ignored) {
			return false;
		}
	}

	void reconcile(State state) throws IOException {
		Set<String> keep = new HashSet<>();
		for (State.Memory memory : state.memories) keep.add(memory.photo);
		if (state.running != null) keep.add(state.running.photo);
		File[] files = directory.listFiles();
		if (files != null) for (File file : files)
			if (file.isFile() && !keep.contains(file.getName()) && !file.delete())
				throw new IOException("无法清理未完成照片");
		File[] staging = context.getCacheDir().listFiles();
		if (staging != null) for (File file : staging)
			if (file.isFile() && file.getName().startsWith("import-") && file.getName().endsWith(".image")
					&& !file.delete()) throw new IOException("无法清理照片临时文件");
		SharedPreferences prefs = context.getSharedPreferences("fenmetix-media", Context.MODE_PRIVATE);
		String pending = prefs.getString("camera", "");
		String runId = prefs.getString("run", "");
		File[] captures = new File(context.getCacheDir(), "camera").listFiles();
		if (captures != null) for (File file : captures) {
			// Keep a recent capture that still belongs to the running session.
			boolean interrupted = state.running != null && state.running.id.equals(runId)
					&& file.getName().equals(pending)
					&& file.lastModified() > System.currentTimeMillis() - 86_400_000L;
			// A capture is kept only when a session is running, that session's id matches the
			// saved run id, the file name matches the saved pending name, and the file was
			// modified within the last 24 hours.
			if (!interrupted && file.isFile() && !file.delete())
				throw new IOException("无法清理拍照临时文件");
		}
	}

	String importPhoto(Uri uri) throws IOException {
		if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建照片目录，请检查存储空间");
		File staging = File.createTempFile("import-", ".image", context.getCacheDir());
		Bitmap bitmap = null;
		try {
			try (InputStream input = context.getContentResolver().openInputStream(uri);
					FileOutputStream output = new FileOutputStream(staging)) {
				if (input == null) throw new IOException("无法读取照片，请重新选择");
				byte[] buffer = new byte[16 * 1024];
				long total = 0;
				for (int read; (read = input.read(buffer)) != -1;) {
					total += read;
					// The check comes before the write, so the staging file never holds more than
					// LIMIT bytes.
					if (total > LIMIT) throw new IOException("请选择不超过 20MB 的照片");
					output.write(buffer, 0, read);
				}
				if (total == 0) throw new IOException("照片是空文件，请重新选择");
			}
			bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(staging), (decoder, info, source) -> {
				int width = info.getSize().getWidth();
				int height = info.getSize().getHeight();
				if (width > 20_000 || height > 20_000 || width <= 0 || height <= 0)
					throw new IllegalArgumentException("照片尺寸过大，请换一张");
				// The longest side is capped at 1600 px and never scaled up: 4000x3000 gives scale
				// 0.4 and 1600x1200, while 1000x800 stays as it is. Math.max(1, …) stops a 5 px
				// side at scale 0.08 from rounding to 0.
				float scale = Math.min(1f, 1600f / Math.max(width, height));
				decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
						Math.max(1, Math.round(height * scale)));
				decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
				// Returning false makes an incomplete image fail the decode rather than produce a
				// partial bitmap.
				decoder.setOnPartialImageListener(error -> false);
			});
			String id = UUID.randomUUID() + ".jpg";
			AtomicFile target = new AtomicFile(file(id));
			FileOutputStream stream = null;
			try {
				stream = target.startWrite();
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream))
					throw new IOException("照片转换失败，请重试");
				target.finishWrite(stream);
				return id;
			} catch (IOException error) {
				if (stream != null) target.failWrite(stream);
				throw error;
			}
		} catch (IllegalArgumentException | SecurityException error) {
			throw new IOException("无法读取这张图片，请选择其他照片", error);
		} finally {
			// This runs on every path, so neither the bitmap nor the staging copy outlives the
			// call.
			if (bitmap != null) bitmap.recycle();
			if (!staging.delete()) staging.deleteOnExit();
		}
	}

	void remove(String id) {
		try {
			File file = file(id);
			if (file.exists()) file.delete();
		} catch (IOException ignored) {
		}
	}
}
