package com.wellaren.manager;

import com.wellaren.data.Theme;
import com.wellaren.helper.ColorUtils;

public final class ThemeManager {
    public Theme theme;

    public ThemeManager(final Theme theme) {
        this.theme = theme;
    }

    /**
     * DARK only for a PrimaryBgColor of exactly "DARK", as the screens choose their layouts.
     */
    public ColorUtils.Theme getTheme() {
        return "DARK".equals(this.theme.PrimaryBgColor) ? ColorUtils.Theme.DARK : ColorUtils.Theme.LIGHT;
    }
}
