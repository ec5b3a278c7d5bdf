/*
 * A caption above a ring whose arc shows the share of time left, with the value in its middle.
 * The light form is white for the accent hero card; the other is accent and ink for white cards.
 */
package com.fenmetix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TimerDial extends LinearLayout {
	public final TextView caption;
	private final TextView value;
	private final View ring;
	private float fraction;

	TimerDial(Context context, String caption) {
		this(context, caption, true);
	}

	TimerDial(Context context, String text, boolean light) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int color = light ? Color.WHITE : Screen.ACCENT;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(Screen.dp(context, 10));
		caption = Screen.text(context, text, 14, light ? Color.WHITE : Screen.MUTED, false);
		caption.setGravity(Gravity.CENTER);
		addView(caption, new LayoutParams(-2, -2));
		ring = new View(context) {
			@Override protected void onDraw(Canvas canvas) {
				float inset = paint.getStrokeWidth();
				// A faint full circle, then the arc of time left clockwise from the top.
				paint.setColor(light ? Color.argb(70, 255, 255, 255) : Screen.LINE);
				canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, 0, 360, false, paint);
				paint.setColor(color);
				canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 360 * fraction, false, paint);
			}
		};
		value = Screen.text(context, "", 26, light ? Color.WHITE : Screen.INK, true);
		value.setGravity(Gravity.CENTER);
		FrameLayout holder = new FrameLayout(context);
		holder.addView(ring, new FrameLayout.LayoutParams(-1, -1));
		holder.addView(value, new FrameLayout.LayoutParams(-1, -1));
		LayoutParams size = new LayoutParams(Screen.dp(context, 188), Screen.dp(context, 188));
		size.topMargin = Screen.dp(context, 12);
		addView(holder, size);
	}

	/** Minutes form (Screen.minutes) or countdown form (Screen.time). */
	void show(long remainingMs, long totalMs, boolean minutes) {
		fraction = totalMs <= 0 ? 0 : Math.max(0, Math.min(1, (float) remainingMs / totalMs));
		value.setText(minutes ? Screen.minutes(remainingMs) : Screen.time(remainingMs));
		ring.invalidate();
	}
}
