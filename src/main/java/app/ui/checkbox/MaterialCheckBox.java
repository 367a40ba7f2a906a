/*
 * Checkbox that applies a Material theme overlay and reads the Material buttonTint and
 * useMaterialThemeColors attributes. An explicit buttonTint is applied at construction. Otherwise,
 * when theme colors are requested, onAttachedToWindow builds a four-state tint list from the
 * theme's surface, onSurface and colorControlActivated colors and caches it in tintList.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import androidx.appcompat.R;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public final class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * Rows pair with the colors array by index. A negated attribute id matches when that state is
     * absent, so the rows cover enabled checked, enabled unchecked, disabled checked and disabled
     * unchecked.
     */
    public static final int[][] STATES = new int[][] {
        new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
        new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked },
    };

    public ColorStateList tintList;
    public boolean useMaterialColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(MaterialThemeOverlay.wrap(context, attrs, R.attr.checkboxStyle,
                com.dortadex.nsr.R.style.Widget_MaterialComponents_CompoundButton_CheckBox),
            attrs, R.attr.checkboxStyle);

        // getContext returns the overlay-wrapped context passed to super, so styled attributes
        // resolve against the overlay rather than the caller's raw context.
        Context ctx = getContext();
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(ctx, attrs,
                com.google.android.material.R.styleable.MaterialCheckBox, R.attr.checkboxStyle,
                com.dortadex.nsr.R.style.Widget_MaterialComponents_CompoundButton_CheckBox);

        // Material's index constants, since aapt orders the styleable array by attribute id.
        if (a.hasValue(com.google.android.material.R.styleable.MaterialCheckBox_buttonTint)) {
            setButtonTintList(MaterialResources.getColorStateList(ctx, a, com.google.android.material.R.styleable.MaterialCheckBox_buttonTint));
        }
        useMaterialColors = a.getBoolean(com.google.android.material.R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // The TypedArray must be recycled only after every read above.
        a.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A tint set from buttonTint leaves the tint list non-null, so the explicit tint is kept
        // over the theme colors.
        if (useMaterialColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean value) {
        useMaterialColors = value;
        // Passing false clears the tint to null rather than restoring an earlier one.
        setButtonTintList(value ? getMaterialThemeColorsTintList() : null);
    }

    // Tint colors for the checked/unchecked and enabled/disabled states, built once
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int[] colors = new int[4];
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorSurface = MaterialColors.getColor(this, com.dortadex.nsr.R.attr.colorSurface);
            int colorOnSurface = MaterialColors.getColor(this, com.dortadex.nsr.R.attr.colorOnSurface);
            float checkedAlpha = 1.0f;
            float uncheckedAlpha = 0.54f;
            float disabledAlpha = 0.38f;
            // Each color is the theme color laid over colorSurface at the given alpha. Checked
            // enabled uses the activated color fully, unchecked uses 54% onSurface, and both
            // disabled states use 38% onSurface.
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, checkedAlpha);
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, uncheckedAlpha);
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, disabledAlpha);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, disabledAlpha);
            tintList = new ColorStateList(STATES, colors);
        }
        return tintList;
    }
}
