// Stand-in for the analytics service (serves nothing real): logs and records screen views.
package com.wellaren.helper;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public final class AnalyticsHelper {
    public final List<String> trackedScreens = new ArrayList<>();

    public void trackScreen(String screenName) {
        Log.i("Analytics", "Screen: " + screenName);
        trackedScreens.add(screenName);
    }
}
