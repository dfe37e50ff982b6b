/*
 * Works out a download's file name and its full path in the shared Downloads folder; prepare
 * creates that folder if it is absent.
 */
package com.wellaren.helper;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Names downloaded files and places them in the public Downloads folder.
 */
public final class DownloadHelper {
    private File getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public void prepare() {
        getDirectory().mkdirs();
    }

    public String getFileName(final String contentDisposition, final String url, final String mimeType) {
        // URLUtil picks a name from the Content-Disposition header, else from the url, with an
        // extension from the mime type.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getDestinationUri(final String fileName) {
        return Uri.fromFile(new File(getDirectory(), fileName));
    }
}
