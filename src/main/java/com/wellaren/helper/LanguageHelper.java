package com.wellaren.helper;

import android.content.Context;

public final class LanguageHelper {
    /**
     * The Accept-Language value of the device's first locale, such as "en-US".
     */
    public static String getAcceptLanguage(final Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }
}
