/*
 * Runs MainActivity under Robolectric with WebFragment in its content frame, and drives the
 * WebView through the clients the fragment installed, read back from the shadow WebView. `attach`
 * re-reads the activity, the view and both clients. It must run again after anything that replaces
 * them, such as opening another module or recreating the activity. The default module loads a
 * link; module 1 loads inline HTML. The tests cover loading, the menu, routing of tapped links to
 * other screens or apps, downloads, file choosers, the JavaScript bridge, ads and tracking, Disqus
 * sign-in and sign-out, and recreation. Intents that get started are read one at a time with
 * nextStarted.
 */
package com.wellaren.web;

import static com.wellaren.AppTestSupport.app;
import static com.wellaren.AppTestSupport.nextStarted;
import static com.wellaren.AppTestSupport.openModule;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.socialblade.youtube.real.time.R;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.helper.ConnectionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    /**
     * The URL the default module loads. Tests compare against it after a refresh and after a
     * Disqus sign-out.
     */
    private static final String LINK = "https://example.org/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    /**
     * Cast to the fragment's own chrome client type so that both file chooser entry points,
     * including openFileChooser, can be called directly.
     */
    private WebFragment.ChromeWebViewClient chrome;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the fragment has already
        // loaded its module when each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        attach();
    }

    private void attach() {
        activity = controller.get();
        webView = activity.findViewById(R.id.web);
        // Both clients are the ones the fragment set on the WebView. Calling them by hand stands
        // in for the callbacks the WebView would make itself.
        client = shadowOf(webView).getWebViewClient();
        chrome = (WebFragment.ChromeWebViewClient) shadowOf(webView).getWebChromeClient();
    }

    private WebFragment fragment() {
        return (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A link tapped on a finished page. */
    private boolean tap(String url) {
        // Page-finished is reported before the link is offered. A URL offered without it is loaded
        // in place as a redirect instead of being routed, as the redirect case in
        // pagesGoToTheBrowserOrActionScreenAndRedirectsLoadInPlace shows.
        client.onPageFinished(webView, "about:blank");
        client.onPageFinished(webView, "about:blank");
        // True means the fragment handled the URL itself; false leaves the WebView to load it.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private Menu menu() {
        Menu menu = new MenuBuilder(activity);
        fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
        // onPrepareOptionsMenu sets item visibility from history, loading state and module, so
        // both calls are needed before visibility can be checked.
        fragment().onPrepareOptionsMenu(menu);
        return menu;
    }

    private static int icon(Menu menu, int id) {
        // Returns the drawable resource the icon was created from, which lets tests tell the light
        // and dark icon sets apart.
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void loadsLinkAndInlineHtmlAndFollowsTitleAndProgress() {
        // The default module loads LINK and sends an Accept-Language header of en-US with the
        // request.
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
        assertEquals("en-US", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));

        // The page title becomes the action bar title. The progress bar is shown with the value
        // while below 100 and hidden at 100.
        chrome.onReceivedTitle(webView, "Example Domain");
        assertEquals("Example Domain", activity.getSupportActionBar().getTitle());
        ProgressBar progress = activity.findViewById(R.id.web_progress);
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        openModule(activity, 1);
        attach();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("http://wellaren_base", data.baseUrl);
        assertTrue(data.data.contains("<h1>About</h1>"));
    }

    @Test
    public void loadErrorShowsErrorPageAndRefreshLoadsTheModuleAgain() {
        webView.loadUrl("https://example.org/missing");
        // A load error toasts the error description and replaces the page with an inline
        // page-not-found document.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/missing");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.page_not_found)));

        // The first refresh after an error loads the module URL again instead of reloading the
        // error page, so the reload count stays 0. The next refresh, with no error pending, calls
        // reload().
        fragment().onOptionsItemSelected(menu().findItem(R.id.menu_refresh));
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        fragment().onOptionsItemSelected(menu().findItem(R.id.menu_refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void menuFollowsHistoryLoadingAndThemeAndActs() {
        Menu menu = menu();
        // A fresh page with no history shows only refresh, with the light-theme icons.
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_forward).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.ic_refresh_black_24dp, icon(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_light_navigation_back, icon(menu, R.id.menu_backward));

        // Two history entries make going back possible, and onPageStarted marks the page as
        // loading, so cancel appears. A "DARK" primary colour switches to the white refresh icon
        // and the dark cancel icon when the menu is next built.
        shadowOf(webView).pushEntryToHistory("https://example.org/a");
        shadowOf(webView).pushEntryToHistory("https://example.org/b");
        client.onPageStarted(webView, "https://example.org/b", null);
        app().themeManager.theme.PrimaryBgColor = "DARK";
        menu = menu();
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_dark_navigation_cancel, icon(menu, R.id.menu_cancel));

        // The fragment acts on the item's id, so items from the earlier menu still work. After a
        // back step, a freshly prepared menu offers forward.
        fragment().onOptionsItemSelected(menu.findItem(R.id.menu_backward));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(menu().findItem(R.id.menu_forward).isVisible());
        fragment().onOptionsItemSelected(menu.findItem(R.id.menu_forward));
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        openModule(activity, 1);
        attach();
        // Module 1 shows inline HTML, and its menu hides refresh.
        assertFalse(menu().findItem(R.id.menu_refresh).isVisible());
    }

    @Test
    public void schemeLinksGoToTheirApps() {
        // Feeds (.rss) are handed off with their URL as data. A protocol-relative "//" link gets
        // an "http:" prefix. Twitter intent links start an ACTION_VIEW intent, and market: links
        // pass through unchanged.
        assertTrue(tap("https://example.org/latest.rss"));
        assertEquals("https://example.org/latest.rss", nextStarted().getDataString());
        assertTrue(tap("//redirect.disqus.com/url?a=1"));
        assertEquals("http://redirect.disqus.com/url?a=1", nextStarted().getDataString());
        assertTrue(tap("https://twitter.com/intent/tweet?url=x"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        assertTrue(tap("market://details?id=org.example"));
        assertEquals("market://details?id=org.example", nextStarted().getDataString());

        // App-specific prefixes: "wellaren.youtube:ID" becomes vnd.youtube:ID with a VIDEO_ID
        // extra. "wellaren.video:URL" opens ExoMediaPlayerActivity with a URL extra.
        // "wellaren.audio:URL" opens MediaPlayerActivity, titles the media player with the URL and
        // leaves autoplay off.
        assertTrue(tap("wellaren.youtube:abc123"));
        Intent youtube = nextStarted();
        assertEquals("vnd.youtube:abc123", youtube.getDataString());
        assertEquals("abc123", youtube.getStringExtra("VIDEO_ID"));
        assertTrue(tap("wellaren.video:https://example.org/v.mp4"));
        Intent video = nextStarted();
        assertEquals(ExoMediaPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://example.org/v.mp4", video.getStringExtra("URL"));
        assertTrue(tap("wellaren.audio:https://example.org/a.mp3"));
        assertEquals(MediaPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("https://example.org/a.mp3", app().mediaPlayer.getTitle());
        assertFalse(app().mediaPlayer.isAutoPlay());

        assertTrue(tap("wtai://wp/mc;5551234"));
        assertEquals("tel:5551234", nextStarted().getDataString());
        assertTrue(tap("tel:5550000"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertTrue(tap("mailto:a@example.org"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        assertFalse(tap("about:blank"));
        assertTrue(tap("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://search?q=pname:com.example.scanner", nextStarted().getDataString());
    }

    @Test
    public void pagesGoToTheBrowserOrActionScreenAndRedirectsLoadInPlace() {
        assertTrue(tap("http://wellaren_base/example.org/page"));
        Intent base = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), base.getComponent().getClassName());
        assertEquals("http:///example.org/page", base.getStringExtra("URL"));
        // An image URL goes to WebActionActivity, while an .html page goes to WebBrowserActivity.
        assertTrue(tap("https://example.org/photo.jpg"));
        Intent image = nextStarted();
        assertEquals(WebActionActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("https://example.org/photo.jpg", image.getStringExtra("URL"));
        assertTrue(tap("https://example.org/page.html"));
        assertEquals(WebBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Offered without the page-finished calls, the URL counts as a redirect: nothing is
        // started, and it is loaded in the same WebView with the same language header.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/moved"));
        assertNull(nextStarted());
        assertEquals("https://example.org/moved", shadowOf(webView).getLastLoadedUrl());
        assertEquals("en-US", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void downloadsQueueOnceStorageIsGranted() {
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);

        // Without storage permission a download link queues nothing and asks for the permission
        // with request code 123.
        assertTrue(tap("https://example.org/files/draft.zip"));
        assertEquals(0, shadowDownloads.getRequestCount());
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        // After the grant, a new link is queued and toasted by file name. The draft.zip asked for
        // earlier is not queued later, because the two requests are report.zip and book.pdf.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(tap("https://example.org/files/report.zip"));
        assertEquals(1, shadowDownloads.getRequestCount());
        assertEquals("Downloading: report.zip", ShadowToast.getTextOfLatestToast());

        // With the Wi-Fi-only preference set, the next download allows only NETWORK_WIFI. The
        // earlier one, queued before the preference was set, allows Wi-Fi and mobile.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(ConnectionHelper.PREF_WIFI_ONLY, true).commit();
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/files/book.pdf", "agent", null, "application/pdf", 10);
        assertEquals(2, shadowDownloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest zip = shadowOf(shadowDownloads.getRequest(0));
        ShadowDownloadManager.ShadowRequest pdf = shadowOf(shadowDownloads.getRequest(1));
        assertEquals("report.zip", zip.getDestination().getLastPathSegment());
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, zip.getAllowedNetworkTypes());
        assertEquals("book.pdf", pdf.getDestination().getLastPathSegment());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, pdf.getAllowedNetworkTypes());
    }

    @Test
    public void fileChoosersGetThePickedFileOrNull() {
        // One-element holders let the anonymous callbacks store their result, since captured
        // locals must stay effectively final.
        Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        // The chooser is started for a result. A RESULT_OK with a data URI reaches the callback as
        // a one-element array.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/notes.txt")));
        assertArrayEquals(new Uri[] {Uri.parse("file:///sdcard/notes.txt")}, picked[0]);

        // The holder starts as Uri.EMPTY, so a null afterwards proves the legacy callback really
        // ran with null when the chooser was cancelled.
        Uri[] legacy = {Uri.EMPTY};
        chrome.openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                legacy[0] = value;
            }
        });
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(legacy[0]);
    }

    @Test
    public void bridgeToastsAndGivesTheTheme() {
        // The bridge is registered under the name "WellaRen". With the default theme it reports
        // "LIGHT".
        WebFragment.JavascriptBridge bridge = (WebFragment.JavascriptBridge) shadowOf(webView).getJavascriptInterface("WellaRen");
        bridge.showToast("Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
        assertEquals("LIGHT", bridge.getDisplayTheme());
    }

    @Test
    public void adAndTrackingOnlyWhereTheModuleShowsAds() {
        // The default module shows ads: one banner in the toolbar slot, and one "Web" screen view
        // tracked. Module 1 empties the slot and tracks nothing new, so the count stays 1.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildCount());
        assertEquals(1, app().analytics.trackedScreens.size());
        assertEquals("Web", app().analytics.trackedScreens.get(0));

        openModule(activity, 1);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildCount());
        assertEquals(1, app().analytics.trackedScreens.size());
    }

    @Test
    public void disqusLoginAndLogoutReloadTheModule() {
        // Finishing a Disqus logout page reloads LINK, clears history and removes every cookie.
        CookieManager.getInstance().setCookie("https://disqus.com", "session=1");
        webView.loadUrl("http://disqus.com/logout");
        client.onPageFinished(webView, "http://disqus.com/logout");
        assertEquals(LINK, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertFalse(CookieManager.getInstance().hasCookies());

        // On module 1 a Disqus login-success page reloads the module's inline HTML instead of a
        // URL, and history is cleared here too.
        openModule(activity, 1);
        attach();
        webView.loadUrl("http://disqus.com/next/login-success/");
        client.onPageFinished(webView, "http://disqus.com/next/login-success/");
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h1>About</h1>"));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void pageSurvivesRecreationAndALinkOpensAgainAfterComingBack() {
        shadowOf(webView).pushEntryToHistory("https://example.org/a");
        shadowOf(webView).pushEntryToHistory("https://example.org/b");
        controller.recreate();
        attach();
        // After recreation the new WebView can still go back and shows page b, so history and the
        // current page carry over.
        assertTrue(webView.canGoBack());
        assertEquals("https://example.org/b", shadowOf(webView).getLastLoadedUrl());

        // A page link opens the browser once. The same link tapped again is still handled but
        // starts nothing, until pause and resume. After that even a plain shouldOverrideUrlLoading
        // call, without the page-finished calls, opens the browser again.
        assertTrue(tap("https://example.org/page.html"));
        assertEquals(WebBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(tap("https://example.org/page.html"));
        assertNull(nextStarted());
        controller.pause().resume();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page.html"));
        assertEquals(WebBrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
