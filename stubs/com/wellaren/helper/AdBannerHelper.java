// Stand-in for the ad service (serves nothing real): shows a placeholder banner.
package com.wellaren.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdBannerHelper {
    private final Activity activity;

    public AdBannerHelper(Activity activity) {
        this.activity = activity;
    }

    public void show(ViewGroup container) {
        container.removeAllViews();
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        container.addView(banner);
        container.setVisibility(View.VISIBLE);
    }
}
