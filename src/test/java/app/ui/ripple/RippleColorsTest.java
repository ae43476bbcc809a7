package app.ui.ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RippleColorsTest {

    @Test
    public void rippleAlphaIsDoubledAndCapped() {
        ColorStateList colors = new ColorStateList(
                new int[][]{RippleColors.PRESSED_STATE, new int[0]},
                new int[]{Color.argb(97, 10, 20, 30), Color.argb(200, 1, 2, 3)});
        assertEquals(Color.argb(194, 10, 20, 30), RippleColors.resolveRippleColor(colors, RippleColors.PRESSED_STATE));
        assertEquals(Color.argb(255, 1, 2, 3), RippleColors.resolveRippleColor(colors, RippleColors.SELECTED_STATE));
        assertEquals(Color.TRANSPARENT, RippleColors.resolveRippleColor(null, RippleColors.PRESSED_STATE));
    }

    @Test
    public void defaultListIsTransparentForNullAndKeptOtherwise() {
        assertEquals(Color.TRANSPARENT, RippleColors.ensureNonTransparentDefault(null).getDefaultColor());
        ColorStateList colors = ColorStateList.valueOf(Color.RED);
        assertSame(colors, RippleColors.ensureNonTransparentDefault(colors));
    }

    @Test
    public void interactiveStateNeedsEnabledAndAnInteraction() {
        assertTrue(RippleColors.hasEnabledInteractiveState(RippleColors.ENABLED_PRESSED_STATE));
        assertTrue(RippleColors.hasEnabledInteractiveState(new int[]{android.R.attr.state_hovered, android.R.attr.state_enabled}));
        assertFalse(RippleColors.hasEnabledInteractiveState(RippleColors.PRESSED_STATE));
        assertFalse(RippleColors.hasEnabledInteractiveState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}));
        assertFalse(RippleColors.hasEnabledInteractiveState(new int[0]));
    }
}
