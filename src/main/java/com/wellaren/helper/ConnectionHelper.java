package com.wellaren.helper;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ConnectionHelper {
    public static final String PREF_WIFI_ONLY = "wifi_only";

    private final Context context;

    public ConnectionHelper(final Context context) {
        this.context = context;
    }

    /**
     * The stored setting that keeps downloads to Wi-Fi; off until set.
     */
    public boolean isWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(PREF_WIFI_ONLY, false);
    }
}
