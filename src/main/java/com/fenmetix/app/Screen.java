/*
 * Builds the app's views in code from a fixed palette: it supplies dp conversion, rounded
 * backgrounds, linear layouts, text, buttons and cards, plus formatters for countdown and duration
 * text. Sizes are given in dp and converted with the display density at call time.
 */
package com.fenmetix.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Small, dependency-free UI kit. */
final class Screen {
	static final int PAPER = Color.rgb(255, 248, 251);
	static final int INK = Color.rgb(56, 38, 50), ACCENT = Color.rgb(191, 61, 112);
	static final int PALE = Color.rgb(255, 240, 246), MUTED = Color.rgb(120, 93, 107);
	static final int LINE = Color.rgb(236, 216, 225), REWARD = Color.rgb(255, 243, 214);
	static final int REWARD_INK = Color.rgb(112, 90, 44);

	private Screen() {
	}

	/**
	 * The result is rounded to whole pixels: at density 2.75, 52 dp gives 143 px.
	 */
	static int dp(Context c, float value) {
		return Math.round(value * c.getResources().getDisplayMetrics().density);
	}

	static GradientDrawable background(int color, float radius, Context c) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(c, radius));
		return drawable;
	}

	static GradientDrawable outlined(int color, int stroke, float radius, Context c) {
		GradientDrawable drawable = background(color, radius, c);
		drawable.setStroke(dp(c, 1), stroke);
		return drawable;
	}

	static LinearLayout column(Context c) {
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	static LinearLayout row(Context c) {
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}

	static TextView text(Context c, String value, int sp, int color, boolean bold) {
		TextView view = new TextView(c);
		view.setText(value);
		view.setTextSize(sp);
		view.setTextColor(color);
		// Tabular figures keep every digit the same width, so changing times do not shift the
		// text.
		view.setFontFeatureSettings("tnum");
		view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		view.setLineSpacing(dp(c, 3), 1.05f);
		view.setIncludeFontPadding(true);
		return view;
	}

	static TextView text(Context c, String value, int sp) {
		return text(c, value, sp, INK, false);
	}

	static Button button(Context c, String label, boolean primary, Runnable action) {
		Button button = new Button(c);
		button.setText(label);
		button.setTextSize(16);
		button.setAllCaps(false);
		button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		button.setTextColor(primary ? Color.WHITE : ACCENT);
		button.setBackground(background(primary ? ACCENT : PALE, 16, c));
		button.setMinHeight(dp(c, 52));
		// Dropping the state list animator and the elevation keeps the flat button free of a press
		// shadow.
		button.setStateListAnimator(null);
		button.setElevation(0);
		button.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
		button.setOnClickListener(view -> action.run());
		return button;
	}

	static LinearLayout card(Context c, int color) {
		LinearLayout card = column(c);
		card.setPadding(dp(c, 20), dp(c, 20), dp(c, 20), dp(c, 20));
		// An ACCENT card gets a plain fill with a 24 dp radius. Any other color gets a 22 dp
		// outline, with a warm stroke for REWARD and LINE otherwise.
		card.setBackground(color == ACCENT ? background(color, 24, c)
				: outlined(color, color == REWARD ? Color.rgb(241, 220, 169) : LINE, 22, c));
		return card;
	}

	static void add(LinearLayout parent, View child, int topDp) {
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = dp(parent.getContext(), topDp);
		parent.addView(child, params);
	}

	static void label(LinearLayout parent, String value) {
		add(parent, text(parent.getContext(), value, 14, MUTED, false), 12);
	}

	static String time(long milliseconds) {
		// Rounds up to the next whole second and clamps negatives to zero: 1001 ms shows 00:02 and
		// 90 500 ms shows 01:31. Minutes never wrap into hours, so 3 600 000 ms shows 60:00.
		long seconds = (Math.max(0, milliseconds) + 999) / 1000;
		return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
	}

	static String minutes(long milliseconds) {
		// Whole minutes print the minutes form alone. Otherwise seconds are added and any part
		// below a second is dropped, so 90 500 ms gives 1 minute 30 seconds.
		return milliseconds % 60_000 == 0 ? milliseconds / 60_000 + " 分钟"
				: milliseconds / 60_000 + " 分 " + milliseconds % 60_000 / 1000 + " 秒";
	}
}
