/*
 * Parses a URL string and checks its scheme, ignoring case.
 */
package com.norririo.efs.wordsend4android;

import java.net.MalformedURLException;
import java.net.URL;

class UrlDetector {

    /**
     * new URL throws MalformedURLException for strings that cannot be parsed, and both methods
     * pass it on.
     */
    public static boolean isHttpsUrl(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        return url.getProtocol().equalsIgnoreCase("https");
    }

    public static boolean isHttpUrl(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        return url.getProtocol().equalsIgnoreCase("http");
    }
}
