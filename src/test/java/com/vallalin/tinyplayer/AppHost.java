/*
 * Runs the app in Robolectric as a device would around it. launch builds the launcher activity,
 * and pump drains the main looper and turns the service intents Robolectric records into live
 * services, one per class, with their start ids. On request the host also plays the device's other
 * parts: a local HTTP server reached through a JVM-wide URL handler, a MediaPlayer that learns
 * lengths from WAV headers, a download manager, a job scheduler, external storage, a media library
 * and activities started for a result. await, runFor and passTime combine these steps so tests can
 * let time pass. Most methods use controller, so launch must run first.
 */
package com.vallalin.tinyplayer;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;

import device.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PodcastDirectoryServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it: starts the app from its launcher activity (Robolectric creates the
 * manifest's Application first) and runs the services that the app starts, one instance each, handing
 * them every start command in order.
 */
public class AppHost {
    /**
     * Keyed by the service's class name. An entry lives from its first start command until the
     * service is stopped, stops itself, or stopService is called, and every start in between
     * reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds the latest start id handed to each running service, counting 1, 2, 3 and so on; pump
     * compares it with a stopSelf(id), and removing the entry resets the count.
     */
    private final Map<String, Integer> startIds = new HashMap<>();
    /**
     * Set by launch; every method that drives activities uses it.
     */
    public ActivityController<tinyPlayer> controller;

    {
        // Android gates its behaviour changes by the app's targetSdkVersion (22 here). Robolectric reports them
        // all as enabled; this one, from Android 11 targets on, makes SharedPreferences.Editor.clear() call the
        // change listeners with a null key.
        final long callbackOnClear = 119147584L;
        // The delegate is a static setting, so the last AppHost built decides it; every change id
        // other than this one is reported enabled.
        android.compat.Compatibility.setBehaviorChangeDelegate(new android.compat.Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != callbackOnClear
                        || RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 29;
            }
        });
    }

    public tinyPlayer launch() {
        // This is the intent a launcher sends; launch(Intent) fills in the component.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public tinyPlayer launch(Intent intent) {
        // -Dtinyplayer.directory: the podcast directory stand-in answers for the directory's hosts (see README)
        if (Boolean.getBoolean("tinyplayer.directory") && directory == null) {
            startDirectory();
        }
        // -Dtinyplayer.stream=URL (README): the host plays network streams, and has the URL on its clipboard
        // for the radio's "Open URL" dialog (Paste).
        if (System.getProperty("tinyplayer.stream") != null) {
            // playStreams wraps the provider the constructor set, so local WAV files still get
            // their lengths.
            playStreams();
            ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(android.content.ClipData.newPlainText("stream", System.getProperty("tinyplayer.stream")));
        }
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), tinyPlayer.class));
        // setup() takes the activity through create, start and resume; pump then runs the services
        // it started.
        controller = Robolectric.buildActivity(tinyPlayer.class, intent).setup();
        pump();
        return controller.get();
    }

    /** Runs the main looper and delivers started and stopped services until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        // Each round may post more main-thread work or start more services, so rounds repeat until
        // one starts, stops and destroys nothing.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    try {
                        // The first start creates the service, running onCreate before its first
                        // onStartCommand as Android does.
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, service);
                }
                // merge counts start ids per class: a service's third start gets id 3. The flags
                // passed are always 0.
                service.withIntent(intent).startCommand(0, startIds.merge(name, 1, Integer::sum));
            }
            while ((intent = app.getNextStoppedService()) != null) {
                busy = true;
                // An explicit stop forgets the start id, so a later start creates a new instance
                // that counts from 1 again.
                startIds.remove(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            // a service that called stopSelf(), or stopSelf(id) with its latest start id, is destroyed, as Android does
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> service = it.next();
                ShadowService state = shadowOf(service.getValue().get());
                // Example: a service started with ids 1 and 2 that calls stopSelf(1) stays, while
                // stopSelf(2) destroys it; a stop id of 0 or less counts as a plain stopSelf().
                int stopId = Math.max(state.getStopSelfId(), state.getStopSelfResultId());
                if (state.isStoppedBySelf() && (stopId <= 0 || stopId == startIds.get(service.getKey()))) {
                    busy = true;
                    it.remove();
                    startIds.remove(service.getKey());
                    service.getValue().destroy();
                }
            }
        }
    }

    /** Lets the given time pass on the main looper (delayed posts run), then pumps. */
    public void idleFor(long millis) {
        // Posts that fall due within the span run in time order; pump then handles the services
        // they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /**
     * Lets the given time pass as a display does: the launched activity's window is drawn every 16 ms, so
     * view animations and drawer slides run on.
     */
    public void runFrames(long millis) {
        View decor = controller.get().getWindow().getDecorView();
        // A bitmap needs a size of at least 1, so a window still 0 × 0 gets a canvas too; nothing
        // reads what is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        // Time is spent in whole 16 ms frames, rounded up: runFrames(50) draws 4 frames and passes
        // 64 ms.
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
            decor.draw(canvas);
        }
    }

    /**
     * The launched activity was covered by one it started for a result (so it paused and stopped), and that one
     * has finished: Android restarts the activity, hands it the result after onStart, then resumes it.
     */
    public void returnResult(Intent request, int resultCode, Intent data) {
        // The pump between stop and restart runs what the app starts in onPause and onStop before
        // the result comes back.
        controller.pause().stop();
        pump();
        controller.restart();
        // The result arrives after restart and before resume, the order in which the activity sees
        // it on a device.
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.resume();
        pump();
    }

    public <T extends Service> T service(Class<T> type) {
        // Returns null when the service isn't running, for example before its first start or after
        // it stopped itself.
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    // ---------------------------------------------------------------- network: the podcast directory stand-in

    /** The stand-in for the podcast directory's hosts, once started. */
    public Directory directory;

    /** The directory stand-in with what the tests look at: the requests it had, and feeds held back. */
    public static class Directory extends PodcastDirectoryServer {
        /**
         * One entry per request: the method, a space and the request URI. Entries are added on the
         * server's threads in arrival order, and the synchronized list lets a test read it
         * meanwhile.
         */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        /**
         * A latch at count 0 lets requests through, and count 1 holds them until holdFeeds(false)
         * or 20 s pass. Both fields are volatile so the server's threads see what the test sets.
         */
        private volatile CountDownLatch feedGate = new CountDownLatch(0);
        private volatile String heldFolder = "/feeds/";

        @Override
        protected void handle(HttpExchange exchange) throws IOException {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                // The folder is matched as a path prefix, so everything below it is held; once the
                // 20 s run out, the request is answered anyway.
                if (exchange.getRequestURI().getPath().startsWith(heldFolder)) {
                    feedGate.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // stopped while held
            }
            // After release, timeout or interrupt, the request goes on to the server's own
            // handling.
            super.handle(exchange);
        }

        /** While held, feed requests wait (at most 20 s) as on a slow network. */
        public void holdFeeds(boolean hold) {
            // Counting down releases every request waiting on the current gate before it is
            // replaced, so switching the hold never strands a request on an old latch.
            feedGate.countDown();
            feedGate = new CountDownLatch(hold ? 1 : 0);
        }

        /** The same for the requests under another folder, such as "/images/", instead of the feeds. */
        public void hold(String folder, boolean hold) {
            // Only one folder is held at a time; releasing restores "/feeds/" whatever folder was
            // held.
            heldFolder = hold ? folder : "/feeds/";
            holdFeeds(hold);
        }
    }

    /**
     * Starts the podcast directory stand-in on 127.0.0.1 and routes the hosts it stands in for to it: the
     * requests the app makes to http(s)://itunes.apple.com/..., rss.itunes.apple.com and maker.example go to
     * http://127.0.0.1:port/host/... instead (a URL stream handler, as a DNS entry and proxy would on a device).
     */
    public Directory startDirectory() {
        try {
            directory = new Directory();
            // -Dtinyplayer.latestVersion=N: the versionCode the maker's version file announces (none: 404)
            directory.publishVersion(Integer.getInteger("tinyplayer.latestVersion"));
            int port = directory.start();
            HostRouting.install();
            // The property reads as the routed hosts, comma separated, then "=" and the port, e.g.
            // "a,b=8080".
            System.setProperty(HostRouting.ROUTES, String.join(",", PodcastDirectoryServer.HOSTS) + "=" + port);
            return directory;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops what the host started: the stand-in server and its routes. */
    public void stop() {
        // The factory stays installed; without the property it routes no host, so every URL goes
        // through the JVM's own handlers.
        System.clearProperty(HostRouting.ROUTES);
        if (directory != null) {
            directory.stop();
            directory = null;
        }
    }

    /** http and https URLs whose host is routed open a connection to the local stand-in instead. */
    static final class HostRouting implements URLStreamHandlerFactory {
        /**
         * The routes themselves live under this name; ROUTES + ".installed" marks the factory as
         * set.
         */
        static final String ROUTES = "tinyplayer.routes";
        // URLs made before the factory is set keep the JVM's own handlers, which new URLs inherit from them
        private final URL http = new URL("http://127.0.0.1/");
        private final URL https = new URL("https://127.0.0.1/");

        private HostRouting() throws MalformedURLException {
        }

        static synchronized void install() throws MalformedURLException {
            // once per JVM; the routes are read from a system property so every Robolectric sandbox shares them
            if (System.getProperty(ROUTES + ".installed") == null) {
                // URL accepts one factory per JVM and throws an Error on a second call, hence the
                // guard.
                URL.setURLStreamHandlerFactory(new HostRouting());
                System.setProperty(ROUTES + ".installed", "true");
            }
        }

        @Override
        public URLStreamHandler createURLStreamHandler(final String protocol) {
            // Returning null leaves every other protocol to the JVM's handlers.
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The routes are read on every connection, so routes set or cleared later
                    // apply at once; without the property, "=" gives no hosts and an empty port.
                    String routes = System.getProperty(ROUTES, "=");
                    String port = routes.substring(routes.indexOf('=') + 1);
                    URL target = Arrays.asList(routes.substring(0, routes.indexOf('=')).split(",")).contains(url.getHost())
                            ? new URL(http, "http://127.0.0.1:" + port + "/" + url.getHost() + url.getFile())
                            : new URL(protocol.equals("http") ? http : https, url.toExternalForm());
                    // Every connection is wrapped, routed or not, so the streaming-mode rule below
                    // applies to all of them.
                    return new DeviceConnection(url, (HttpURLConnection) target.openConnection());
                }

                @Override
                protected int getDefaultPort() {
                    return protocol.equals("http") ? 80 : 443;
                }
            };
        }
    }

    /**
     * An HttpURLConnection that behaves as the device's does where the JVM's differs: a streaming mode asked for
     * a request without a body (a GET) is ignored there, while the JVM's then fails every read.
     */
    static final class DeviceConnection extends HttpURLConnection {
        private final HttpURLConnection connection;
        /**
         * -1 means no chunked mode was asked for; setChunkedStreamingMode only records the length
         * until connect.
         */
        private int chunkLength = -1;

        DeviceConnection(URL url, HttpURLConnection connection) {
            super(url);
            this.connection = connection;
        }

        @Override public void setChunkedStreamingMode(int length) { chunkLength = length; }
        @Override public void connect() throws IOException {
            // The chunked mode reaches the JVM's connection only for a request that sends a body
            // and is not a GET.
            if (chunkLength != -1 && connection.getDoOutput() && !"GET".equals(connection.getRequestMethod())) {
                connection.setChunkedStreamingMode(chunkLength);
            }
            // The reset matters because every stream and response getter calls connect() again.
            // Setting a streaming mode on a connected HttpURLConnection throws
            // IllegalStateException, while a repeated connect() on an open connection is ignored.
            chunkLength = -1;
            connection.connect();
        }
        /**
         * connect() runs first so any pending streaming mode is settled before the stream is
         * taken.
         */
        @Override public InputStream getInputStream() throws IOException { connect(); return connection.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { connect(); return connection.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { connect(); return connection.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return connection.getResponseMessage(); }
        @Override public void disconnect() { connection.disconnect(); }
        @Override public boolean usingProxy() { return connection.usingProxy(); }
        @Override public InputStream getErrorStream() { return connection.getErrorStream(); }
        @Override public String getHeaderField(String name) { return connection.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return connection.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return connection.getHeaderFieldKey(n); }
        @Override public Map<String, java.util.List<String>> getHeaderFields() { return connection.getHeaderFields(); }
        @Override public long getContentLengthLong() { return connection.getContentLengthLong(); }
        @Override public int getContentLength() { return connection.getContentLength(); }
        @Override public String getContentType() { return connection.getContentType(); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { connection.setRequestMethod(method); }
        @Override public String getRequestMethod() { return connection.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { connection.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { connection.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return connection.getRequestProperty(key); }
        @Override public void setReadTimeout(int timeout) { connection.setReadTimeout(timeout); }
        @Override public void setConnectTimeout(int timeout) { connection.setConnectTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { connection.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return connection.getInstanceFollowRedirects(); }
        @Override public void setUseCaches(boolean useCaches) { connection.setUseCaches(useCaches); }
        @Override public void setDoOutput(boolean doOutput) { connection.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return connection.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { connection.setDoInput(doInput); }
    }

    /**
     * MediaPlayer's media info, as the device's decoder finds it: the length of a WAV file or stream (a local
     * path or an http URL) from its header; null for anything else.
     */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // Robolectric keeps the source string in a private field, which ReflectionHelpers reads.
        String path = ReflectionHelpers.getField(source, "dataSource");
        try {
            // An http path is opened through URL, and so through HostRouting to the local server;
            // any other path is opened as a file.
            int ms = wavDurationMs(path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path));
            // An unreadable or non-WAV source gives null; a WAV gives its length, and the 0 adds
            // no preparation delay.
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- the device's download manager and jobs

    /**
     * Carries out the requests the app enqueued with DownloadManager, as the device's download service does:
     * fetches each pending one into its destination, records the outcome and sends ACTION_DOWNLOAD_COMPLETE.
     */
    public int runDownloads() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        int done = 0;
        // Request ids aren't known in advance, so ids are probed from 0 until as many requests
        // have been found as the manager holds, up to 100000. Example: with requests 1 and 3, ids
        // 0 to 3 are probed, 2 requests are found and the loop ends.
        for (long id = 0, seen = 0; seen < downloads.getRequestCount() && id < 100000; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest state = shadowOf(request);
            // Only new (status 0) or pending requests are fetched, so a second call skips those
            // already done.
            if (state.getStatus() != 0 && state.getStatus() != DownloadManager.STATUS_PENDING) {
                continue;
            }
            File target = new File(state.getDestination().getPath());
            // The URL goes through HostRouting, so downloads from routed hosts come from the local
            // server.
            try (InputStream in = new URL(state.getUri().toString()).openStream();
                 OutputStream out = new FileOutputStream(target)) {
                long size = 0;
                byte[] buffer = new byte[8192];
                // Copies until read returns -1 (or 0); the count of bytes written becomes both the
                // bytes so far and the total size.
                for (int n; (n = in.read(buffer)) > 0; size += n) {
                    out.write(buffer, 0, n);
                }
                state.setBytesSoFar(size);
                state.setTotalSize(size);
                state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                target.delete();
                state.setStatus(DownloadManager.STATUS_FAILED);
                // The JVM's HttpURLConnection throws FileNotFoundException for an HTTP error such
                // as 404. If the destination folder exists, that is the cause and counts as an
                // HTTP code; otherwise the file could not be written.
                HostDownloadManager.reasons.put(id, e instanceof java.io.FileNotFoundException && target.getParentFile().exists()
                        ? DownloadManager.ERROR_UNHANDLED_HTTP_CODE : DownloadManager.ERROR_FILE_ERROR);
            }
            // Sent for failures too, one per request carried out and limited to the app's package.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName()));
            done++;
        }
        return done;
    }

    /**
     * Holds the JobService each runJob created, keyed by job id, until the job finishes or is
     * stopped.
     */
    private final Map<Integer, JobService> runningJobs = new HashMap<>();
    /**
     * Holds the JobInfo each job was started with; stopReplacedJobs compares it by reference with
     * the pending one.
     */
    private final Map<Integer, JobInfo> runningJobInfos = new HashMap<>();

    /**
     * Runs the scheduled job with this id, as the device's job scheduler does once its constraints are met:
     * creates its JobService and calls onStartJob. A running job that is cancelled or scheduled anew is stopped
     * (onStopJob) by stopReplacedJobs, which await calls.
     */
    public JobService runJob(int id) {
        // Returns null when no job with this id is scheduled.
        JobInfo info = ((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
        if (info == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(info.getService().getClassName());
            // A new JobService each call, created but never bound; onStartJob gets no
            // JobParameters.
            JobService service = Robolectric.buildService(type).create().get();
            runningJobs.put(id, service);
            runningJobInfos.put(id, info);
            service.onStartJob(null);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stopReplacedJobs() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (Integer id : new ArrayList<>(runningJobs.keySet())) {
            JobService service = runningJobs.get(id);
            // A job that called jobFinished is dropped without onStopJob.
            if (shadowOf(service).getIsJobFinished()) {
                runningJobs.remove(id);
            } else if (scheduler.getPendingJob(id) != runningJobInfos.get(id)) {
                runningJobs.remove(id);
                service.onStopJob(null);
            }
        }
    }

    /**
     * Lets the app and the device run (main looper, started services, downloads, jobs, background threads)
     * until the condition holds, stepMillis passing on the main looper between looks (0: only real time
     * passes, for the background threads); fails after limitMillis of real time.
     */
    public void await(BooleanSupplier condition, long stepMillis, long limitMillis) {
        long end = System.currentTimeMillis() + limitMillis;
        // The first round lets no main-looper time pass; each later one passes stepMillis.
        for (long step = 0; ; step = stepMillis) {
            idleFor(step);
            runDownloads();
            stopReplacedJobs();
            // pump comes last so services started by download broadcasts or job stops run before
            // the condition is read.
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            // The limit is checked after the condition, so the round that meets the condition
            // always wins. Main-looper time advances by stepMillis per round, while real time
            // advances by at least 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + limitMillis + " ms");
            }
            try {
                // The real-time pause gives background threads time to run between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app and the device run for this long in real time (for background work that shows nothing). */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // With step 0 no main-looper time passes, only real time; the extra 60 s keeps the limit
        // from ending the wait before the condition does.
        await(() -> System.currentTimeMillis() > end, 0, millis + 60000);
    }

    // ---- media, storage and the passing of time (playback) ----

    private ShadowActivity.IntentForResult forResult;
    /**
     * Set by startedForResult and read by deliverResult, so startedForResult must come first.
     */
    private ActivityController<? extends Activity> child;

    /**
     * The host's MediaPlayer (ShadowMediaPlayer) learns each file's length from the file itself, as a
     * decoder does: a RIFF/WAVE file lasts its data chunk's size over its byte rate. Anything else it
     * cannot read, and setDataSource fails as it does on a device without a decoder for it.
     */
    public AppHost() {
        // The provider is static in ShadowMediaPlayer, so the last AppHost built decides it for
        // every MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
    }

    static int wavDurationMs(InputStream stream) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            byte[] id = new byte[4];
            in.readFully(id);
            // Skips the RIFF size field; chunks are read until "data" instead.
            in.skipBytes(4);
            String riff = new String(id, "US-ASCII");
            in.readFully(id);
            if (!riff.equals("RIFF") || !new String(id, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                // Chunk sizes are little-endian unsigned 32-bit numbers: reverseBytes turns
                // readInt's big-endian result around, and the mask keeps values of 2^31 and above
                // positive.
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("data")) {
                    // Example: a data chunk of 176400 bytes at a byte rate of 88200 lasts 2000 ms.
                    // A data chunk before any "fmt " chunk, or a byte rate of 0, gives -1.
                    return byteRate > 0 ? (int) (size * 1000 / byteRate) : -1;
                }
                if (chunk.equals("fmt ")) {
                    // Skips the format tag, channel count and sample rate (2 + 2 + 4 bytes) to
                    // reach the byte rate. The 12 bytes read come off the chunk size so the skip
                    // below lands on the next chunk; a 16-byte fmt chunk leaves 4 to skip.
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    size -= 12;
                }
                // Chunks are padded to an even length, so a 3-byte chunk takes 4 bytes.
                in.skipBytes((int) (size + (size & 1)));
            }
        } catch (IOException e) {
            // A stream that ends before any data chunk lands here too.
            return -1;
        }
    }

    /**
     * Gives the device this folder as its primary external storage: Environment's storage and public
     * folders, and the app's own external files folder, from which the app finds its storage roots.
     */
    public void useStorage(File dir) {
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        // Android keeps an app's external files in <storage>/Android/data/<package>/files; Robolectric
        // makes <public folder>/Android/data/<package>, one level less. "dir/." is dir itself and gives
        // that level back, so the storage root four levels above the app's folder is dir, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(dir.toPath().resolve("."));
    }

    /** The system stops a service (to reclaim memory, say); the next start command creates a new one. */
    public void stopService(Class<? extends Service> type) {
        // Unlike a stop the app asks for, this needs no pump; the next start creates a new
        // instance whose ids count from 1.
        startIds.remove(type.getName());
        ServiceController<? extends Service> service = services.remove(type.getName());
        if (service != null) {
            service.destroy();
        }
    }

    /** Lets time pass in short steps; started services are delivered between them, as Android does within milliseconds. */
    public void passTime(long millis) {
        // Example: passTime(600) idles for 250, 250 and 100 ms, pumping after each step.
        for (long left = millis; left > 0; left -= 250) {
            idleFor(Math.min(250, left));
        }
    }

    /** Starts the activity that the player last started for a result, over the paused player, as Android does. */
    public <T extends Activity> T startedForResult(Class<T> type) {
        // Taken from the player's record of the activities it started for a result.
        forResult = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Fails when nothing was started for a result, or when a different activity was.
        if (forResult == null || !forResult.intent.getComponent().getClassName().equals(type.getName())) {
            throw new IllegalStateException("not started for a result: " + type.getName());
        }
        // The player is only paused, not stopped, while the child is set up over it.
        controller.pause();
        child = Robolectric.buildActivity(type, forResult.intent).setup();
        return type.cast(child.get());
    }

    /** Hands the finished activity's result to the player's onActivityResult, then the player resumes. */
    public void deliverResult() {
        ShadowActivity finished = shadowOf(child.get());
        // The child pauses before the player gets the result and resumes, and is stopped and
        // destroyed only after that, as on Android.
        child.pause();
        shadowOf(controller.get()).receiveResult(forResult.intent, finished.getResultCode(), finished.getResultIntent());
        controller.resume();
        child.stop().destroy();
        pump();
    }

    /**
     * Streams. The host's MediaPlayer (Robolectric's) opens an http(s) source as a device does: it connects and
     * reads what the server sends. A WAV gives its length from its header (data size / byte rate); the player
     * takes 500 ms to buffer it, is then prepared and reports it 100% buffered as it starts. A source it can't
     * connect to, or that is not audio, fails as playback starts (MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO or
     * MEDIA_ERROR_UNSUPPORTED): the shadow has no way to fail a preparation. Other sources go to the provider
     * set before, if any.
     */
    public static void playStreams() {
        // Robolectric keeps the current provider in a private static Optional; reading it lets
        // non-http sources keep the earlier behaviour.
        final ShadowMediaPlayer.MediaInfoProvider before = (ShadowMediaPlayer.MediaInfoProvider)
                ((Optional<?>) ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "mediaInfoProvider")).orElse(null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String url = (String) ReflectionHelpers.getField(source, "dataSource");
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return before == null ? null : before.get(source);
                }
                // UNSUPPORTED is the default extra, for a source that answers with something other
                // than a WAV; a failed connection or read changes it to IO.
                int error = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                byte[] body = new byte[0];
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // Reading stops once 16 MiB (1 << 24 bytes) are held, which can overshoot
                        // by at most one 8192-byte buffer.
                        for (int n; (n = in.read(buffer)) != -1 && out.size() < (1 << 24); ) {
                            out.write(buffer, 0, n);
                        }
                        body = out.toByteArray();
                    }
                } catch (IOException e) {
                    error = MediaPlayer.MEDIA_ERROR_IO;
                }
                int millis = wavDurationMs(new java.io.ByteArrayInputStream(body));
                if (millis < 0) {
                    // Media of 1000 ms with a 500 ms preparation delay whose error fires 1 ms into
                    // playback, because the shadow can't fail preparation.
                    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 500);
                    failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, error);
                    return failing;
                }
                // The WAV's own length, with a 500 ms preparation delay.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 500);
                info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
                    @Override
                    public void run(MediaPlayer player, ShadowMediaPlayer shadow) {
                        // MediaPlayer keeps its buffering listener in a private field; the
                        // listener is called with 100 only if the app set one.
                        MediaPlayer.OnBufferingUpdateListener listener = (MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
                        if (listener != null) {
                            listener.onBufferingUpdate(player, 100);
                        }
                    }
                });
                return info;
            }
        });
    }

    /**
     * The device's media library: the media provider (stand-in in stubs/device) registered for the "media"
     * authority, holding the audio files under the folder, and MediaMetadataRetriever reading the same tags from
     * those files, as a device does.
     */
    public MediaStoreProvider useMediaFolder(File folder) {
        // Registered under the "media" authority so the app's queries reach it.
        MediaStoreProvider library = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        library.addFolder(folder);
        tagFiles(folder);
        return library;
    }

    /**
     * Flat pairs: a tag name as MediaStoreProvider.readTags returns it, then the retriever key
     * that tag fills.
     */
    private static final Object[] RETRIEVER_KEYS = {"title", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "artist", MediaMetadataRetriever.METADATA_KEY_ARTIST, "album", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "track", MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "year", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "genre", MediaMetadataRetriever.METADATA_KEY_GENRE, "duration", MediaMetadataRetriever.METADATA_KEY_DURATION};

    private static void tagFiles(File file) {
        // listFiles returns null for a path that is not a directory, which ends the recursion; an
        // empty folder returns an empty array and tags nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                tagFiles(child);
            }
            return;
        }
        Map<String, String> tags = MediaStoreProvider.readTags(file);
        for (int i = 0; i < RETRIEVER_KEYS.length; i += 2) {
            // Tags the file lacks are left out, so the retriever has no value for them.
            if (tags.containsKey(RETRIEVER_KEYS[i])) {
                ShadowMediaMetadataRetriever.addMetadata(file.getPath(), (Integer) RETRIEVER_KEYS[i + 1], tags.get(RETRIEVER_KEYS[i]));
            }
        }
    }
}
