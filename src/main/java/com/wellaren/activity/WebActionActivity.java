package com.wellaren.activity;

/**
 * Shows the video, audio or image of the "URL" extra, as a page shows it.
 */
public class WebActionActivity extends WebBrowserActivity {
}
