/*
 * Holds the app State as encoded bytes in one process-wide instance and saves them to a private
 * file through AtomicFile. Each change decodes a fresh working copy, runs Engine.sync, applies the
 * action, then writes only if the bytes changed.
 */
package com.fenmetix.app;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import com.fenmetix.core.Engine;
import com.fenmetix.core.State;
import com.fenmetix.core.StateCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;

/** Local-only atomic state store. */
final class Store {
	private static Store instance;
	private final Application context;
	private final AtomicFile file;
	private byte[] encoded;

	static synchronized Store get(Context c) {
		if (instance == null) instance = new Store((Application) c.getApplicationContext());
		return instance;
	}

	private Store(Application c) {
		context = c;
		file = new AtomicFile(new File(c.getFilesDir(), "fenmetix-state-v1.bin"));
		try {
			// The .bak check lets readFully recover a backup left by an interrupted write.
			// Decoding here only validates the bytes.
			if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
				encoded = file.readFully();
				StateCodec.decode(encoded);
			} else encoded = StateCodec.encode(new State());
			// The empty change forces a sync and a first write, and reconcile then prunes photo
			// files against the result.
			change(state -> {
			});
			new PhotoStore(c).reconcile(snapshot());
		} catch (IOException error) {
			throw new IllegalStateException("本机记录无法读取。请保留应用数据，重启应用后重试。", error);
		}
	}

	synchronized State snapshot() {
		try {
			return StateCodec.decode(encoded);
		} catch (IOException error) {
			throw new IllegalStateException("本机记录无法读取，请重试", error);
		}
	}

	synchronized void change(Action action) {
		FileOutputStream stream = null;
		try {
			State working = StateCodec.decode(encoded);
			Engine.sync(working, LocalDate.now(), SystemClock.elapsedRealtime(), boot());
			action.apply(working);
			byte[] bytes = StateCodec.encode(working);
			if (!Arrays.equals(encoded, bytes) || !file.getBaseFile().exists()) {
				stream = file.startWrite();
				stream.write(bytes);
				file.finishWrite(stream);
				stream = null;
			}
			// encoded is replaced only after a successful write. A failed write or a throwing
			// action leaves memory matching the file.
			encoded = bytes;
		} catch (IOException error) {
			if (stream != null) file.failWrite(stream);
			throw new IllegalStateException("保存失败，请检查手机存储空间后重试。你的奖励尚未发放。", error);
		}
	}

	int boot() {
		// Falls back to 0 when the boot count is unavailable.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
	}

	interface Action {
		void apply(State state);
	}
}
