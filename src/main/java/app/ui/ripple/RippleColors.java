/*
 * Static helpers for ripple colors taken from a ColorStateList. One picks the color for a state
 * set and strengthens its alpha, one replaces a null list with a transparent one, and one tests
 * whether a state set is enabled and interactive. The state arrays are lookup keys for
 * getColorForState.
 */
package app.ui.ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

public final class RippleColors {
	public static final String TAG = RippleColors.class.getSimpleName();

	public static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
	public static final int[] SELECTED_PRESSED_STATE = {android.R.attr.state_selected, android.R.attr.state_pressed};
	public static final int[] SELECTED_STATE = {android.R.attr.state_selected};
	public static final int[] ENABLED_PRESSED_STATE = {android.R.attr.state_enabled, android.R.attr.state_pressed};


	public static int resolveRippleColor(final ColorStateList colorStateList, final int[] stateSet) {
		// A null list gives transparent, and a state set the list does not match falls back to its
		// default color.
		final int rippleColor = colorStateList != null ? colorStateList.getColorForState(stateSet, colorStateList.getDefaultColor()) : Color.TRANSPARENT;
		// The alpha is doubled and capped: 64 becomes 128, 160 becomes 255, and a fully
		// transparent color stays 0.
		return ColorUtils.setAlphaComponent(rippleColor, Math.min(Color.alpha(rippleColor) * 2, 255));
	}


	/**
	 * Returns the given list, or a transparent one for null. Up to API 27 it logs a warning when
	 * the default color is transparent while the enabled pressed color is not.
	 */
	public static ColorStateList ensureNonTransparentDefault(final ColorStateList colorStateList) {
		if (colorStateList == null) return ColorStateList.valueOf(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT <= 27) {
			// If the list has no enabled pressed entry, the lookup returns transparent, which
			// counts as having no hotspot color.
			final boolean hasHotspotColor = Color.alpha(colorStateList.getColorForState(ENABLED_PRESSED_STATE, Color.TRANSPARENT)) != 0;
			if (hasHotspotColor && Color.alpha(colorStateList.getDefaultColor()) == 0)
				Log.w(TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
		}
		return colorStateList;
	}

	public static boolean hasEnabledInteractiveState(final int[] stateSet) {
		boolean isEnabled = false;
		boolean hasInteractiveState = false;
		// The result is true only for state_enabled together with at least one of focused, pressed
		// or hovered. Order and other states don't matter, so {enabled, pressed} is true and
		// {pressed} is false.
		for (int value : stateSet) {
			if (value == android.R.attr.state_enabled) {
				isEnabled = true;
			} else if (value == android.R.attr.state_focused || value == android.R.attr.state_pressed || value == android.R.attr.state_hovered) {
				hasInteractiveState = true;
			}
		}
		return isEnabled && hasInteractiveState;
	}
}
