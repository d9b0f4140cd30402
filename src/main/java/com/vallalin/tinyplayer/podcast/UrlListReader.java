/*
 * Downloads a text list from a URL and collects the URL found on each line, returned either as the
 * whole list or as one random pick. The constructor opens the connection, and one call to readUrls
 * consumes and closes the reader it creates. randomUrl goes through readUrls, so each instance
 * serves a single call of either method.
 */
package com.vallalin.tinyplayer.podcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class UrlListReader {

    private final BufferedReader reader;

    public UrlListReader (String urlToOpen) throws IOException {
        URL url = new URL(urlToOpen);

        URLConnection connection = url.openConnection();

        reader = new BufferedReader(
                new InputStreamReader(
                        connection.getInputStream()));

    }
    /**
     * A null from readLine is passed on as null to mark the end; a line without "http" gives "" so
     * that readUrls skips it without stopping.
     */
    private String extractUrl(String lineFromReader) {
        if (lineFromReader == null) {
            return null;
        }
        lineFromReader = lineFromReader.trim();
        // drop anything that comes before the first "http"
        if (lineFromReader.contains("http")) {
            return lineFromReader.substring(lineFromReader.indexOf("http"));
        } else {
            return "";
        }
    }

    public List<String> readUrls() throws IOException {
        String extracted;
        LinkedList<String> urls = new LinkedList<String>();
        while (true) {
            try {
                extracted = extractUrl(reader.readLine());
                if (extracted == null) {
                    break;
                }
                if ((extracted != null) && (!extracted.isEmpty())) {
                    urls.add(extracted);
                }
            } catch (IOException e) { e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
                // not retried, as a failed read fails again: the caller gets the IOException
                reader.close();
                throw e;}
        }
        reader.close();
        return urls;
    }
    /**
     * An empty list makes nextInt(0) throw, which is caught and logged, so the result is null.
     */
    public String randomUrl() throws IOException {
        List<String> urls = readUrls();
        Random r = new Random();
        String randomUrl = null;
        try {
            randomUrl = urls.get(r.nextInt(urls.size()));
        } catch (Exception e) { e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);}
        return randomUrl;
    }

}
