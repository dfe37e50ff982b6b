package com.wellaren.data;

/**
 * PrimaryBgColor names the theme, "DARK" or "LIGHT"; ActionBarBgColor is a color such as "#F5F5F5".
 */
public final class Theme {
    public String PrimaryBgColor;
    public String ActionBarBgColor;
}
