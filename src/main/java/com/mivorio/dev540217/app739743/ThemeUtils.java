/*
 * Reads colours and resource ids from a context's theme. getThemedContext wraps a context in
 * another theme, so that getPrimaryColor and getInactiveColor read that theme's attributes.
 * getInactiveColor can fade the colour getPrimaryColor returns.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screens' controls, read from the theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** ARGB colour of a theme attribute, 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour in the theme is returned as is; otherwise a colour resource reference
        // is looked up through ContextCompat.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A 0 result equals transparent black, so callers cannot tell an unset attribute from that
        // colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource a theme attribute points to, 0 when unset. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed, so the raw resource id is returned; any other value type
        // gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's foreground colour (android:textColorPrimary), for active controls. */
    public static int getPrimaryColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** color faded by the theme's android:disabledAlpha (0.5 when unset), for off indicators. */
    public static int getInactiveColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha changes: opaque white with alpha 0.5 gives round(255 × 0.5) = 128, which
        // is 0x80FFFFFF.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
