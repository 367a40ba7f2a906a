package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.insets.WindowInsetsHolder;
import app.view.ViewInsets;

public final class SheetInsetsListener implements ViewInsets.InsetsListener
{
  public final BottomSheetBehavior sheet;

  public SheetInsetsListener(BottomSheetBehavior behavior) {
    sheet = behavior;
  }

  @Override
  public final WindowInsetsHolder onApplyInsets(View view, WindowInsetsHolder insets, ViewInsets.Padding padding) {
    BottomSheetBehavior behavior = sheet;
    // Stores the bottom system inset on the behavior before calling K(), then returns the insets
    // unchanged.
    behavior.j = insets.impl.getInsets().bottom;
    behavior.K();
    return insets;
  }
}
