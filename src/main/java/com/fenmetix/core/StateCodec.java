/*
 * Versioned binary form of State. The same state always gives the same bytes, so Store can skip
 * writes that change nothing. Bytes that are truncated, carry another version or have extra data
 * fail with IOException.
 */
package com.fenmetix.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public final class StateCodec {
	/**
	 * Written first and checked first by decode, so any change to the field order needs a new
	 * number, or older bytes would be misread.
	 */
	private static final int VERSION = 1;

	private StateCodec() {
	}

	public static byte[] encode(State state) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Every write here must match the reads in decode one for one and in the same order.
			out.writeInt(VERSION);
			out.writeBoolean(state.configured);
			out.writeInt(state.dailyMinutes);
			// writeUTF stores a 2-byte length, so a string over 65535 encoded bytes throws
			// UTFDataFormatException, which is an IOException and so ends up as the
			// IllegalStateException below.
			out.writeUTF(state.day);
			out.writeLong(state.baseMs);
			out.writeLong(state.activeMs);
			out.writeLong(state.bankMs);
			out.writeLong(state.earnedMs);
			out.writeInt(state.managed.size());
			// LinkedHashSet and LinkedHashMap iterate in insertion order, which keeps the bytes
			// the same for the same state.
			for (String app : state.managed) out.writeUTF(app);
			out.writeInt(state.tasks.size());
			for (State.Task task : state.tasks) task(out, task);
			out.writeInt(state.claims.size());
			for (Map.Entry<String, String> claim : state.claims.entrySet()) {
				out.writeUTF(claim.getKey());
				out.writeUTF(claim.getValue());
			}
			out.writeInt(state.memories.size());
			for (State.Memory memory : state.memories) {
				out.writeUTF(memory.photo);
				out.writeUTF(memory.taskName);
				out.writeLong(memory.rewardMs);
				out.writeLong(memory.at);
			}
			State.Running run = state.running;
			// A presence flag, so decode knows whether the running fields follow.
			out.writeBoolean(run != null);
			if (run != null) {
				out.writeUTF(run.id);
				task(out, run.task);
				out.writeBoolean(run.paused);
				out.writeUTF(run.photo);
				out.writeLong(run.doneMs);
				out.writeLong(run.mark);
				out.writeInt(run.boot);
			}
			out.writeUTF(state.lockedWeek);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	public static State decode(byte[] bytes) throws IOException {
		// A missing record fails with IOException, the same way as a damaged one, so callers
		// handle both in one path.
		if (bytes == null) throw new IOException("没有记录");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		// Fewer than 4 bytes makes readInt throw EOFException, an IOException, so a truncated
		// record fails here as well.
		if (in.readInt() != VERSION) throw new IOException("记录版本无法识别");
		State state = new State();
		state.configured = in.readBoolean();
		state.dailyMinutes = in.readInt();
		state.day = in.readUTF();
		state.baseMs = in.readLong();
		state.activeMs = in.readLong();
		state.bankMs = in.readLong();
		state.earnedMs = in.readLong();
		for (int i = count(in); i > 0; i--) state.managed.add(in.readUTF());
		for (int i = count(in); i > 0; i--) state.tasks.add(task(in));
		for (int i = count(in); i > 0; i--) state.claims.put(in.readUTF(), in.readUTF());
		for (int i = count(in); i > 0; i--)
			state.memories.add(new State.Memory(in.readUTF(), in.readUTF(), in.readLong(), in.readLong()));
		if (in.readBoolean())
			state.running = new State.Running(in.readUTF(), task(in), in.readBoolean(), in.readUTF(), in.readLong(),
					in.readLong(), in.readInt());
		state.lockedWeek = in.readUTF();
		// For a ByteArrayInputStream, available is exactly the number of unread bytes, so any
		// trailing data is caught.
		if (in.available() != 0) throw new IOException("记录末尾有多余数据");
		return state;
	}

	private static void task(DataOutputStream out, State.Task task) throws IOException {
		out.writeUTF(task.id);
		out.writeUTF(task.name);
		out.writeInt(task.minutes);
		out.writeInt(task.rewardMinutes);
		out.writeBoolean(task.weekly);
	}

	private static State.Task task(DataInputStream in) throws IOException {
		return new State.Task(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readBoolean());
	}

	private static int count(DataInputStream in) throws IOException {
		int count = in.readInt();
		// A count larger than the bytes left can only come from damaged data.
		if (count < 0 || count > in.available()) throw new IOException("记录已损坏");
		return count;
	}
}
