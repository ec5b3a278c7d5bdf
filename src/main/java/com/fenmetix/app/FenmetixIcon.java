/*
 * Draws one of several line icons, chosen by the kind string given at construction, as a stroked
 * Path inside the drawable's bounds. Coordinates are written on a 24-unit grid and the canvas is
 * scaled to the bounds, so the same shapes serve any size. Alpha and the color filter go straight
 * to the single Paint, and each change triggers a redraw.
 */
package com.fenmetix.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Small rounded-line icons drawn on a 24-unit grid. */
final class FenmetixIcon extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String kind;

	FenmetixIcon(String kind, int color) {
		this.kind = kind;
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		// The width is in grid units, so it scales with the bounds: in 48 px bounds the stroke is
		// 3.2 px wide.
		paint.setStrokeWidth(1.6f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override public void draw(Canvas canvas) {
		// Restoring to this count undoes the translate and the scale, leaving the caller's canvas
		// as it was.
		int save = canvas.save();
		canvas.translate(getBounds().left, getBounds().top);
		// Width and height are scaled separately, so non-square bounds stretch the icon.
		canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
		Path path = new Path();
		if (kind.equals("calendar")) {
			path.addRect(4, 5, 20, 21, Path.Direction.CW);
			path.moveTo(4, 10); path.lineTo(20, 10);
			path.moveTo(8, 3); path.lineTo(8, 7); path.moveTo(16, 3); path.lineTo(16, 7);
			path.moveTo(8, 14); path.lineTo(10, 14); path.moveTo(14, 14); path.lineTo(16, 14);
			path.moveTo(8, 17); path.lineTo(10, 17);
		} else if (kind.equals("book")) {
			path.moveTo(3, 4); path.cubicTo(7, 3, 9, 4, 12, 6);
			path.cubicTo(15, 4, 17, 3, 21, 4); path.lineTo(21, 20);
			path.cubicTo(17, 19, 15, 20, 12, 22); path.cubicTo(9, 20, 7, 19, 3, 20);
			path.close(); path.moveTo(12, 6); path.lineTo(12, 22);
		} else if (kind.equals("camera")) {
			path.moveTo(3, 7); path.lineTo(8, 7); path.lineTo(10, 4); path.lineTo(14, 4);
			path.lineTo(16, 7); path.lineTo(21, 7); path.lineTo(21, 20); path.lineTo(3, 20); path.close();
			path.addCircle(12, 13, 4, Path.Direction.CW);
		} else if (kind.equals("gift")) {
			path.addRect(3, 8, 21, 12, Path.Direction.CW); path.addRect(5, 12, 19, 21, Path.Direction.CW);
			path.moveTo(12, 8); path.lineTo(12, 21);
			path.moveTo(12, 8); path.cubicTo(2, 8, 6, 0, 10, 4); path.lineTo(12, 8); path.cubicTo(22, 8, 18, 0, 14, 4); path.close();
		} else if (kind.equals("home")) {
			path.moveTo(2, 11); path.lineTo(12, 3); path.lineTo(22, 11);
			path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(10, 21); path.lineTo(10, 15);
			path.lineTo(14, 15); path.lineTo(14, 21); path.lineTo(19, 21); path.lineTo(19, 9);
		} else if (kind.equals("sun")) {
			path.addCircle(12, 12, 4, Path.Direction.CW);
			// Draws eight rays at 45-degree steps, each running from radius 8 to radius 10 outside
			// the circle of radius 4.
			for (int i = 0; i < 8; i++) {
				double angle = i * Math.PI / 4;
				path.moveTo(12 + (float) Math.cos(angle) * 8, 12 + (float) Math.sin(angle) * 8);
				path.lineTo(12 + (float) Math.cos(angle) * 10, 12 + (float) Math.sin(angle) * 10);
			}
		} else {
			path.moveTo(4, 20); path.cubicTo(1, 9, 8, 3, 21, 3); path.cubicTo(21, 16, 14, 22, 4, 20);
			path.moveTo(4, 20); path.lineTo(16, 8);
		}
		canvas.drawPath(path, paint);
		canvas.restoreToCount(save);
	}

	@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
	@Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
	/**
	 * The strokes leave most pixels clear, so the drawable reports itself as translucent.
	 */
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
