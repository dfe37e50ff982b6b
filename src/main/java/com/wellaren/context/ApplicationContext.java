/*
 * Runs once per process before any screen: it initializes Fresco, parses the bundled app data with
 * Gson, and builds the shared managers and helpers that screens reach by casting
 * getApplicationContext(). DataManager is built before ForumCache, which looks modules up through
 * it.
 */
package com.wellaren.context;

import android.app.Application;
import android.webkit.WebSettings;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.wellaren.data.AppData;
import com.wellaren.helper.AnalyticsHelper;
import com.wellaren.helper.AppPreferences;
import com.wellaren.helper.AudioPlayer;
import com.wellaren.helper.ConnectionHelper;
import com.wellaren.helper.DownloadHelper;
import com.wellaren.manager.DataManager;
import com.wellaren.manager.ForumCache;
import com.wellaren.manager.ModuleSettingsManager;
import com.wellaren.manager.ThemeManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The application: it loads the bundled app data (assets/app.json) and holds the managers and
 * helpers that the screens share.
 */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public DataManager dataManager;
    public ModuleSettingsManager moduleSettings;
    public AnalyticsHelper analytics;
    public AudioPlayer mediaPlayer;
    public DownloadHelper downloadHelper;
    public ConnectionHelper connectionHelper;
    public String userAgent;
    public ForumCache forumCache;
    public AppPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialized before any of its image views is inflated, so it comes first.
        Fresco.initialize(this);

        final AppData appData;
        // try-with-resources closes the asset stream; UTF-8 is set so reading doesn't depend on
        // the device's default charset.
        try (Reader reader = new InputStreamReader(getAssets().open("app.json"), StandardCharsets.UTF_8)) {
            appData = new Gson().fromJson(reader, AppData.class);
        } catch (IOException ex) {
            // An unreadable data file stops the app at start, since every screen needs the modules
            // and theme.
            throw new IllegalStateException("The app data file assets/app.json can't be read", ex);
        }
        this.themeManager = new ThemeManager(appData.Theme);
        this.dataManager = new DataManager(appData.Modules, appData.Webs);
        this.moduleSettings = new ModuleSettingsManager(appData.ModuleSettings);
        this.analytics = new AnalyticsHelper();
        this.mediaPlayer = new AudioPlayer();
        this.downloadHelper = new DownloadHelper();
        this.connectionHelper = new ConnectionHelper(this);
        // The device WebView's default user agent with " WellaRen" appended.
        this.userAgent = WebSettings.getDefaultUserAgent(this) + " WellaRen";
        this.forumCache = new ForumCache(this.dataManager);
        this.preferences = new AppPreferences(this);
    }
}
