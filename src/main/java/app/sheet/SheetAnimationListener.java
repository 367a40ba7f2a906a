package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.shape.ShapeBackgroundDrawable;

public final class SheetAnimationListener implements ValueAnimator.AnimatorUpdateListener
{
  public final BottomSheetBehavior sheet;

  public SheetAnimationListener(BottomSheetBehavior behavior) {
    sheet = behavior;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animator) {
    float value = (Float)animator.getAnimatedValue();
    ShapeBackgroundDrawable drawable = sheet.i;

    // With no drawable, the frame is dropped.
    if (drawable != null) {
      ShapeBackgroundDrawable.State state = drawable.state;
      // Only a changed value marks the drawable dirty and invalidates it, so equal frames cause no
      // redraw.
      if (state.interpolation != value) {
        state.interpolation = value;
        drawable.dirty = true;
        drawable.invalidateSelf();
      }
    }

  }
}
