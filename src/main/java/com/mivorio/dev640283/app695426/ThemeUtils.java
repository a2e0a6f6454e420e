package com.mivorio.dev640283.app695426;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes for the player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a theme.
     */
    public static int getForegroundColor(Context themedContext) {
        return readColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of a theme, or the given colour when the theme has none.
     */
    public static int getSecondaryColor(Context themedContext, int defaultColor) {
        return readColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * The colour a theme attribute such as R.attr.colorPrimary has in the context's theme.
     */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
