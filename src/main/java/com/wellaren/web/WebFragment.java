/*
 * Shows one stored page in a WebView inside a fragment. onCreate looks up the web and module
 * records by the ModuleId argument. onViewCreated then configures the WebView and loads either a
 * URL (type Link, sent with an Accept-Language header) or inline HTML against baseUrl.
 * PageWebViewClient intercepts navigations and routes links to other activities, external apps,
 * the download manager or back into this WebView. ChromeWebViewClient drives the progress bar, the
 * action bar title and file picking. The idle and redirected flags, set by the page callbacks and
 * onResume, decide whether the options menu shows refresh or cancel, and a file pick started with
 * request code 1 is answered in onActivityResult.
 */
package com.wellaren.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ColorUtils;
import com.wellaren.data.Web;
import com.wellaren.util.MimeTypeHelper;
import com.wellaren.util.UriPathHelper;
import com.socialblade.youtube.real.time.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public final class WebFragment extends Fragment
{
    /**
     * True once a page has finished or the fragment resumes, and false from the moment a
     * navigation starts. The options menu shows refresh only while it is true and redirected is
     * false.
     */
    boolean idle = true;
    /**
     * Set when a navigation starts before the previous one has finished. While it is true,
     * shouldOverrideUrlLoading loads the URL in place, and onPageFinished clears it instead of
     * setting idle.
     */
    boolean redirected = false;
    
    /**
     * Application object of the hosting activity, set in onCreate; the data manager, download and
     * connection helpers, theme manager and analytics are all reached through it.
     */
    private ApplicationContext appContext;

    /**
     * Key read from the ModuleId argument; onCreate looks up both the web and the module record
     * with it.
     */
    private Long moduleId;

    /**
     * Its type decides how a page loads: for "Link", getData is a URL fetched with loadUrl, and
     * for any other type getData is HTML loaded against baseUrl.
     */
    private Web web;

    /**
     * Used only for its guid, to read whether ads are shown for this module.
     */
    private com.wellaren.data.Module module;

    /**
     * Set in onViewCreated from the web_toolbar layout.
     */
    private WebView webView;

    /**
     * Driven by ChromeWebViewClient.onProgressChanged on a 0 to 100 scale.
     */
    private ProgressBar progressBar;
    
    /**
     * Base URL for inline HTML and the error page. Links that start with it are caught in
     * shouldOverrideUrlLoading and opened in WebBrowserActivity.
     */
    private String baseUrl = "http://wellaren_base"; 

    /**
     * Pending file chooser callbacks: the single-Uri form is stored by the openFileChooser
     * overloads and the array form by onShowFileChooser. onActivityResult answers whichever is set
     * and then clears both.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Last URL seen by shouldOverrideUrlLoading; the same URL arriving again is swallowed until
     * onResume clears it.
     */
    private String lastUrl;
    /**
     * Set once onReceivedError has replaced the content with the error page, so that refresh loads
     * the record again instead of reloading that page.
     */
    private boolean loadFailed;

	/**
	 * Created on first use and reused when the view is created again, since the null check keeps
	 * the existing instance.
	 */
	private com.wellaren.helper.AdBannerHelper adBannerHelper;
	private ViewGroup adContainer;
    
    /**
     * Handles load errors and the navigation routing, and keeps idle, redirected and lastUrl in
     * step with page loads.
     */
    final class PageWebViewClient extends WebViewClient 
    {
    	@Override
    	public void onReceivedError(WebView view, int errorCode,
        		String description, String failingUrl)
        {
            // Shows the WebView's error description as a toast, then replaces the page with a
            // built-in not-found page whose title and texts come from string resources.
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();
            loadFailed = true;
        	webView.loadDataWithBaseURL(baseUrl, "<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>" +getString(R.string.page_not_found)  +"</title> <style type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>"+getString(R.string.page_not_found)+"</h1> <br /> <p>" +getString(R.string.page_not_found_desc)+"<br></p></div></center> <br /> </div> </center> </body> </html>" , "text/html", "UTF-8", "");        	
        }
    	
    	/**
    	 * Loads the record again the same way onViewCreated first does: a Link is fetched as a URL
    	 * with the Accept-Language header, and anything else is loaded as HTML with baseUrl.
    	 * Failures are only logged.
    	 */
    	private void reloadPage(WebView view)
    	{
    		try
    		{
    			if (web.getType().equals("Link"))
            	{
            		Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", com.wellaren.helper.LanguageHelper.getAcceptLanguage(appContext));
            		view.loadUrl(web.getData(), extraHeaders);
            	}
            	else
            	{
            		view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
            	}
    		}
    		catch (Exception ex)
    		{
    			com.wellaren.core.ErrorLogger.log(ex);
    		}
    	}
    	
        /**
         * Returning true keeps the WebView from loading the URL itself. The checks run in a fixed
         * order: special endings and share links first, then duplicate suppression, custom wellaren
         * schemes, phone and mail, in-place redirects, other schemes, and finally type-based
         * routing. Apart from redirects and the cases that return false, an http(s) link is never
         * loaded in this WebView; it opens in another activity.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// A second navigation before onPageFinished has set idle back to true is treated as
        	// a redirect. That redirect is then loaded in place further down instead of being sent
        	// to another activity.
        	if (!idle)
        	{
        		redirected = true;
        	}
        	// Set before any routing, so it stays false even when the URL ends up in another
        	// activity; onResume or the next onPageFinished sets it back.
        	idle = false;

        	// Simple Loading
			if (url.endsWith("simple-loading.html")) {
				// Returning true with no other action means this page is neither loaded nor opened
				// elsewhere.
				return true;
			}
        	
        	// RSS
			else if (url.endsWith("/latest.rss")) {
				// RSS feeds go to whatever app handles ACTION_VIEW for the URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
			}
			
			// Disqus
			else if (url != null
					&& (url.contains("//redirect.disqus.com")
							|| url.startsWith("https://www.facebook.com/sharer.php")
							|| url.startsWith("https://twitter.com/intent/tweet?url=")
							|| url.equals("http://disqus.com/")
							|| url.equals("http://disqus.com/account/")
							|| url.startsWith("http://docs.disqus.com/kb"))) {
				// Open Disqus redirects and share links outside the WebView

	            // Protocol relative urls
				String target = url.startsWith("//") ? "http:" + url : url;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                startActivity(intent);
                return true;
			}

			// Guard against a null url
			if (url == null) {
				return false;
			}

			// Prevent WellaRen to open same link twice
			if (lastUrl != null && lastUrl.equals(url)) {
				// Returning true without opening anything drops the repeated link until onResume
				// resets lastUrl.
				return true;
			}
			// Recorded before any routing, so a URL that is later left to the WebView still counts
			// as the last one.
			lastUrl = url;

        	// Any exception escaping the routing below is logged, and the URL then goes to the
        	// fallback after this block, which views it with ACTION_VIEW.
        	try
        	{
        		// Google Play Linking
				if (url != null && url.startsWith("market://")) {
					// Play Store links go to the app that handles market URIs.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
	        	}
        		
                // Youtube Linking
				// URL Structure: wellaren.youtube:[VIDEOID]
                try {
					if (url.startsWith("wellaren.youtube:")) {
						if (url.length() > "wellaren.youtube:".length()) {

							// For example, wellaren.youtube:abc123 yields videoId abc123 and
							// opens vnd.youtube:abc123. A bare prefix with nothing after it
							// falls through to the later checks.
							String videoId = url.substring("wellaren.youtube:".length());
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("vnd.youtube:" + videoId));
							// The video id is passed as an extra as well as inside the URI.
							intent.putExtra("VIDEO_ID", videoId);
							startActivity(intent);

							return true;

						}
					}
				} catch (Exception ex) {
					com.wellaren.core.ErrorLogger.log(ex);
				}

                // Exoplayer
                try
                {
                    if (url.startsWith("wellaren.video:"))
                    {
                        String videourl = url.replace("wellaren.video:", "");
                        try
                        {
							Intent intent = new Intent(appContext,
									ExoMediaPlayerActivity.class);
							intent.putExtra("URL", videourl);
	                        appContext.startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            com.wellaren.core.ErrorLogger.log(ex);
                        }
                        return true;
                    }
                }
                catch (Exception ex)
                {
                    com.wellaren.core.ErrorLogger.log(ex);
                }


                // Media Player
                try
                {
                    if (url.startsWith("wellaren.audio:"))
                    {
                        String audiourl = url.replace("wellaren.audio:", "");
                        try
                        {
	                        // The shared player gets the audio URL as both arguments of setSource
	                        // and is told not to start on its own; MediaPlayerActivity then shows
	                        // it.
	                        appContext.mediaPlayer.setSource(audiourl, audiourl);
	                        appContext.mediaPlayer.setAutoPlay(false);
	                        Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
	                        startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            com.wellaren.core.ErrorLogger.log(ex);
                        }
                        return true;
                    }
                }
                catch (Exception ex)
                {
                    com.wellaren.core.ErrorLogger.log(ex);
                }
                
                // Multi Type Linking
                try {
					if (url.startsWith("http://wellaren_base")) {
						Intent intent = new Intent(getActivity(),
								WebBrowserActivity.class);
						intent.putExtra("URL", url.replace("http://wellaren_base", "http://"));
						getActivity().startActivity(intent);
	                    return true;
					}
				} catch (Exception ex) {
					com.wellaren.core.ErrorLogger.log(ex);
				}
                
                try
                {
                    if (url.startsWith("wtai://wp/"))
                    {
                    	if (url.startsWith("wtai://wp/mc;"))
                        {
                            // unformatted phone number - strip the wtai scheme
                            String unformatted = url.substring("wtai://wp/mc;".length());
                            String formatted = "tel:"+unformatted;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatted));
                            appContext.startActivity(intent);
                            return true;
                        }
                    }
                }
                catch (Exception ex)
                {
                    com.wellaren.core.ErrorLogger.log(ex);
                    return false;
                }

                try
                {
                    if (url.startsWith("tel:"))
                    {
                        // ACTION_DIAL opens the dialer with the number filled in, without placing
                        // the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;

                    }
                }
                catch (Exception ex)
                {
                    com.wellaren.core.ErrorLogger.log(ex);
                    return false;
                }

                // about: URLs such as about:blank are left for the WebView to load.
                if (url.startsWith("about:"))
                {
                    return false;
                }

                if (url.startsWith("mailto:"))
                {
                    // ACTION_SENDTO with the mailto URI opens a mail app with the address filled
                    // in.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                // Loading the hop here with the Accept-Language header and returning true keeps it
                // in this WebView. If loadUrl throws, the URL goes on to the scheme and MIME
                // checks below.
                if (redirected)
                {
                	try
                	{
	                    Map<String, String> extraHeaders = new HashMap<String, String>();
	                    extraHeaders.put("Accept-Language", com.wellaren.helper.LanguageHelper.getAcceptLanguage(appContext));
	                    view.loadUrl(url, extraHeaders);
	                    return true;
                	}            		
                	catch (Exception ex)
                	{
                		com.wellaren.core.ErrorLogger.log(ex);
                	}

                }

                // Any other non-http scheme, including intent: URIs, is parsed into an Intent; a
                // URI that cannot be parsed is left to the WebView.
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                {
                    Intent intent;
                    
                    try
                    {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );
                    }
                    catch (URISyntaxException ex)
                    {
                        Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                        return false;
                    }

	                try {
	                    // When no activity can handle the intent but it names a package, a Play
	                    // Store search for that package is opened instead.
	                    if (appContext.getPackageManager().resolveActivity(intent, 0) == null)
	                    {
	                        String packagename = intent.getPackage();
	                        if (packagename != null)
	                        {
	                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
	                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                            appContext.startActivity(intent);
	                            return true;
	                        }
	                    }
	                }
	                catch (Exception ex)
	                {
	                    com.wellaren.core.ErrorLogger.log(ex);
	                    return false;
	                }

                    // Clears the explicit component, the selector and the URI permission grant
                    // flags carried in the parsed URI, so the intent is resolved only through its
                    // action, data, categories and package.
                    if (intent != null)
                    {
						// try opening with other Apps
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
						{
							intent.setSelector(null);
						}
						intent.setFlags(intent.getFlags()
								& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    }
                	try
                	{

                        // startActivityIfNeeded with request code -1 starts the intent only when
                        // an activity other than the caller should handle it. When it returns
                        // false or no activity is found, the raw URL is tried with ACTION_VIEW
                        // below.
                        if (getActivity().startActivityIfNeeded(intent, -1))
                            return true;

                    }
                    catch (ActivityNotFoundException ex)
                    {
                        com.wellaren.core.ErrorLogger.log(ex);
                    }

					try {
						Intent intent2 = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						getActivity().startActivity(intent2);
						
	                    return true;
					} catch (Exception ex) {
						com.wellaren.core.ErrorLogger.log(ex);
						return false;
					}
                }
                
                // http(s) URLs are routed by the MIME type that MimeTypeHelper gives for the URL.
                // Video, audio and image types go to WebActionActivity; an application type such
                // as application/pdf is downloaded; application/xhtml+xml and anything else open
                // in WebBrowserActivity.
                String mimeType = MimeTypeHelper.getMimeType(url);
                if (mimeType != null && (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("image")))
                {
                    Intent intent = new Intent(getActivity(), WebActionActivity.class);
                    intent.putExtra("URL", url);
                    getActivity().startActivity(intent);
                }	                
                else if (mimeType != null && mimeType.contains("application") && !mimeType.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {
                    // Without the storage permission, only the permission request with code 123 is
                    // made and nothing is queued.
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    // When this returns true the file is queued. Otherwise requestPermissions is
                    // called with request code 123 and nothing is downloaded.
                    if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), perms))
                    {
                        appContext.downloadHelper.prepare();

                        DownloadManager downloadManager= (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request= new DownloadManager.Request(Uri.parse(url));
                        String filename = appContext.downloadHelper.getFileName(null, url, mimeType);
                        request.setDestinationUri(appContext.downloadHelper.getDestinationUri(filename));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }
                        else
                        {
                            request.setShowRunningNotification(true);
                        }
                        // With the Wi-Fi-only setting on, the download may use Wi-Fi alone;
                        // otherwise mobile data is allowed too. Roaming is never allowed.
                        if (appContext.connectionHelper.isWifiOnly()) {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        }
                        else
                        {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        }
                        request.setAllowedOverRoaming(false);
                        request.setTitle(filename);
                        request.setDescription(url);
                        request.setMimeType(mimeType);
                        // enqueue hands the download to the system service, and the toast shows
                        // the file name chosen for it.
                        downloadManager.enqueue(request);
                        Toast.makeText(appContext, getString(R.string.downloading)+ ": " + filename, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        pub.devrel.easypermissions.EasyPermissions.requestPermissions(getActivity(), 123, perms);
                    }
                }
                else
                {
                    Intent intent = new Intent(getActivity(), com.wellaren.activity.WebBrowserActivity.class);
                    intent.putExtra("URL", url);
                    getActivity().startActivity(intent);	               	
                }
                // Every http(s) branch above reaches this point, including the one that only asks
                // for permission, so the WebView does not load the URL.
                return true;
        	}
        	catch (Exception ex)
        	{
        		com.wellaren.core.ErrorLogger.log(ex);
        	}
        	
        	// Fall back to opening the url with another app
			try {
				Intent intent2 = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				getActivity().startActivity(intent2);
				
                return true;
			} catch (Exception ex) {
				com.wellaren.core.ErrorLogger.log(ex);
				return false;
			}
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	// Set here as well because loads started by loadUrl or loadDataWithBaseURL do not pass
        	// through shouldOverrideUrlLoading. Invalidating the menu swaps refresh for cancel.
        	idle = false;
        	if (getActivity() != null)
        		getActivity().supportInvalidateOptionsMenu();
        	
            if (url.equals("http://wellaren_base"))
            {
            	// Base page: nothing to do
            }
        	else if (url.startsWith("http://comment"))
            {
                reloadPage(view);
            }
            else if (url.startsWith("http://disqus.com/_ax/google/complete/") || url.startsWith("http://disqus.com/_ax/facebook/complete/"))
            {
                // Don't refresh
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
        	// After a redirect hop, idle stays false and only redirected is cleared, so the menu
        	// keeps showing cancel until the following page finishes.
        	if (!redirected)
        		idle = true;
        	
            if (idle && !redirected)
            {
            	if (getActivity() != null)
            		getActivity().supportInvalidateOptionsMenu();
            }
            else
            {
                redirected = false;
            }
            
            if (url.startsWith("http://disqus.com/logout"))
            {
                // Logging out removes every WebView cookie, loads the record again and clears the
                // back/forward list.
                android.webkit.CookieManager.getInstance().removeAllCookie();
                reloadPage(view);
                webView.clearHistory();    	    
            }
            else if (url.startsWith("http://disqus.com/next/login-success/") || url.startsWith("http://disqus.com/_ax/twitter/complete/"))
            {
                // After a login completes, the record is loaded again so the page is fetched with
                // the new cookies, and the history is cleared.
                reloadPage(view);
                webView.clearHistory();
            }
        }
    }
    
    /**
     * Reports progress and titles, supplies the video loading view, and opens the system content
     * picker for file inputs. The picker result comes back through the fragment's onActivityResult
     * with request code 1.
     */
    @SuppressLint("NewApi")
	final class ChromeWebViewClient extends WebChromeClient
    {
        /**
         * Created on the first request for a video loading view and returned again on later
         * requests.
         */
        private ProgressBar progressView;
        private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        private AppCompatActivity activity;
        /**
         * Shadows the fragment's field of the same name; inside this class, appContext is the one
         * taken from the activity passed to the constructor.
         */
        private ApplicationContext appContext; 
 

        public ChromeWebViewClient(AppCompatActivity activity) {
        	 this.activity = activity;
             appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        /**
         * Not an override of WebChromeClient. Each of the three overloads stores the single-Uri
         * callback and opens a chooser for any openable file with request code 1; acceptType and
         * capture are ignored.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            filePathCallback = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(
                            intent,
                            "File Chooser"),
                    1);
        }

        public void openFileChooser(ValueCallback uploadFile, String acceptType)
        {
            filePathCallback = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(
                            intent,
                            "File Chooser"),
                    1);
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture)
        {
            filePathCallback = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(
                            intent,
                            "File Chooser"),
                    1);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFile, FileChooserParams fileChooserParams)
        {
            // Returning true leaves the WebView waiting on uploadFile, which onActivityResult
            // answers with the picked file, or with null on cancel.
            filePathCallbacks = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(
                            intent,
                            "File Chooser"),
                    1);
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (progressView == null) {
                progressView = new ProgressBar(appContext);
            }
            return progressView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the bar shows the percentage; at 100 it is hidden and reset to 0 for the
            // next load.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }
        
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try
            {
                // An empty title leaves the previous action bar title in place. Failures such as
                // getActivity returning null are only logged.
                if (!TextUtils.isEmpty(title))
                {
                	((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
                }
            }
            catch (Exception ex)
            {
            	com.wellaren.core.ErrorLogger.log(ex);
            }
        }        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {   
    	
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, which reads web and module. getLong gives 0 when the ModuleId
        // argument is missing.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        web = appContext.dataManager.getWeb(moduleId);
        module = appContext.dataManager.getModule(moduleId);
        
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the root view's layout parameters from the XML are not
        // applied here.
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
		try {
			// All setup below sits in one try block, so an exception part way leaves the remaining
			// steps undone and is only logged.
			progressBar = view.findViewById(R.id.web_progress);
			progressBar.setMax(100);
			// webview
			webView = view.findViewById(R.id.web);
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
	        {
		        // enable html5 DOM storage
		        webView.getSettings().setDomStorageEnabled(true);
	        }        
	        
	        // Disable Form & Password saving
	    	webView.getSettings().setSaveFormData(false);
	    	webView.getSettings().setSavePassword(false);
	        // JavaScript is enabled, which the WellaRen bridge below needs in order to be reached
	        // from script; script may not open windows by itself.
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	
	        // Every request carries the user agent held by the application context.
	        webView.getSettings().setUserAgentString(appContext.userAgent);
	
	        // Disable Zooming
	        webView.getSettings().setSupportZoom(false);
	        webView.getSettings().setBuiltInZoomControls(false);
	        
	        // Disable Flash
	        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
	        
	        // Disable new Windows
	        webView.getSettings().setSupportMultipleWindows(false);
	        
	        // Disable Mobile Width
	        webView.getSettings().setLoadWithOverviewMode(false);
	        
	        // Disable Geolocation
	        webView.getSettings().setGeolocationEnabled(false);
	        
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        {
	        	webView.getSettings().setDisplayZoomControls(false);
	        }
	        
	        // Disable Wide Screen
	        webView.getSettings().setUseWideViewPort(false);
	        
	        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	
	        // Both clients are installed before the first load below, so the first page already
	        // goes through their callbacks.
	        webView.setWebChromeClient(new ChromeWebViewClient((AppCompatActivity) getActivity()));
	        webView.setWebViewClient(new PageWebViewClient());
	
	        webView.setFocusableInTouchMode(true);
			webView.setFocusable(true);
			webView.setHorizontalScrollBarEnabled(false);
	
	        // Returning false leaves the touch to the WebView; the listener only moves focus to
	        // the view on press or release.
	        webView.setOnTouchListener(new View.OnTouchListener()
	        {
	
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						// Take focus on touch
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
	
	        // set up file download callback
	        webView.setDownloadListener(new DownloadListener()
	        {
	            @Override
	            public void onDownloadStart(String url, String userAgent, String contentDisposition, String   mimetype, long contentLength) 
	            {
	                // Before Gingerbread, the URL is simply handed to another app. From
	                // Gingerbread on, the file is queued with DownloadManager as
	                // shouldOverrideUrlLoading does, using the MIME type reported by the WebView.
	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
	                {
	                    Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.setData(Uri.parse(url));
	                    startActivity(intent);
	                }
	                else
	                {
	                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	                    if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), perms))
	                    {
	                        appContext.downloadHelper.prepare();

	                        DownloadManager downloadManager= (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
	                        DownloadManager.Request request= new DownloadManager.Request(Uri.parse(url));
	                        String filename = appContext.downloadHelper.getFileName(null, url, mimetype);
	                        request.setDestinationUri(appContext.downloadHelper.getDestinationUri(filename));
	                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	                        {
	                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	                        }
	                        else
	                        {
	                            request.setShowRunningNotification(true);
	                        }
	                        if (appContext.connectionHelper.isWifiOnly()) {
	                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
	                        }
	                        else
	                        {
	                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
	                        }
	                        request.setAllowedOverRoaming(false);
	                        request.setTitle(filename);
	                        request.setDescription(url);
	                        request.setMimeType(mimetype);
	                        downloadManager.enqueue(request);
	                        Toast.makeText(appContext, getString(R.string.downloading)+ ": " + filename, Toast.LENGTH_LONG).show();

	                    }
	                    else
	                    {
	                        pub.devrel.easypermissions.EasyPermissions.requestPermissions(getActivity(), 123, perms);
	                    }
	                }
	            }
	        });
	
	        // Every page shown here, including Link URLs and redirects, can call this bridge from
	        // script as WellaRen.
	        webView.addJavascriptInterface(new JavascriptBridge(getActivity()), "WellaRen");
	
	        try
	        {
	            // Allow Cookie
	            CookieSyncManager.createInstance(getActivity());
	            CookieManager cookieManager = CookieManager.getInstance();
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        // The per-WebView third-party cookie setting exists from Lollipop on, so it is
		        // applied only there.
		        cookieManager.setAcceptThirdPartyCookies(webView, true);
		    }
	            CookieSyncManager.getInstance().sync();
	        } 
	        catch (Exception ex) 
	        {
	    		com.wellaren.core.ErrorLogger.log(ex);
	        }
	
	        // A saved state brings back the WebView's pages and history, so the record is loaded
	        // only on a fresh start.
	        if (savedInstanceState != null) 
	        {
	            webView.restoreState(savedInstanceState);
	        } 
	        else
	        {
	            if (web.getType().equals("Link"))
	        	{
	        		Map<String, String> extraHeaders = new HashMap<String, String>();
	                extraHeaders.put("Accept-Language", com.wellaren.helper.LanguageHelper.getAcceptLanguage(appContext));
	        		webView.loadUrl(web.getData(), extraHeaders);
	        	}
	        	else
	        	{
	            	webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
	        	}
	        	
	            // Cleared after the first load; onReceivedError sets it again if that load fails.
	            loadFailed = false;
	        }
	
	        // AdMob
			if (appContext.moduleSettings.getByGuid(module.getGuid()).IsShowAd)
			{
				// The ad container is looked up only when the module's settings turn ads on;
				// getView already returns the inflated view here.
				adContainer = getView().findViewById(R.id.admob_web_toolbar);
				if (adBannerHelper == null)
				{
					adBannerHelper = new com.wellaren.helper.AdBannerHelper(getActivity());
				}
				adBannerHelper.show(adContainer);
				
				// Screen tracking sits in the same branch, so it runs only when ads are shown.
				appContext.analytics.trackScreen("Web");

			}
		} catch (Exception ex) {
			com.wellaren.core.ErrorLogger.log(ex);
		}
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Below Honeycomb, WebView.onPause is reached by reflection because the public method is
        // only available from API 11. A failure there is printed and ignored; onResume below does
        // the same.
        if (webView != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		{
    			webView.onPause();
    		}
    		else
    		{
    	      try
    	      {
                  Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
              }
    	      catch (Exception e)
    	      {
    			e.printStackTrace();
    	      }
    		}
        }
    }
    
    @Override
    public void onResume()
    {
        // Clearing lastUrl lets a link opened before leaving be opened again. A link sent to
        // another activity loads no page here, so idle is set back and the next link is no
        // redirect.
        lastUrl = null;
        idle = true;
        if (webView != null)
        {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		{
    			webView.onResume();
    		}
    		else
    		{
    	      try
    	      {
                  Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
              }
    	      catch (Exception e)
    	      {
    			e.printStackTrace();
    	      }
    		}
        }
        // Casts the host to MainActivity and enables the up button on every resume.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);        

    	super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	int id = item.getItemId();
    	
    	// Each action invalidates the menu so that onPrepareOptionsMenu can update back, forward,
    	// refresh and cancel.
    	if (id == R.id.menu_backward) 
    	{
    		webView.goBack();
    		getActivity().supportInvalidateOptionsMenu();
    	}
    	else if (id == R.id.menu_forward) 
    	{
    		webView.goForward();
    		getActivity().supportInvalidateOptionsMenu();
    	}
    	else if (id == R.id.menu_refresh) 
    	{
        	// After onReceivedError the WebView holds the error page, so the record is loaded from
        	// scratch and loadFailed is cleared. Otherwise a Link reloads its current page and
        	// inline HTML is loaded again.
        	if (loadFailed)
        	{
				if (this.web.getType().equals("Link")) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language",
							com.wellaren.helper.LanguageHelper.getAcceptLanguage(appContext));
					webView.loadUrl(this.web.getData(), extraHeaders);
				} else {
					webView.loadDataWithBaseURL(baseUrl, this.web.getData(),
							"text/html", "UTF-8", "");
				}
        	    loadFailed = false;
        	}
        	else
        	{
        		if (this.web.getType().equals("Link"))
        		{
        			webView.reload();
        		}
        		else
        		{
        	    	webView.loadDataWithBaseURL(baseUrl, this.web.getData(), "text/html", "UTF-8", "");
        		}
        	}
        	
    		getActivity().supportInvalidateOptionsMenu();
    	}
    	else if (id == R.id.menu_cancel) 
    	{
    		webView.stopLoading();
    		getActivity().supportInvalidateOptionsMenu();
    	}

    	return super.onOptionsItemSelected(item);
    	
    }

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.web_fragment_option_menu, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
      
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Back and forward are shown only when the WebView has history in that direction.
        if (webView != null && webView.canGoBack())
        {
        	menu.findItem(R.id.menu_backward).setVisible(true);    		
        }
        else
        {
        	menu.findItem(R.id.menu_backward).setVisible(false);    		
        }

        if (webView != null && webView.canGoForward())
        {
        	menu.findItem(R.id.menu_forward).setVisible(true);    		
        }
        else
        {
        	menu.findItem(R.id.menu_forward).setVisible(false);    		
        }
        
        // Refresh is shown while no load is running and cancel while one is.
        if (idle && !redirected)
        {
        	menu.findItem(R.id.menu_cancel).setVisible(false);    		
        	menu.findItem(R.id.menu_refresh).setVisible(true);    		
        }
        else
        {
        	menu.findItem(R.id.menu_cancel).setVisible(true);    		
        	menu.findItem(R.id.menu_refresh).setVisible(false);    		
        }

        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        MenuItem cancel = menu.findItem(R.id.menu_cancel);
        MenuItem forward = menu.findItem(R.id.menu_forward);
        MenuItem backward = menu.findItem(R.id.menu_backward);

        // Icons follow the theme: the white and dark variants for the dark theme, and the black
        // and light ones for any other theme.
        if (appContext.themeManager.getTheme() == ColorUtils.Theme.DARK)
        {
        	refresh.setIcon(R.drawable.ic_refresh_white_24dp);
        	cancel.setIcon(R.drawable.holo_dark_navigation_cancel);
        	forward.setIcon(R.drawable.holo_dark_navigation_forward);
        	backward.setIcon(R.drawable.holo_dark_navigation_back);
        }
        else
        {
        	refresh.setIcon(R.drawable.ic_refresh_black_24dp);
        	cancel.setIcon(R.drawable.holo_light_navigation_cancel);
        	forward.setIcon(R.drawable.holo_light_navigation_forward);
        	backward.setIcon(R.drawable.holo_light_navigation_back);
        }

        // This last check overrides the refresh visibility set above. Refresh is never shown for
        // inline HTML, and for a Link it stays visible even while cancel is shown.
        if (this.web.getType().equals("Link"))
        {
	        refresh.setVisible(true);
        }
        else
        {
	        refresh.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    public final class JavascriptBridge {
        Context activityContext;

        JavascriptBridge(Context activityContext) {
            this.activityContext = activityContext;
        }

        @JavascriptInterface
        public void showToast(String msg) {
            Toast.makeText(activityContext, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme()
        {
            // Reads the theme through the fragment's appContext at call time, so script always
            // gets the current primary background color string.
            return appContext.themeManager.theme.PrimaryBgColor;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the WebView's pages and history so that onViewCreated can restore them instead of
        // loading the record again.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 is handled; it is the code every file chooser start above uses.
        if (requestCode == 1)
        {
            if (filePathCallback != null) {
                // A cancelled pick or missing data gives null, which is still passed on so the
                // waiting callback is answered.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null)
                {
                    String path = UriPathHelper.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    filePathCallback.onReceiveValue(uri);
                }
                else
                {
                    filePathCallback.onReceiveValue(null);
                }
            }
            if (filePathCallbacks != null)
            {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null)
                {
                    String path = UriPathHelper.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    filePathCallbacks.onReceiveValue(new Uri[] { uri });
                }
                else
                {
                    filePathCallbacks.onReceiveValue(null);
                }
            }
            // Both callbacks are cleared after one answer, so a later result is never delivered to
            // a callback that was already answered.
            filePathCallback = null;
            filePathCallbacks = null;
        }
    }
}
