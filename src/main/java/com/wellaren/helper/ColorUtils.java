package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {
    public enum Theme { LIGHT, DARK }

    /**
     * White for a dark color, black for a light one, by the color's perceived brightness.
     */
    public static int getContrastColor(final int color) {
        final double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
