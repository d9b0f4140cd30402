/*
 * Downloads one podcast episode per start on the IntentService worker thread, so starts queue up
 * and run in order. For each episode it checks the Wi-Fi preference, saves the episode metadata
 * and creates the show folder. It then fetches the episode or show image, compares free space with
 * the remote length, and streams the enclosure to disk for the media scanner to index. Every
 * outcome the user should see is sent as a broadcast named after tinyPlayer's notify actions, with
 * the text under "message".
 */
package com.vallalin.tinyplayer.sync;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import com.vallalin.tinyplayer.R;
import com.vallalin.tinyplayer.pages.EpisodeDialog;
import com.vallalin.tinyplayer.podcast.PodcastParser;
import com.vallalin.tinyplayer.tinyPlayerApp;
import com.vallalin.tinyplayer.util.StorageUtils;
import com.vallalin.tinyplayer.util.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The alternative podcast downloader (pref podcast_alt_downloader), which downloads by itself
 * instead of through the DownloadManager. Each start carries one PodcastParser.Episode under
 * "podcastobj"; the starts are handled one after another on a worker thread. The episode goes to
 * <podcast_storagedir>/Podcasts/<show title>/, its image beside it as ".image_<name>" or else the
 * feed image as ".image", the names tinyService reads. The outcome goes to tinyPlayer as an
 * ACTION_NOTIFY_INFO or ACTION_NOTIFY_ERROR broadcast.
 */
public class PodcastDownloadService extends IntentService {

    public PodcastDownloadService() {
        super("PodcastDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The episode travels as a Serializable extra, and a start without one returns at once.
        PodcastParser.Episode episode = (PodcastParser.Episode) intent.getSerializableExtra("podcastobj");
        // "Download all" and the multi-choice dialog also send episodes without an enclosure.
        if (episode == null || episode.enclosureUrl == null || episode.enclosureUrl.isEmpty()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(tinyPlayerApp.mainPrefsName, MODE_PRIVATE);
        // When the Wi-Fi-only preference is on (its default comes from resources), a missing or
        // disconnected Wi-Fi network skips only this episode; later starts check again.
        if (prefs.getBoolean("podcast_download_wifi", getResources().getBoolean(R.bool.default_podcast_download_wifi))) {
            NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi == null || !wifi.isConnected()) {
                broadcast("ACTION_NOTIFY_ERROR", "No Wi-Fi connection, " + episode.title + " was not downloaded.");
                return;
            }
        }

        // The metadata is saved before any file work, so it exists even if a later step fails.
        EpisodeDialog.saveMetadata(this, episode);

        // The root is the primary external storage when the preference is not set.
        String root = prefs.getString("podcast_storagedir", Environment.getExternalStorageDirectory().getPath());
        File podcastsDir = new File(root, "Podcasts");
        File podcastDir = new File(podcastsDir, episode.showTitle);
        // The file name comes from the enclosure URL, and the image name is built from it, for
        // example ".image_" followed by "ep12" for ep12.mp3.
        String fileName = UrlUtils.getFileNameFromUrl(episode.enclosureUrl);
        File outFile = new File(podcastDir, fileName);
        File imageFile = new File(podcastDir, ".image_" + UrlUtils.stripExtension(fileName));
        // The result of mkdirs is not used; writability is checked next.
        podcastDir.mkdirs();
        if (!StorageUtils.isWritable(podcastDir)) {
            broadcast("ACTION_NOTIFY_ERROR", "No write permission: " + podcastDir.getPath());
            return;
        }

        // The image is optional: a failed image download does not stop the episode download.
        try {
            // An episode image is always fetched and overwrites its file, while the show image is
            // fetched only once per folder, when ".image" does not exist yet.
            if (episode.image != null && !episode.image.isEmpty()) {
                download(episode.image, imageFile);
            } else if (episode.showImage != null && !episode.showImage.isEmpty() && !new File(podcastDir, ".image").exists()) {
                download(episode.showImage, new File(podcastDir, ".image"));
            }
        } catch (IOException e) {
            Log.d("PodcastDownloadService", "Image download failed: " + e.getMessage());
        }

        // A length that is not above 0 skips the space check below.
        long filesize = UrlUtils.getRemoteFileLength(episode.enclosureUrl);
        long availableSpace = podcastDir.getFreeSpace();
        // For example, 50 MB needed with 40 MB free stops here with both sizes in the message;
        // equal sizes stop as well.
        if (filesize > 0 && filesize >= availableSpace) {
            broadcast("ACTION_NOTIFY_ERROR", String.format("Can't download %s. Only %s of available storage (%s needed).",
                    episode.title, Formatter.formatFileSize(this, availableSpace), Formatter.formatFileSize(this, filesize)));
            return;
        }
        try {
            download(episode.enclosureUrl, outFile);
            // The scan puts the new file into the media store, which MediaInfoLoader queries by
            // path.
            MediaScannerConnection.scanFile(this, new String[]{outFile.getPath()}, null, null);
            broadcast("ACTION_NOTIFY_INFO", "Download of " + episode.title + " finished.");
        } catch (IOException e) {
            // The partly written file is deleted, so a broken episode is not left behind looking
            // complete.
            outFile.delete();
            broadcast("ACTION_NOTIFY_ERROR", "Download of " + episode.title + " failed: " + e.getMessage());
        }
    }

    /**
     * Copies the URL's stream into target in 8 KiB chunks, replacing any existing file, and closes
     * both streams in a finally block.
     */
    private static void download(String url, File target) throws IOException {
        InputStream in = UrlUtils.openUrlStream(url);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private void broadcast(String action, String message) {
        // The action is tinyPlayer's class name plus the suffix, for example
        // com.vallalin.tinyplayer.tinyPlayer.ACTION_NOTIFY_INFO.
        sendBroadcast(new Intent("com.vallalin.tinyplayer.tinyPlayer." + action).putExtra("message", message));
    }
}
