package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;

import com.facebook.stetho.R;

import app.ui.attrs.StyledAttributes;

import app.ui.resources.ColorResources;

import app.ui.util.ColorUtils;

import app.ui.theme.ThemeOverlays;

public final class MaterialCheckBox extends g_2 {

    /**
     * Row order must match the colors indices: enabled+checked, enabled+unchecked,
     * disabled+checked, disabled+unchecked. ColorStateList uses the first row that matches.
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
        // The theme overlay is applied before super so the default style resolves against it.
        super(ThemeOverlays.wrap(context, attrs, R.attr.checkboxStyle,
                com.dortadex.nsr.R.style.Widget_MaterialComponents_CompoundButton_CheckBox),
            attrs, R.attr.checkboxStyle);

        // Reads from the wrapped context, not the constructor argument, so overlay attributes are
        // visible.
        Context ctx = getContext();
        TypedArray a = StyledAttributes.obtain(ctx, attrs,
                ColorUtils.STYLEABLE_ATTRS, R.attr.checkboxStyle,
                com.dortadex.nsr.R.style.Widget_MaterialComponents_CompoundButton_CheckBox);

        // Indices 0 and 1 follow the order of ColorUtils.STYLEABLE_ATTRS.
        if (a.hasValue(0)) {
            setButtonTintList(ColorResources.getColorStateList(ctx, a, 0));
        }
        useMaterialColors = a.getBoolean(1, false);
        // The TypedArray must not be read after recycle.
        a.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An explicit tint wins; theme colors are applied only when no tint is set.
        if (useMaterialColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean value) {
        useMaterialColors = value;
        setButtonTintList(value ? getMaterialThemeColorsTintList() : null);
    }

    // Tint colors for the checked/unchecked and enabled/disabled states, built once
    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so theme colors that change later are not picked up.
        if (tintList == null) {
            int[] colors = new int[4];
            int colorControlActivated = ColorUtils.resolveColor(this, R.attr.colorControlActivated);
            int colorSurface = ColorUtils.resolveColor(this, com.dortadex.nsr.R.attr.colorSurface);
            int colorOnSurface = ColorUtils.resolveColor(this, com.dortadex.nsr.R.attr.colorOnSurface);
            float checkedAlpha = 1.0f;
            float uncheckedAlpha = 0.54f;
            float disabledAlpha = 0.38f;
            colors[0] = ColorUtils.blendColors(checkedAlpha, colorSurface, colorControlActivated);
            colors[1] = ColorUtils.blendColors(uncheckedAlpha, colorSurface, colorOnSurface);
            // Both disabled states share one color at 0.38 alpha.
            colors[2] = ColorUtils.blendColors(disabledAlpha, colorSurface, colorOnSurface);
            colors[3] = ColorUtils.blendColors(disabledAlpha, colorSurface, colorOnSurface);
            tintList = new ColorStateList(STATES, colors);
        }
        return tintList;
    }
}
