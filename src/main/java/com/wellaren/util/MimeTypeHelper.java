package com.wellaren.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeTypeHelper {
    /**
     * The MIME type of the URL's file extension, or null when it has none or an unknown one.
     */
    public static String getMimeType(final String url) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
