/*
 * Shows up to five app icons as white discs that turn once around a flat ellipse when the view is
 * first drawn. The constructor builds the discs, padding with built-in symbols to at least three;
 * frame places each disc from a progress value between 0 and 1. Attaching starts a one-second
 * animation on the first pre-draw, when the size is known, and it drives frame; onSizeChanged
 * reapplies the last progress. Detaching removes the pending listener and cancels the animation so
 * no callbacks outlive the window.
 */
package com.fenmetix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

final class AppOrbit extends FrameLayout {
  private final List<View> discs = new ArrayList<>();
  private float progress;
  private ValueAnimator animator;
  private ViewTreeObserver.OnPreDrawListener firstDraw;

  AppOrbit(Context context, List<Drawable> icons) {
    super(context);
    setMinimumHeight(Screen.dp(context, 168));
    // Clipping is off so discs that are scaled, moved past the edges or casting elevation shadows
    // are not cut off.
    setClipChildren(false);
    setClipToPadding(false);
    // The discs are decorative, so they and their children are hidden from accessibility services.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // The first five icons are copied into a new list, so padding never alters the caller's list.
    List<Drawable> drawables = new ArrayList<>(icons.subList(0, Math.min(5, icons.size())));
    // Pad with built-in symbols so at least three discs are shown.
    for (String symbol : new String[] {"leaf", "book", "sun"}) {
      if (drawables.size() >= 3) break;
      drawables.add(new FenmetixIcon(symbol, Screen.ACCENT));
    }
    for (Drawable drawable : drawables) {
      FrameLayout disc = new FrameLayout(context);
      disc.setBackground(Screen.outlined(Color.WHITE, Screen.LINE, 36, context));
      disc.setCameraDistance(Screen.dp(context, 1200));
      disc.setElevation(Screen.dp(context, 3));
      ImageView image = new ImageView(context);
      image.setImageDrawable(drawable);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
      params.setMargins(Screen.dp(context, 7), Screen.dp(context, 7), Screen.dp(context, 7), Screen.dp(context, 7));
      disc.addView(image, params);
      addView(disc, new FrameLayout.LayoutParams(Screen.dp(context, 64), Screen.dp(context, 64)));
      discs.add(disc);
    }
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    frame(progress);
  }

  // Places the discs on an ellipse; depth drives scale, alpha and elevation.
  private void frame(float amount) {
    progress = amount;
    float disc = Screen.dp(getContext(), 64);
    // The radius keeps a disc's outer edge 8dp inside the view: with a 360dp width, (360 - 64) / 2
    // - 8 gives 140dp. It is clamped at zero for views narrower than a disc.
    float radius = Math.max(0f, (getWidth() - disc) / 2f - Screen.dp(getContext(), 8));
    for (int index = 0; index < discs.size(); index++) {
      // Discs are spread evenly around the circle and all shift by the same fraction of a turn.
      // With four discs at progress 0, disc 0 has angle 0, so depth 1 and side 0: centred, full
      // size and opaque. Disc 2 has angle pi, so depth 0: scale 0.64, alpha 0.45, 10dp lower. Disc
      // 1 sits at the right edge at half depth.
      double angle = 2 * Math.PI * (((double) index / discs.size()) + amount);
      float depth = (float) ((Math.cos(angle) + 1) / 2);
      float side = (float) Math.sin(angle);
      View view = discs.get(index);
      view.setTranslationX((getWidth() - disc) / 2f + side * radius);
      view.setTranslationY((getHeight() - disc) / 2f + (1 - depth) * Screen.dp(getContext(), 10));
      view.setScaleX(0.64f + depth * 0.36f);
      view.setScaleY(0.64f + depth * 0.36f);
      view.setAlpha(0.45f + depth * 0.55f);
      // Side discs tilt up to 64 degrees toward the centre, and over the animation each disc also
      // spins one full turn about its vertical axis.
      view.setRotationY(360f * amount - side * 64f);
      // Nearer discs are raised higher on the Z axis, so they draw over the ones behind them.
      view.setTranslationZ(Screen.dp(getContext(), 10) * depth);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!ValueAnimator.areAnimatorsEnabled()) {
      // With animations disabled, the final frame is shown at once; progress 1 gives the same
      // layout as progress 0 because the angles wrap a full turn.
      frame(1f);
      return;
    }
    firstDraw = () -> {
      // The listener removes itself first so the animation starts only once; returning true lets
      // this first draw go ahead.
      getViewTreeObserver().removeOnPreDrawListener(firstDraw);
      firstDraw = null;
      animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(1000);
      animator.setInterpolator(new DecelerateInterpolator(1.1f));
      animator.addUpdateListener(value -> frame((float) value.getAnimatedValue()));
      animator.start();
      return true;
    };
    getViewTreeObserver().addOnPreDrawListener(firstDraw);
  }

  @Override protected void onDetachedFromWindow() {
    if (firstDraw != null) {
      // Removing a listener from an observer that is no longer alive throws, so the removal is
      // skipped in that case.
      if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(firstDraw);
      firstDraw = null;
    }
    if (animator != null) {
      animator.cancel();
      animator.removeAllUpdateListeners();
      animator = null;
    }
    super.onDetachedFromWindow();
  }
}
