/*
 * Stores and reads per-module forum sign-in values in the app's default SharedPreferences, under
 * keys that end with the module id.
 */
package com.wellaren.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellaren.data.forum.ForumSession;

/**
 * A forum's sign-in token and report id, kept per module.
 */
public final class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(final Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getSignInToken(final ForumSession session) {
        // The key for module 12 is "forum_sign_in_token_12"; the result is null when nothing was
        // stored.
        return this.preferences.getString("forum_sign_in_token_" + session.moduleId, null);
    }

    public void setSignInToken(final ForumSession session, final String token) {
        // apply writes to disk in the background, while the in-memory value is visible to reads at
        // once.
        this.preferences.edit().putString("forum_sign_in_token_" + session.moduleId, token).apply();
    }

    public String getReportId(final ForumSession session) {
        return this.preferences.getString("forum_report_id_" + session.moduleId, null);
    }

    public void setReportId(final ForumSession session, final String reportId) {
        this.preferences.edit().putString("forum_report_id_" + session.moduleId, reportId).apply();
    }
}
