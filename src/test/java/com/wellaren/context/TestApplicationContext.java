package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's application: it has no native library folder, so SoLoader runs in test mode.
 */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
