/*
 * Runs MainActivity under Robolectric in step with the wall clock and plays the page engine that
 * the shadow WebView lacks. Each pass of the loop in run() checks the shadow for a new loaded URL
 * or a higher reload count. On either, load() sends a real HTTP request for that URL's path to the
 * configured server and reports start, error and finish to the WebView's client. The paused main
 * looper is then moved on by the real time that passed. describe() turns the overlays into one
 * line, which is printed only when it changes. giveNetwork() and request() are package-visible so
 * that MainActivityTest can use them.
 */
package cz.selrarel.androidapp1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a phone would, with Robolectric as its host: run it with
 * {@code mvn test -Dtest=AppLauncher -Dselrarel.server=http://127.0.0.1:8000}. It plays the part
 * of the WebView engine that Robolectric lacks, runs the app in step with real time for
 * {@code selrarel.seconds} (60), prints each change of what the screen shows, and draws the last
 * screen into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws IOException, InterruptedException {
        String server = System.getProperty("selrarel.server", "https://chat-service.example");
        long start = System.currentTimeMillis();
        // The property counts seconds: the default 60 puts end at start + 60000 ms.
        long end = start + 1000L * Long.getLong("selrarel.seconds", 60L);
        // The network is set before the activity is built, so the activity's startup already sees
        // an internet-capable, validated network.
        giveNetwork(true);
        // Frames follow the clock that this loop moves in step with real time.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume; BridgeActivity's onCreate
        // already asks the WebView to load the configured server URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // BridgeActivity passes the WebView to setContentView, so it is child 0 of the content
        // frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView engine = shadowOf(webView);
        // Both start empty; if onCreate loaded a URL, the first pass sees a change and fetches it.
        String loadedUrl = null;
        int reloads = 0;
        String screen = "";
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // A new URL and a new reload() call both count as a navigation. load() blocks this
            // thread for up to 3 s to connect and 3 s to read, and the app's clock stands still
            // meanwhile.
            if (!Objects.equals(engine.getLastLoadedUrl(), loadedUrl) || engine.getReloadInvocations() != reloads) {
                loadedUrl = engine.getLastLoadedUrl();
                reloads = engine.getReloadInvocations();
                load(webView, loadedUrl, server);
            }
            Thread.sleep(16L);
            long now = System.currentTimeMillis();
            // The looper is idled by exactly the wall time since the last pass, so delays the app
            // posted fire at real times. After a 2500 ms load, one idle covers about 2516 ms at
            // once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String shown = describe(activity);
            if (!shown.equals(screen)) {
                // Elapsed time is printed in seconds with one decimal, so 1234 ms prints as 1.2.
                System.out.printf("[app %5.1f s] %s%n", (now - start) / 1000.0, shown);
                screen = shown;
            }
            // getNextStartedActivity takes the intent off the queue, so each started activity is
            // printed once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.printf("[app %5.1f s] starts %s %s%n", (now - start) / 1000.0, started.getAction(), started.getDataString());
            }
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, and the decor view holds the overlays as
        // well as the WebView; NATIVE graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[app] screen drawn into target/screen.png");
    }

    /** Gives the device a network with internet, validated as the phone's system would, or not. */
    static void giveNetwork(boolean validated) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Capabilities are attached to the active network the shadow reports. Without VALIDATED
        // the device still has INTERNET, so the app gets a connected network that is not
        // validated.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** The engine's part: fetches the page's path from the server and tells the WebView's client. */
    private static void load(WebView webView, String url, String server) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The start is reported before the request, so the page looks in progress for as long as
        // the blocking fetch takes.
        client.onPageStarted(webView, url, null);
        try {
            // Only the path of the page URL is kept. For a page URL ending in "/", the request
            // goes to the server with the path "/".
            HttpURLConnection connection = (HttpURLConnection) new URL(server + Uri.parse(url).getPath()).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // getResponseCode sends the GET and waits for the status. The body is never read;
            // redirects are followed by HttpURLConnection's default.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only a status of 400 or more is reported, as a main-frame HTTP error with the reason
            // "HTTP 503" for status 503. A 2xx or 3xx counts as success.
            if (status >= 400) {
                client.onReceivedHttpError(webView, request(url, true),
                    new WebResourceResponse("text/html", "utf-8", status, "HTTP " + status, Collections.emptyMap(), null));
            }
        } catch (IOException e) {
            // Refused connections and timeouts are reported as a main-frame load error with no
            // error object.
            client.onReceivedError(webView, request(url, true), null);
        }
        // As a WebView does, a failed main-frame load finishes too.
        client.onPageFinished(webView, url);
    }

    /**
     * Builds a plain GET request with no headers, no redirect and no gesture. The URL is parsed
     * again on each getUrl() call.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String describe(MainActivity activity) {
        String shown = "page";
        // The order sets precedence: update screen, then fallback, then loading, then the bare
        // page.
        if (visible(activity, R.id.overlay_force_update)) {
            shown = "update screen: " + text(activity, R.id.force_update_title) + " / " + text(activity, R.id.force_update_message);
        } else if (visible(activity, R.id.overlay_fallback)) {
            shown = "fallback screen: " + text(activity, R.id.fallback_title) + " / " + text(activity, R.id.fallback_message);
        } else if (visible(activity, R.id.overlay_loading)) {
            // The label stays fixed even while the dots animate, so a dot change does not print a
            // new line.
            shown = "loading screen: Priprava";
        }
        // The chip is added to whichever screen is shown, for example "fallback screen: A / B;
        // status chip: C".
        if (visible(activity, R.id.overlay_status_chip)) {
            shown += "; status chip: " + text(activity, R.id.status_chip_text);
        }
        return shown;
    }

    private static boolean visible(MainActivity activity, int id) {
        // This checks only the view's own visibility flag, not whether its parents are shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
