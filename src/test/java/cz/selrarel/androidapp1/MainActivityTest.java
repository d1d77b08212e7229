/*
 * Tests MainActivity under Robolectric against a local HttpServer that serves both the page and
 * the update manifest. Each test sets the page status and manifest JSON through static volatile
 * fields, and the handler threads read them and count requests. start() gives the network, builds
 * the activity and runs one frame. After that, time moves only through advance(), which idles the
 * paused main looper in 16 ms frames, and await(), which also sleeps in real time so the app's
 * network threads and the server can respond. Tests call the WebView client's callbacks directly
 * to stand for page events. The network and request helpers come from AppLauncher.
 */
package cz.selrarel.androidapp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.BridgeWebViewClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The chat service's stand-in for these tests; MainActivity reads its address once, when it loads.
    private static final HttpServer SERVER;
    /**
     * The port is known only after binding, so the base URL is built in the static block.
     */
    private static final String SERVER_URL;
    /**
     * These fields are volatile because the server's handler threads read them while the test
     * thread changes them between starts.
     */
    private static volatile int pageStatus;
    private static volatile String updateJson;
    /**
     * The User-Agent and Cache-Control request headers are joined with one space; a missing header
     * shows as "null".
     */
    private static volatile String updateHeaders;
    /**
     * Request counters are atomic so handler threads can increment them while the test thread
     * polls.
     */
    private static final AtomicInteger updateRequests = new AtomicInteger();
    private static final AtomicInteger pageRequests = new AtomicInteger();

    static {
        try {
            // Port 0 lets the system pick a free port; backlog 0 uses the system default.
            SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // HttpServer sends a request to the context with the longest matching path prefix. So "/"
        // takes every path except the manifest, and every such request counts as a page request,
        // including the app's probes.
        SERVER.createContext("/", exchange -> {
            pageRequests.incrementAndGet();
            respond(exchange, pageStatus, "<html></html>");
        });
        SERVER.createContext("/downloads/android-update.json", exchange -> {
            updateHeaders = exchange.getRequestHeaders().getFirst("User-Agent")
                + " " + exchange.getRequestHeaders().getFirst("Cache-Control");
            updateRequests.incrementAndGet();
            respond(exchange, 200, updateJson);
        });
        SERVER.start();
        SERVER_URL = "http://127.0.0.1:" + SERVER.getAddress().getPort();
        // The address is published as a system property in class initialisation, so it is in place
        // before any test builds an activity.
        System.setProperty("selrarel.server", SERVER_URL);
    }

    private static final long FRAME_MS = 16L;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The Content-Length is the UTF-8 byte count, not the character count. Closing the body
        // stream then ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void serveChat() {
        // The defaults serve the page with 200 and a manifest whose minimum of 1 forces nothing.
        pageStatus = 200;
        updateJson = "{\"minRequiredVersionCode\": 1, \"forceUpdate\": false}";
        updateRequests.set(0);
        pageRequests.set(0);
        // Frames run only as the test moves the clock: the endless loading animations can't move it.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopActivity() {
        // The controller is null when a test has already destroyed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start(boolean validatedNetwork) {
        // The network must be set before the activity is built, because startup reads it.
        AppLauncher.giveNetwork(validatedNetwork);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // One frame runs what create and resume posted.
        advance(FRAME_MS);
    }

    /**
     * Runs the main looper, a frame at a time, until the app's own network threads have brought
     * about the condition, then one frame more for what that posted.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 12 s wall-clock deadline bounds the wait. Each 20 ms sleep gives real threads time
        // to work before the next frame, and the assertion fails the test if the condition is
        // still false.
        long deadline = System.currentTimeMillis() + 12_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
            advance(FRAME_MS);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
        advance(FRAME_MS);
    }

    /** Moves the clock a frame at a time, as a phone's display would. */
    private static void advance(long millis) {
        // The time is cut into frames with a shorter last one. For 180 ms that is eleven 16 ms
        // idles and one of 4 ms.
        for (long left = millis; left > 0; left -= FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, left)));
        }
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The URL is the server URL that startConfiguresTheBridgeWebViewAndShowsLoading checks the
        // WebView loads.
        return AppLauncher.request("https://chat-service.example/", mainFrame);
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status", Collections.emptyMap(), null);
    }

    private Intent clickForViewIntent(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // This returns null if the click started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // Start on the bridge, configure the WebView, show the loading overlay, reload on resume.
    @Test
    public void startConfiguresTheBridgeWebViewAndShowsLoading() {
        start(true);
        assertEquals("https://chat-service.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client() instanceof BridgeWebViewClient);
        // getEnclosingClass shows that the client is a class nested in MainActivity, not the
        // bridge's own client.
        assertEquals(MainActivity.class, client().getClass().getEnclosingClass());
        WebSettings settings = webView.getSettings();
        assertTrue(!settings.supportZoom() && settings.getUseWideViewPort() && settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(shadowOf(webView).wasClearCacheCalled() && shadowOf(webView).wasClearHistoryCalled()
            && shadowOf(webView).wasClearFormDataCalled());

        assertEquals(0, shadowOf(webView).getReloadInvocations());
        // No reload happens in start's first frame; one has happened by 196 ms.
        advance(180L);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        assertTrue(shown(R.id.overlay_loading));
        assertNotNull(activity.findViewById(R.id.loading_ring).getAnimation());
        assertEquals("Priprava", text(R.id.loading_status));
        advance(450L);
        assertEquals("Priprava.", text(R.id.loading_status));
        advance(900L);
        assertEquals("Priprava...", text(R.id.loading_status));

        // On destroy the pending hide, due at the end of the startup minimum, is dropped.
        client().onPageFinished(webView, "https://chat-service.example/");
        advance(FRAME_MS);
        controller.pause().stop().destroy();
        controller = null;
        // A full minute passes after destroy, far past any startup minimum, and the overlay still
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60L));
        assertTrue(shown(R.id.overlay_loading));
    }

    // The startup minimum of 10 to 50 s, then 1200 ms for later page loads.
    @Test
    public void loadingOverlayFollowsThePageWithItsMinimum() {
        start(true);
        client().onPageFinished(webView, "https://chat-service.example/");
        // By now 9916 ms have passed in all, so the overlay is still up. After the next step the
        // total is 50116 ms, past the 50 s upper bound.
        advance(9_900L);
        assertTrue(shown(R.id.overlay_loading));
        advance(40_200L);
        assertFalse(shown(R.id.overlay_loading));

        client().onPageStarted(webView, "https://chat-service.example/", null);
        // A new page start brings the overlay back. Commit comes 400 ms in, so it is still shown
        // at 1100 ms and hidden at 1300 ms, which brackets 1200 ms.
        advance(400L);
        assertTrue(shown(R.id.overlay_loading));
        client().onPageCommitVisible(webView, "https://chat-service.example/");
        advance(700L);
        assertTrue(shown(R.id.overlay_loading));
        advance(200L);
        assertFalse(shown(R.id.overlay_loading));
    }

    // The startup probe tells a missing network from an unreachable server.
    @Test
    public void startupProbeShowsOfflineOrServerDown() throws Exception {
        // An unvalidated network makes the probe report "no internet". The second start, with a
        // validated network but a 503 page, gets the server-down title.
        start(false);
        await(() -> shown(R.id.overlay_fallback));
        assertEquals("Nejste pripojeni k internetu", text(R.id.fallback_title));
        assertFalse(shown(R.id.overlay_loading));
        stopActivity();

        pageStatus = 503;
        start(true);
        await(() -> shown(R.id.overlay_fallback));
        assertEquals("SelraRel servery jsou offline", text(R.id.fallback_title));
    }

    // A finished error page leaves the fallback up; a main-frame 5xx shows server-down at
    // once, while a 4xx or a load error probes.
    @Test
    public void mainFrameErrorsPickTheFallback() throws Exception {
        start(false);
        await(() -> shown(R.id.overlay_fallback));
        client().onPageFinished(webView, "https://chat-service.example/");
        advance(FRAME_MS);
        assertTrue(shown(R.id.overlay_fallback));

        // A 502 changes the title on the same call, with no await, because no probe is involved.
        client().onReceivedHttpError(webView, request(true), response(502));
        assertEquals("SelraRel servery jsou offline", text(R.id.fallback_title));

        // The network is still unvalidated, so the probe that the 404 starts lands on the "no
        // internet" title.
        client().onReceivedHttpError(webView, request(true), response(404));
        await(() -> text(R.id.fallback_title).equals("Nejste pripojeni k internetu"));

        client().onReceivedHttpError(webView, request(true), response(502));
        // The load error after the 502 starts a probe again, which moves the title back from
        // server down.
        client().onReceivedError(webView, request(true), null);
        await(() -> text(R.id.fallback_title).equals("Nejste pripojeni k internetu"));
    }

    // A subresource error, or a 404 page while the server is reachable, leaves the screen
    // alone, and the 404 is not reloaded over and over.
    @Test
    public void subresourceErrorsAndMissingPagesLeaveTheScreenAlone() throws Exception {
        start(true);
        // A subresource error is checked synchronously, and the fallback stays hidden.
        client().onReceivedHttpError(webView, request(false), response(500));
        assertFalse(shown(R.id.overlay_fallback));

        await(() -> pageRequests.get() >= 1); // the startup probe
        advance(200L); // the reload that the start's resume had asked for
        int reloads = shadowOf(webView).getReloadInvocations();
        client().onReceivedHttpError(webView, request(true), response(404));
        // The second page request is the probe that the 404 caused. The 300 ms sleep and one frame
        // give any reload it might post time to show.
        await(() -> pageRequests.get() >= 2);
        Thread.sleep(300L);
        advance(FRAME_MS);
        assertEquals(reloads, shadowOf(webView).getReloadInvocations());
        assertFalse(shown(R.id.overlay_fallback));
    }

    // Retry recovers from the fallback, with the status chip for 2.4 s.
    @Test
    public void retryReloadsAndShowsTheBackOnlineChip() throws Exception {
        // A 503 page makes the startup probe show the server-down fallback.
        pageStatus = 503;
        start(true);
        await(() -> shown(R.id.overlay_fallback));
        int reloads = shadowOf(webView).getReloadInvocations();

        pageStatus = 200;
        // The page is healthy again before the click, so the retry's probe succeeds.
        activity.findViewById(R.id.retry_button).performClick();
        await(() -> shown(R.id.overlay_status_chip));
        assertEquals("Opet pripojeni k internetu", text(R.id.status_chip_text));
        assertTrue(!shown(R.id.overlay_fallback) && shown(R.id.overlay_loading));
        assertTrue(shadowOf(webView).getReloadInvocations() > reloads);
        // 2700 ms is past the chip's 2.4 s lifetime.
        advance(2_700L);
        assertFalse(shown(R.id.overlay_status_chip));
    }

    // While a fallback shows, the monitor reconnects by itself within 5 s.
    @Test
    public void monitorReconnectsByItself() throws Exception {
        pageStatus = 503;
        start(true);
        await(() -> shown(R.id.overlay_fallback));
        pageStatus = 200;
        // No click or callback happens here, so only the app's own monitor can hide the fallback
        // within await's 12 s.
        await(() -> !shown(R.id.overlay_fallback));
        assertTrue(shown(R.id.overlay_status_chip));
        assertEquals("Opet pripojeni k internetu", text(R.id.status_chip_text));
    }

    // A minimum above the installed version forces the update; its button opens the APK.
    @Test
    public void mandatoryUpdateShowsAndOpensThePackage() throws Exception {
        // A minimum of 2 is above the installed version, which the @Before manifest's minimum of 1
        // does not exceed.
        updateJson = "{\"minRequiredVersionCode\": 2, \"message\": \"Nova verze\", \"apkUrl\": \"https://dl.example/a.apk\"}";
        start(true);
        await(() -> shown(R.id.overlay_force_update));
        assertEquals("Je nutna aktualizace aplikace", text(R.id.force_update_title));
        assertEquals("Nova verze", text(R.id.force_update_message));
        assertEquals("SelraRelAndroid/1.0 no-cache", updateHeaders);
        assertFalse(shown(R.id.overlay_loading));

        Intent view = clickForViewIntent(R.id.force_update_button);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dl.example/a.apk", view.getDataString());
    }

    @Test
    public void updateManifestTakesSnakeCaseTextNumbersAndDefaults() throws Exception {
        // The minimum is given in snake case as text with spaces. The blank message falls back to
        // the default text, and the missing APK URL falls back to the server's download path.
        updateJson = "{\"min_required_version_code\": \" 2 \", \"message\": \" \"}";
        start(true);
        await(() -> shown(R.id.overlay_force_update));
        assertEquals("Je dostupna nova verze aplikace. Pro pokracovani nainstalujte aktualizaci.",
            text(R.id.force_update_message));
        assertEquals(SERVER_URL + "/downloads/SelraRel-Android.apk", clickForViewIntent(R.id.force_update_button).getDataString());
        stopActivity();

        updateJson = "{\"force_update\": true, \"apk_url\": \"https://dl.example/b.apk\"}";
        start(true);
        await(() -> shown(R.id.overlay_force_update));
        // The retry button opens the manifest's package URL too.
        assertEquals("https://dl.example/b.apk", clickForViewIntent(R.id.retry_button).getDataString());
    }

    @Test
    public void failingToOpenThePackageShowsTheChip() throws Exception {
        updateJson = "{\"forceUpdate\": true}";
        start(true);
        await(() -> shown(R.id.overlay_force_update));
        // With activity checking on, startActivity throws when no activity handles the intent, and
        // that is the failure the chip reports.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.force_update_button).performClick();
        assertTrue(shown(R.id.overlay_status_chip));
        assertEquals("Nepodarilo se otevrit instalacni balicek", text(R.id.status_chip_text));
    }

    // A manifest that forces nothing shows nothing, and resume checks at most every 2 min.
    @Test
    public void resumeChecksAtMostEveryTwoMinutes() throws Exception {
        start(true);
        // The counting starts with the update request from start's resume. A resume right away and
        // one at about 119 s are inside two minutes and send nothing; the one at about 121 s sends
        // the second request, so exactly two arrive.
        controller.pause().resume();
        advance(119_000L);
        controller.pause().resume();
        advance(2_000L);
        controller.pause().resume();
        await(() -> updateRequests.get() >= 2);
        Thread.sleep(300L);
        advance(FRAME_MS);
        assertEquals(2, updateRequests.get());
        assertFalse(shown(R.id.overlay_force_update));
    }

    @Test
    public void forcedUpdateStaysAboveFallbackAndReload() throws Exception {
        updateJson = "{\"forceUpdate\": true}";
        start(true);
        await(() -> shown(R.id.overlay_force_update));
        advance(200L); // the reload that the start's resume had asked for
        int reloads = shadowOf(webView).getReloadInvocations();
        // The 503, the page start and the resume each give the update screen a chance to be
        // covered or a reload to happen.
        client().onReceivedHttpError(webView, request(true), response(503));
        client().onPageStarted(webView, "https://chat-service.example/", null);
        controller.pause().resume();
        advance(1_000L);
        assertTrue(shown(R.id.overlay_force_update));
        assertTrue(!shown(R.id.overlay_fallback) && !shown(R.id.overlay_loading));
        assertEquals(reloads, shadowOf(webView).getReloadInvocations());
    }

    // Two pointers, or a second down within 300 ms, never reach the WebView.
    @Test
    public void zoomGesturesAreSwallowed() {
        start(true);
        View.OnTouchListener blocker = shadowOf(webView).getOnTouchListener();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // This is a move event with two pointers, ids 0 and 1.
        MotionEvent pinch = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        MotionEvent down = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0);
        // The clock is moved 300 ms first, so the down that follows counts as a first tap.
        advance(300L);

        assertTrue(blocker.onTouch(webView, pinch));
        assertFalse(blocker.onTouch(webView, down));
        advance(200L);
        // This second down comes 200 ms after the first, inside 300 ms, so it is swallowed. 400 ms
        // later a down passes again.
        assertTrue(blocker.onTouch(webView, down));
        advance(400L);
        assertFalse(blocker.onTouch(webView, down));
    }

    // The chat viewport script runs after a page commit or finish.
    @Test
    public void chatViewportScriptRunsAfterThePageCommits() {
        start(true);
        // The commit callback posts the script, and one frame lets it run before the last
        // evaluated script is read.
        client().onPageCommitVisible(webView, "https://chat-service.example/");
        advance(FRAME_MS);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.__fscApplyChatFix=function()") && script.contains("data-chat-thread-board"));
    }
}
