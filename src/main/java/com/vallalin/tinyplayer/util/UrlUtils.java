package com.vallalin.tinyplayer.util;

import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

public class UrlUtils {

    private static boolean sslContextInstalled = false;

    /**
     * Finds the common parent directroy of two files
     *
     * @param parent1
     * @param parent2
     * @return File object of the common directory
     */
    public static File findCommonParentDir(File parent1, File parent2) {

        // Root path must always be a directory, not file
        File rootPath;
        if (parent1.isDirectory()) {
            rootPath = parent1;
        } else {
            rootPath = parent1.getParentFile();
        }

        File testPath;
        if (parent2.isDirectory()) {
            testPath = parent2;
        } else {
            testPath = parent2.getParentFile();

        }

        // Try to find common directory
        while (!rootPath.equals(testPath)) {

            // Moves the first path up one level. Once it passes the filesystem root, it restarts
            // from the first path and the second path moves up one level instead.
            if (rootPath.getParentFile() != null) {
                rootPath = rootPath.getParentFile();
            } else {

                // Make sure root path is always a directory
                if (parent1.isDirectory()) {
                    rootPath = parent1;
                } else {
                    rootPath = parent1.getParentFile();
                }

                // Check if test (current file) root parent is NULL
                // If so, abort and return NULL
                if (testPath.getParentFile() == null) {
                    return null;
                } else {
                    testPath = testPath.getParentFile();
                }
            }

            Log.d("UrlFileUtils", String.format("file1=%s\tfile2=%s", rootPath.getPath(), testPath.getPath()));
        }
        return rootPath;
    }

    private static void installDefaultSslContext() {

        // Install an SSL context backed by the platform's default trust managers
        try {
            // The null key and trust manager arguments make the context use the platform defaults.
            // This context then replaces the process-wide default factory for every later
            // HttpsURLConnection.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }

        // The flag is set even when setup fails, so the guarded caller runs this at most once.
        sslContextInstalled = true;

    }

    /**
     * Tests for a valid URL
     *
     * @param url
     * @return boolean
     */
    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        } else {
            return url.startsWith("http://") || url.startsWith("https://");
        }
    }

    /**
     * checks if URL has a Podcast app schema prefix
     *
     * @param url
     * @return
     */
    public static boolean isPodcastFeedUrl(String url) {

        return url.startsWith("feed:")      // General
                || url.startsWith("pcast:") 			// General
                || url.startsWith("podto:")          // General
                || url.startsWith("itpc:")
                || url.startsWith("antennapod-subscribe:")  // AntennaPod
                || url.startsWith("beyondpod:")         // BeyondPod
                || url.startsWith("podcastaddict:")     // PodcastAddict
                || url.startsWith("pcd:")
                || url.startsWith("podkicker://subscribe/") // PodKicker
                || url.startsWith("upod:")              // Upod
                || url.startsWith("podcastrepublic://subscribe/") // Podcast Republic
                || url.startsWith("castro://subscribe/") // Castro
                || url.startsWith("downcast:") 			// Downcast
                || url.startsWith("icatcher:") 			// iCatcher
                || url.startsWith("instacast:") 		// Instacast
                || url.startsWith("overcast://x-callback-url/add?url=")    // Overcast
                || url.startsWith("pktc://subscribe/")
                || url.startsWith("podcat:") 			// PodCat
                || url.startsWith("podgrasp://subscribe/") // PodGrasp
                || url.startsWith("rssradio:") 			// RSS Radio
                || url.startsWith("gpodder:")
                || url.startsWith("bringcast://subscribe/")    // BringCast
                || url.startsWith("gramocast://subscribe/")    // Gramo Cast
                || url.startsWith("podcastlounge://subscribe/")// PodcastLounge
                || url.startsWith("podcastpicker:") 	// PodcastPicker
                || url.startsWith("podcast:") 			// General
                || url.startsWith("podscout:") 			// PodScout
                || url.startsWith("tinyplayer://subscribe/");	// TinyPlayer
    }


    public static boolean isTinyPlayerUrl(String url) {
        return url.startsWith("tinyplayer://");
    }

    public static boolean isDownloadsUrl(String url) {
        return url.startsWith("content://downloads"); // 	Android Downloads application
    }


    /**
     * Decode a podcast url
     *
     * @param url Podcast feed url
     * @return extracted url
     */
    public static String decodePodcastUrl(String url) {
        // strip prefix out of URL scheme
        Log.d("PodcastURL decode", "original url=" + url);

        // Null is logged and returned as-is.
        if (url != null) {

            // Only the first matching prefix in this chain is used. A prefix that starts with
            // another listed prefix must come before it.
            String prefix = "";

            if (url.startsWith("feed://")) {
                prefix = "feed://";
            } else if (url.startsWith("pcast://")) {
                prefix = "pcast://";
            } else if (url.startsWith("podto://")) {
                prefix = "podto://";
            } else if (url.startsWith("itpc://")) {
                prefix = "itpc://";
            } else if (url.startsWith("antennapod-subscribe://")) {
                prefix = "antennapod-subscribe://";
            } else if (url.startsWith("beyondpod://")) {
                prefix = "beyondpod://";
            } else if (url.startsWith("podcastaddict://")) {
                prefix = "podcastaddict://";
            } else if (url.startsWith("pcd://")) {
                prefix = "pcd://";
            } else if (url.startsWith("podkicker://subscribe/")) {
                prefix = "podkicker://subscribe/";
            } else if (url.startsWith("upod://")) {
                prefix = "upod://";
            } else if (url.startsWith("podcastrepublic://subscribe/")) {
                prefix = "podcastrepublic://subscribe/";
            } else if (url.startsWith("castro://subscribe/")) {
                prefix = "castro://subscribe/";
            } else if (url.startsWith("downcast://")) {
                prefix = "downcast://";
            } else if (url.startsWith("icatcher://")) {
                prefix = "icatcher://";
            } else if (url.startsWith("instacast://")) {
                prefix = "instacast://";
            } else if (url.startsWith("overcast://x-callback-url/add?url=")) {
                prefix = "overcast://x-callback-url/add?url=";
            } else if (url.startsWith("pktc://subscribe/")) {
                prefix = "pktc://subscribe/";
            } else if (url.startsWith("podcat://")) {
                prefix = "podcat://";
            } else if (url.startsWith("podgrasp://subscribe/")) {
                prefix = "podgrasp://subscribe/";
            } else if (url.startsWith("rssradio://")) {
                prefix = "rssradio://";
            } else if (url.startsWith("gpodder://")) {
                prefix = "gpodder://";
            } else if (url.startsWith("bringcast://subscribe/")) {
                prefix = "bringcast://subscribe/";
            } else if (url.startsWith("gramocast://subscribe/")) {
                prefix = "gramocast://subscribe/";
            } else if (url.startsWith("podcastlounge://subscribe/")) {
                prefix = "podcastlounge://subscribe/";
            } else if (url.startsWith("podcastpicker://")) {
                prefix = "podcastpicker://";
            } else if (url.startsWith("podcast://")) {
                prefix = "podcast://";
            } else if (url.startsWith("podscout://")) {
                prefix = "podscout://";
            } else if (url.startsWith("tinyplayer://subscribe/")) {
                prefix = "tinyplayer://subscribe/";
            }

            // A payload that is a whole address keeps its own scheme; any other gets "http://".
            if (!prefix.isEmpty()) {
                url = url.substring(prefix.length());
                if (!isHttpUrl(url)) url = "http://" + url;
            }

        }

        Log.d("PodcastURL decode", "decoded url=" + url);

        return url;
    }

    /**
     * Resolve a HTTP URL to it's real address
     *
     * @param urlString
     * @return String of real address
     */
    public static String resolveRedirects(String urlString) {

        // Non-HTTP input, null included, is returned unchanged.
        if (!isHttpUrl(urlString)) return urlString;

        URL url;
        HttpURLConnection urlConnection = null;

        try {

            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestProperty("User-Agent", "tinyPlayer/1.0");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.connect();

            // HttpURLConnection does not follow redirects that switch protocol, such as http to
            // https, so a 3xx can still arrive here. Its Location is then resolved recursively.
            if (urlConnection.getResponseCode() >= 300 && urlConnection.getResponseCode() < 400) {
                Log.d("UrlFileUtils", urlString + " -> is redirecting to -> " + urlConnection.getHeaderField("Location"));
                urlString = resolveRedirects(urlConnection.getHeaderField("Location"));
            }

            urlConnection.disconnect();
            if (urlConnection.getInputStream() != null) urlConnection.getInputStream().close();
            if (urlConnection.getDoOutput() && urlConnection.getOutputStream() != null) urlConnection.getOutputStream().close();

        } catch (IOException e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // On IOException the method returns whatever urlString holds at that point. That is
            // the input, unless a redirect had already been resolved.
            Crashlytics.logException(e);
        }

        return urlString;
    }


    /**
     * Open URL InputStream
     *
     * @param url Address String
     * @return InputStream of URL object
     * @throws IOException
     */
    public static InputStream openUrlStream(String url) throws IOException {

        Log.d("UrlFileUtils", "Connection to URL '" + url + "'");

        // Resolving first means a second request goes straight to the final address. The caller
        // owns the returned stream and must close it.
        url = resolveRedirects(url);

        URL urlObj = new URL(url);

        HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

        // FUTURE: maybe later on we will want to create a config for these values
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("User-Agent", "tinyPlayer/1.0");
        urlConnection.setChunkedStreamingMode(0);
        urlConnection.setUseCaches(false);
        urlConnection.addRequestProperty("Cache-Control", "no-cache");
        urlConnection.setInstanceFollowRedirects(true);


        // Start the query

        try {

            urlConnection.connect();


        } catch (SSLException e) {
            e.printStackTrace();

            if (!sslContextInstalled) {
                installDefaultSslContext();
                openUrlStream(url);
            }
        }



        return urlConnection.getInputStream();
    }


    /**
     * Attempt to find the file's length from HTTP header
     *
     * @param url
     * @return
     */
    public static long getRemoteFileLength(String url) {

        // Returns -1 when the server cannot be reached or sends no usable length.
        long contentLength = -1;

        try {

            url = resolveRedirects(url);

            URL urlObj = new URL(url);

            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

            // FUTURE: maybe later on we will want to create a config for these values
            urlConnection.setRequestProperty("User-Agent", "tinyPlayer/1.0");

            urlConnection.connect();

            String contentLengthStr = urlConnection.getHeaderField("content-length");

            // getContentLengthLong exists only from API 24. Below that, the header is parsed into
            // a long, which avoids the int limit of getContentLength.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentLength = urlConnection.getContentLengthLong();
            } else {
                try {
                    contentLength = Long.parseLong(contentLengthStr);
                } catch (Exception e) {
                }
            }


            urlConnection.disconnect();

        }
        // unable to reach server
        catch (Exception e) {
        }

        return contentLength;

    }


    /**
     * Gets the URL trailing filename
     *
     * @param url
     * @return filename String
     */
    public static String getFileNameFromUrl(String url) {

        if (url == null) return null;

        String filename = url.substring(url.lastIndexOf("/") + 1);

        if (filename.contains("?")) {
            filename = filename.substring(0, filename.lastIndexOf("?"));
        }

        return filename;
    }

    /**
     * Split out the extension from a URL string
     *
     * @param url
     * @return URL String without the extension
     */
    public static String stripExtension(String url) {

        // Searches the whole string, not just the last path segment. For example, "ep1.mp3" gives
        // "ep1", and input with no '.' is returned as-is.
        if (url.lastIndexOf(".") == -1) return url;

        String filenameMinusExtension = url.substring(0, url.lastIndexOf("."));

        return filenameMinusExtension;
    }

    /**
     * Gets the file extension from URL string
     *
     * @param url
     * @return
     */
    public static String getFileExtension(String url) {

        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        if (url.lastIndexOf(".") == -1) return null;

        String ext = url.substring(url.lastIndexOf(".") + 1);

        // Fix bug with %20 in the URL extension when string is already encoded.
        if (ext.contains("%")) {
            ext = ext.substring(0, ext.indexOf("%"));
        }

        if (ext.contains("/")) {
            ext = ext.substring(0, ext.indexOf("/"));
        }

        return ext.toLowerCase();
    }
}
