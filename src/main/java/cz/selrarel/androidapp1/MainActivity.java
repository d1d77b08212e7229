/*
 * Hosts the remote web app in the bridge's WebView and adds native overlays on top of it: a
 * loading screen with a minimum display time, a fallback screen for a missing network or
 * unreachable server, a short-lived status chip, and a blocking screen for mandatory updates. A
 * single-thread executor runs the update check and the connectivity probes, and it posts every UI
 * change to the main-thread handler. A scheduled executor polls every five seconds while the
 * fallback is active and reloads the page once the server answers again. Three shared flags,
 * forceUpdateRequired, reconnectNeeded and startupLoadCompleted, decide what each WebView callback
 * and probe may do. Once a mandatory update is shown, page events, probes and fallbacks all return
 * early. onCreate must call initOverlays before wiring the buttons, setting up the WebView client
 * or showing the loading screen, because those steps read the overlay fields.
 */
package cz.selrarel.androidapp1;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * The base address comes from a JVM system property and falls back to the built-in default.
     * Every other endpoint below is built from it, so changing the property moves the app page,
     * the update manifest and the package download together.
     */
    private static final String SERVER_URL = System.getProperty("selrarel.server", "https://chat-service.example");
    private static final String APP_URL = SERVER_URL + "/";
    private static final String UPDATE_INFO_URL = SERVER_URL + "/downloads/android-update.json";
    private static final String DEFAULT_APK_URL = SERVER_URL + "/downloads/SelraRel-Android.apk";
    /**
     * Used as both the connect and the read timeout. A single probe or update check can therefore
     * block the network thread for up to about 7 seconds, and later queued tasks wait behind it.
     */
    private static final int NETWORK_TIMEOUT_MS = 3500;
    private static final long STANDARD_LOADING_MIN_MS = 1200L;
    /**
     * The startup minimum and maximum bound the random loading duration picked in onCreate. The
     * duration applies only until the first normal hide of the loading overlay.
     */
    private static final long STARTUP_LOADING_MIN_MS = 10_000L;
    private static final long STARTUP_LOADING_MAX_MS = 50_000L;
    /**
     * The dot animation cycles through four steps, so one full cycle takes 4 × 450 = 1800 ms.
     */
    private static final long LOADING_DOT_INTERVAL_MS = 450L;
    /**
     * Used as both the initial delay and the fixed delay between the end of one poll and the start
     * of the next.
     */
    private static final int RECONNECT_INTERVAL_SEC = 5;
    private static final long STATUS_CHIP_VISIBLE_MS = 2400L;
    /**
     * 2 minutes, which is 120000 ms. Update checks that are not forced are skipped inside this
     * window.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(2L);

    private View overlayLoading;
    private View overlayFallback;
    private View overlayStatusChip;
    private View overlayForceUpdate;

    private ImageView loadingLogo;
    private ImageView loadingRing;
    private TextView loadingStatus;
    private TextView statusChipText;

    private TextView fallbackTitle;
    private TextView fallbackMessage;
    private Button retryButton;
    private TextView forceUpdateTitle;
    private TextView forceUpdateMessage;
    private Button forceUpdateButton;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the startup update check, the startup probe and later fallback probes
     * run one at a time in submission order.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate from networkExecutor, so the periodic reconnect poll never waits behind queued
     * probes.
     */
    private final ScheduledExecutorService reconnectScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * elapsedRealtime at the moment the loading overlay last went from hidden to visible.
     * hideLoading measures the minimum display time from it.
     */
    private long loadingShownAt = 0L;
    /**
     * Minimum display time of the current loading episode, never below STANDARD_LOADING_MIN_MS.
     */
    private long activeLoadingMinMs = STANDARD_LOADING_MIN_MS;
    private long startupLoadingTargetMs = STARTUP_LOADING_MIN_MS;
    private long lastUpdateCheckAt = 0L;
    /**
     * Set only by a non-immediate hide. After that, page loads use the standard minimum instead of
     * the random startup target.
     */
    private boolean startupLoadCompleted = false;
    /**
     * True while the fallback is supposed to show. The reconnect monitor acts only then, and
     * hideFallback clears it.
     */
    private boolean reconnectNeeded = false;
    /**
     * Nothing in this class resets this flag, so once a mandatory update is shown it stays in
     * force for the activity's lifetime.
     */
    private boolean forceUpdateRequired = false;
    /**
     * configureWebView runs on every page start, and this flag limits cache and storage clearing
     * to the first call per activity instance.
     */
    private boolean webCacheCleared = false;
    private String forceUpdateUrl = DEFAULT_APK_URL;
    private Runnable hideStatusChipRunnable;
    private Runnable loadingDotsRunnable;
    private Runnable delayedHideLoadingRunnable;
    /**
     * Counts dot animation ticks. It is reset to 0 only when the loading overlay becomes visible
     * again.
     */
    private int loadingDotStep = 0;
    /**
     * uptimeMillis of the last single-finger ACTION_DOWN, used to detect double taps.
     */
    private long lastTapTimestamp = 0L;
    /**
     * Built once and reused, so re-applying settings on each page start does not allocate a new
     * listener.
     */
    private View.OnTouchListener zoomBlockerTouchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Math.random() is in [0, 1), so multiplying by 40001 and truncating gives 0..40000. The
        // target is therefore 10000..50000 ms inclusive. For example, 0.5 gives 20000, so the
        // target is 30000 ms.
        startupLoadingTargetMs = STARTUP_LOADING_MIN_MS + (long) (Math.random() * (STARTUP_LOADING_MAX_MS - STARTUP_LOADING_MIN_MS + 1));

        // Any exception during setup is swallowed. The catch only re-attaches the WebView client,
        // so the page can still load even if overlays or probes failed to start.
        try {
            initOverlays();

            if (retryButton != null) {
                retryButton.setOnClickListener(view -> retryNow());
            }
            if (forceUpdateButton != null) {
                forceUpdateButton.setOnClickListener(view -> openUpdatePackage());
            }

            setupWebViewClient();

            // showLoading posts to the main thread, so the overlay changes on the next loop turn.
            // Passing true below bypasses the two-minute throttle for the first update check.
            showLoading(startupLoadingTargetMs);
            checkForMandatoryUpdate(true);
            // Queued on the same single thread, so this probe starts only after the update fetch
            // above has returned.
            checkStartupState();
            startReconnectMonitor();
        } catch (Exception ignored) {
            if (bridge != null && bridge.getWebView() != null) {
                setupWebViewClient();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Throttled: the forced check in onCreate sets lastUpdateCheckAt, so the onResume that
        // immediately follows launch skips the fetch.
        checkForMandatoryUpdate(false);
        // Every resume, including the first one after onCreate, schedules a reload after 180 ms
        // unless a mandatory update is already known. The delayed task re-checks the activity and
        // bridge because they may be gone by then.
        if (!forceUpdateRequired && bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().postDelayed(() -> {
                if (!isFinishing() && bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().reload();
                }
            }, 180L);
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running probe and drops queued ones.
        // removeCallbacksAndMessages(null) below then clears every pending main-thread task, so
        // the earlier removal mainly nulls the chip runnable field.
        networkExecutor.shutdownNow();
        reconnectScheduler.shutdownNow();
        stopLoadingEffects();
        if (hideStatusChipRunnable != null) {
            mainHandler.removeCallbacks(hideStatusChipRunnable);
            hideStatusChipRunnable = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Uses overlays already present in the layout and inflates any that are missing into the
     * activity's content frame. Each one is appended, so it sits above the WebView. Inflating with
     * attach set to false and then calling addView keeps layout parameters derived from the root.
     * The fallback, force-update and chip overlays start hidden. The loading overlay keeps its
     * inflated visibility until showLoading or hideLoading changes it.
     */
    private void initOverlays() {
        overlayLoading = findViewById(R.id.overlay_loading);
        overlayFallback = findViewById(R.id.overlay_fallback);
        overlayStatusChip = findViewById(R.id.overlay_status_chip);
        overlayForceUpdate = findViewById(R.id.overlay_force_update);

        // If the content frame is null, missing overlays stay null. Every later use checks for
        // null, so the app then runs without those screens.
        if (overlayLoading == null
                || overlayFallback == null
                || overlayStatusChip == null
                || overlayForceUpdate == null) {
            ViewGroup root = findViewById(android.R.id.content);
            if (root != null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                if (overlayLoading == null) {
                    overlayLoading = inflater.inflate(R.layout.overlay_loading, root, false);
                    root.addView(overlayLoading);
                }
                if (overlayFallback == null) {
                    overlayFallback = inflater.inflate(R.layout.overlay_fallback, root, false);
                    root.addView(overlayFallback);
                }
                if (overlayStatusChip == null) {
                    overlayStatusChip = inflater.inflate(R.layout.overlay_status_chip, root, false);
                    root.addView(overlayStatusChip);
                }
                if (overlayForceUpdate == null) {
                    overlayForceUpdate = inflater.inflate(R.layout.overlay_force_update, root, false);
                    root.addView(overlayForceUpdate);
                }
            }
        }

        if (overlayLoading != null) {
            loadingLogo = overlayLoading.findViewById(R.id.loading_logo);
            loadingRing = overlayLoading.findViewById(R.id.loading_ring);
            loadingStatus = overlayLoading.findViewById(R.id.loading_status);
        }

        if (overlayFallback != null) {
            fallbackTitle = overlayFallback.findViewById(R.id.fallback_title);
            fallbackMessage = overlayFallback.findViewById(R.id.fallback_message);
            retryButton = overlayFallback.findViewById(R.id.retry_button);
            overlayFallback.setVisibility(View.GONE);
        }

        if (overlayForceUpdate != null) {
            forceUpdateTitle = overlayForceUpdate.findViewById(R.id.force_update_title);
            forceUpdateMessage = overlayForceUpdate.findViewById(R.id.force_update_message);
            forceUpdateButton = overlayForceUpdate.findViewById(R.id.force_update_button);
            overlayForceUpdate.setVisibility(View.GONE);
        }

        if (overlayStatusChip != null) {
            statusChipText = overlayStatusChip.findViewById(R.id.status_chip_text);
            overlayStatusChip.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the bridge's client with a subclass of BridgeWebViewClient. Each override calls
     * super where the bridge's own handling should still run. Does nothing until the bridge has
     * created its WebView.
     */
    private void setupWebViewClient() {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        WebView webView = bridge.getWebView();
        configureWebView(webView);
        webView.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Settings and the touch listener are re-applied on every navigation. The cache
                // clear inside still runs only once.
                configureWebView(view);
                if (!forceUpdateRequired) {
                    // During startup this passes the random 10 to 50 second target, and afterwards
                    // the 1200 ms standard minimum.
                    showLoading(getExpectedLoadingDurationMs());
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (forceUpdateRequired) {
                    return;
                }
                applyChatViewportFix(view);
                hideLoading(false);
                // While reconnectNeeded is true, a page that still renders, such as an error page,
                // leaves the offline screen in place. Only a successful probe clears it.
                if (!reconnectNeeded) {
                    hideFallback();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (forceUpdateRequired) {
                    return;
                }
                applyChatViewportFix(view);
                hideLoading(false);
                if (!reconnectNeeded) {
                    hideFallback();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (forceUpdateRequired) {
                    return;
                }
                if (request.isForMainFrame()) {
                    // Passing true means a reachable server triggers a reload, so a transient
                    // main-frame failure retries on its own.
                    resolveFallbackFromNetworkState(true);
                    return;
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (forceUpdateRequired) {
                    return;
                }
                if (request.isForMainFrame()) {
                    // A missing response maps to -1. Status 5xx shows the server-offline screen
                    // directly, while 4xx and -1 re-probe the network to pick the screen. If the
                    // server is reachable, the page's own answer stays: a reload would get it again.
                    int statusCode = errorResponse != null ? errorResponse.getStatusCode() : -1;
                    if (statusCode >= 500) {
                        showFallback(FallbackMode.SERVER_OFFLINE);
                    } else {
                        resolveFallbackFromNetworkState(false);
                    }
                    return;
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
    }

    /**
     * LOAD_NO_CACHE makes every load go to the network, so the page reflects the server's current
     * state. A RuntimeException from the settings calls is swallowed, which can leave settings
     * only partly applied.
     */
    private void configureWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(false);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            if (!webCacheCleared) {
                webCacheCleared = true;
                clearWebViewCache(webView);
            }

            if (zoomBlockerTouchListener == null) {
                // Blocks pinch and double-tap gestures so the page cannot be zoomed
                zoomBlockerTouchListener = (v, event) -> {
                    if (event == null) {
                        return false;
                    }

                    int action = event.getActionMasked();
                    // Any second finger, or a pointer-down event, is consumed so the WebView never
                    // sees a pinch.
                    if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
                        return true;
                    }

                    // An ACTION_DOWN within 300 ms of the previous one is consumed. The timestamp
                    // updates even then, so taps at 1000, 1250 and 1500 ms consume both the second
                    // and the third.
                    if (action == MotionEvent.ACTION_DOWN) {
                        long now = SystemClock.uptimeMillis();
                        if (now - lastTapTimestamp < 300L) {
                            lastTapTimestamp = now;
                            return true;
                        }
                        lastTapTimestamp = now;
                    }
                    return false;
                };
            }
            webView.setOnTouchListener(zoomBlockerTouchListener);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Posts the script to the WebView's thread. On its first run in a page, the script installs a
     * window-level function and a flag. Later runs in the same page only call the function again.
     * A full reload creates a new window, so the script and its listeners are installed fresh per
     * document. Errors are swallowed, and pages without a chat board are left untouched.
     */
    private void applyChatViewportFix(WebView webView) {
        if (webView == null) {
            return;
        }

        try {
            webView.post(() -> {
                try {
                    // The installed function stores the board's original bottom padding in an
                    // attribute once. It then pads the board by the composer's height plus its
                    // margins plus 14 px, and sets the scroll padding 22 px higher. For example,
                    // base 16, height 56 and margins 8 and 0 give extra = ceil(56 + 8 + 0 + 14) =
                    // 78, so padding is 94px and scroll padding is 116px. If the view sits within
                    // 120 px of the bottom, it jumps to the end. The composer is looked up once,
                    // so the resize observer watches only the element found at install time.
                    webView.evaluateJavascript(
                        "(function(){"
                        + "if(window.__fscAppChatFixApplied===true){"
                        + "if(typeof window.__fscApplyChatFix==='function'){window.__fscApplyChatFix();}"
                        + "return;"
                        + "}"
                        + "window.__fscAppChatFixApplied=true;"
                        + "window.__fscApplyChatFix=function(){"
                        + "var board=document.querySelector('[data-chat-thread-board], [data-staff-chat-board]');"
                        + "if(!board){return;}"
                        + "var composer=document.querySelector('.chat-composer, form[data-staff-chat-form], .settings-form[data-staff-chat-form]');"
                        + "var baseAttr='data-app-base-padding-bottom';"
                        + "var base=parseFloat(board.getAttribute(baseAttr)||'');"
                        + "if(!Number.isFinite(base)){"
                        + "board.style.paddingBottom='';"
                        + "board.style.scrollPaddingBottom='';"
                        + "base=parseFloat(getComputedStyle(board).paddingBottom)||0;"
                        + "board.setAttribute(baseAttr,String(base));"
                        + "}"
                        + "var extra=0;"
                        + "if(composer&&composer.offsetParent!==null){"
                        + "var cs=getComputedStyle(composer);"
                        + "extra=Math.max(0,Math.ceil(composer.offsetHeight+(parseFloat(cs.marginTop)||0)+(parseFloat(cs.marginBottom)||0)+14));"
                        + "}"
                        + "var target=base+extra;"
                        + "board.style.paddingBottom=target+'px';"
                        + "board.style.scrollPaddingBottom=(target+22)+'px';"
                        + "if(board.scrollHeight-board.scrollTop-board.clientHeight<120){board.scrollTop=board.scrollHeight;}"
                        + "};"
                        + "window.__fscApplyChatFix();"
                        + "window.addEventListener('resize',window.__fscApplyChatFix,{passive:true});"
                        + "if(window.visualViewport){window.visualViewport.addEventListener('resize',window.__fscApplyChatFix,{passive:true});}"
                        + "if(window.ResizeObserver&&composer){var ro=new ResizeObserver(window.__fscApplyChatFix);ro.observe(composer);}"
                        + "})();",
                        null
                    );
                } catch (RuntimeException ignored) {
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * clearCache(true) also removes disk-cached files. deleteAllData wipes web storage for all
     * origins, so each new activity instance starts the page without the stored data earlier
     * instances left behind. Failures are ignored.
     */
    private void clearWebViewCache(WebView webView) {
        try {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
            WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * lastUpdateCheckAt is stamped before the fetch, so failed or non-mandatory checks also start
     * the two-minute throttle. Only a mandatory result reaches the UI. A null result from any
     * failure changes nothing.
     */
    private void checkForMandatoryUpdate(boolean force) {
        if (forceUpdateRequired) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastUpdateCheckAt < UPDATE_CHECK_INTERVAL_MS) {
            return;
        }
        lastUpdateCheckAt = now;

        networkExecutor.execute(() -> {
            UpdateCheckResult updateResult = fetchUpdateCheck();
            if (updateResult == null || !updateResult.mandatory) {
                return;
            }
            mainHandler.post(() -> showForceUpdate(updateResult));
        });
    }

    private UpdateCheckResult fetchUpdateCheck() {
        HttpURLConnection connection = null;
        try {
            // The timestamp query, together with the no-cache headers and setUseCaches(false),
            // makes each request fetch a fresh copy of the manifest.
            URL url = new URL(UPDATE_INFO_URL + "?t=" + System.currentTimeMillis());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", buildUserAgent());
            connection.setInstanceFollowRedirects(true);

            int status = connection.getResponseCode();
            // Any status outside 2xx, including a redirect that is not followed, is treated as
            // having no update information.
            if (status < 200 || status >= 300) {
                return null;
            }

            String payload = readBody(connection.getInputStream());
            if (payload.isEmpty()) {
                return null;
            }

            JSONObject json = new JSONObject(payload);
            // Camel-case keys win, with snake-case keys as the fallback, and the minimum defaults
            // to 1. For example, {"min_required_version_code": 42} with installed version 40 gives
            // 40 < 42, so the update is mandatory. The forceUpdate flag alone is also enough,
            // whatever the version.
            int minimumRequiredVersion = readInt(json, "minRequiredVersionCode", readInt(json, "min_required_version_code", 1));
            boolean forceUpdateEnabled = json.optBoolean("forceUpdate", json.optBoolean("force_update", false));
            String apkUrl = json.optString("apkUrl", json.optString("apk_url", DEFAULT_APK_URL));
            if (apkUrl == null || apkUrl.trim().isEmpty()) {
                apkUrl = DEFAULT_APK_URL;
            }

            int currentVersionCode = getCurrentVersionCode();
            // Because getCurrentVersionCode never returns below 1, a manifest without a minimum
            // (default 1) can become mandatory only through the forceUpdate flag.
            boolean mandatory = forceUpdateEnabled || currentVersionCode < minimumRequiredVersion;
            if (!mandatory) {
                return null;
            }

            String message = json.optString("message", "Je dostupna nova verze aplikace. Pro pokracovani nainstalujte aktualizaci.");
            if (message == null || message.trim().isEmpty()) {
                message = "Je dostupna nova verze aplikace. Pro pokracovani nainstalujte aktualizaci.";
            }

            return new UpdateCheckResult(true, message, apkUrl);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns fallbackValue when the key is missing. If getInt rejects the value, it is re-read as
     * trimmed text and parsed as a decimal integer. Blank or unparsable text also yields
     * fallbackValue, so a bad field never aborts the update check.
     */
    private int readInt(JSONObject json, String key, int fallbackValue) {
        if (json == null || !json.has(key)) {
            return fallbackValue;
        }
        try {
            return json.getInt(key);
        } catch (Exception ignored) {
            try {
                String textValue = json.optString(key, "");
                if (textValue == null || textValue.trim().isEmpty()) {
                    return fallbackValue;
                }
                return Integer.parseInt(textValue.trim());
            } catch (Exception inner) {
                return fallbackValue;
            }
        }
    }

    /**
     * Lines are joined without separators. That is fine for a JSON body, since JSON does not need
     * line breaks between tokens. A read failure returns an empty string, which fetchUpdateCheck
     * treats as no result. The reader, and with it the stream, is closed by try-with-resources.
     */
    private String readBody(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        } catch (Exception ignored) {
            return "";
        }
        return output.toString();
    }

    /**
     * The long version code is clamped to at least 1 before the cast to int. A failed lookup also
     * reports 1.
     */
    private int getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
            return (int) Math.max(1L, versionCode);
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Sent by both the update check and the reachability probe. It uses "unknown" when the version
     * name is blank or cannot be read.
     */
    private String buildUserAgent() {
        return "SelraRelAndroid/" + getCurrentVersionName();
    }

    private String getCurrentVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            if (versionName != null && !versionName.trim().isEmpty()) {
                return versionName.trim();
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    /**
     * Runs on the main thread. The sticky flag is set first, so callbacks and probes already
     * queued return early. Clearing reconnectNeeded stops the reconnect monitor. The immediate
     * hide does not mark startup as completed. If the overlay is missing, the flag still stays
     * set, which suppresses page events even though nothing is shown.
     */
    private void showForceUpdate(UpdateCheckResult updateResult) {
        forceUpdateRequired = true;
        reconnectNeeded = false;
        forceUpdateUrl = updateResult.apkUrl;

        hideLoading(true);
        hideFallback();

        if (overlayForceUpdate == null) {
            return;
        }

        if (forceUpdateTitle != null) {
            forceUpdateTitle.setText("Je nutna aktualizace aplikace");
        }
        if (forceUpdateMessage != null) {
            forceUpdateMessage.setText(updateResult.message);
        }

        overlayForceUpdate.bringToFront();
        overlayForceUpdate.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the package URL to whichever app handles ACTION_VIEW for it. NEW_TASK starts it
     * outside this activity's task. If no handler exists or the launch throws, a status chip
     * reports the failure instead.
     */
    private void openUpdatePackage() {
        String targetUrl = forceUpdateUrl;
        if (targetUrl == null || targetUrl.trim().isEmpty()) {
            targetUrl = DEFAULT_APK_URL;
        }

        try {
            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(updateIntent);
        } catch (Exception ignored) {
            showStatusChip("Nepodarilo se otevrit instalacni balicek");
        }
    }

    private long getExpectedLoadingDurationMs() {
        return startupLoadCompleted ? STANDARD_LOADING_MIN_MS : startupLoadingTargetMs;
    }

    private void startReconnectMonitor() {
        // The first poll runs after 5 seconds, then again 5 seconds after each poll ends. The
        // cheap connectivity check runs before the HTTP probe, so the server is contacted only on
        // a validated network. The catch matters because an exception escaping a
        // scheduleWithFixedDelay task cancels all later runs.
        reconnectScheduler.scheduleWithFixedDelay(() -> {
            try {
                if (forceUpdateRequired || !reconnectNeeded || !hasInternetConnection() || !isServerReachable()) {
                    return;
                }

                mainHandler.post(() -> {
                    if (isFinishing()) {
                        return;
                    }
                    hideFallback();
                    showStatusChip("Opet pripojeni k internetu");
                    showLoading(STANDARD_LOADING_MIN_MS);
                    if (bridge != null && bridge.getWebView() != null) {
                        bridge.getWebView().reload();
                    }
                });
            } catch (Exception ignored) {
            }
        }, RECONNECT_INTERVAL_SEC, RECONNECT_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    /**
     * Reports failures only: a missing network or an unreachable server shows the matching
     * fallback. On success it does nothing, and the page's own load events end the loading screen.
     * An unexpected exception is shown as the internet-offline screen.
     */
    private void checkStartupState() {
        networkExecutor.execute(() -> {
            try {
                if (forceUpdateRequired) {
                    return;
                }
                if (!hasInternetConnection()) {
                    mainHandler.post(() -> showFallback(FallbackMode.INTERNET_OFFLINE));
                    return;
                }
                if (!isServerReachable()) {
                    mainHandler.post(() -> showFallback(FallbackMode.SERVER_OFFLINE));
                }
            } catch (Exception ignored) {
                mainHandler.post(() -> showFallback(FallbackMode.INTERNET_OFFLINE));
            }
        });
    }

    /**
     * Click handler for the fallback's retry button. Shows loading first so the user gets feedback
     * while the probe runs on the network thread.
     */
    private void retryNow() {
        if (forceUpdateRequired) {
            openUpdatePackage();
            return;
        }
        showLoading(STANDARD_LOADING_MIN_MS);
        resolveFallbackFromNetworkState(true);
    }

    /**
     * Decision order: without a validated network the internet-offline screen shows. If the server
     * answers with a status below 500, the page reloads only when reloadWhenReachable is set, and
     * otherwise nothing changes. A 5xx, a timeout or an error shows the server-offline screen. For
     * example, a 404 with false leaves the current page as it is.
     */
    private void resolveFallbackFromNetworkState(boolean reloadWhenReachable) {
        networkExecutor.execute(() -> {
            try {
                if (forceUpdateRequired) {
                    return;
                }
                if (!hasInternetConnection()) {
                    mainHandler.post(() -> showFallback(FallbackMode.INTERNET_OFFLINE));
                    return;
                }

                if (isServerReachable()) {
                    if (!reloadWhenReachable) {
                        return;
                    }
                    mainHandler.post(() -> {
                        if (isFinishing()) {
                            return;
                        }
                        // Read before hideFallback, because hideFallback clears reconnectNeeded
                        // and the chip would then never show after a recovery.
                        boolean recovered = reconnectNeeded;
                        hideFallback();
                        if (recovered) {
                            showStatusChip("Opet pripojeni k internetu");
                        }
                        showLoading(STANDARD_LOADING_MIN_MS);
                        if (bridge != null && bridge.getWebView() != null) {
                            bridge.getWebView().reload();
                        }
                    });
                } else {
                    mainHandler.post(() -> showFallback(FallbackMode.SERVER_OFFLINE));
                }
            } catch (Exception ignored) {
                mainHandler.post(() -> showFallback(FallbackMode.INTERNET_OFFLINE));
            }
        });
    }

    /**
     * Requires both INTERNET and VALIDATED, so a network the system has not confirmed as reaching
     * the internet counts as offline. A missing manager, network or capabilities object, a missing
     * permission (SecurityException) or any runtime error yields false.
     */
    private boolean hasInternetConnection() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }

            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return false;
            }

            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (SecurityException ignored) {
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Any answer from 200 to 499 means the server is up, even an error page. Only 5xx, a 3xx that
     * is not followed, timeouts and exceptions count as unreachable. With redirects followed, the
     * status is that of the final target.
     */
    private boolean isServerReachable() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(APP_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", buildUserAgent());
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            return status >= 200 && status < 500;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posted, so callers on any thread are fine. A pending delayed hide is cancelled so an older
     * timer cannot hide a newer load. The start time resets only when the overlay was hidden. For
     * example, if shown at t=0 with a 30000 ms target and a page starts again at t=5000, the hide
     * is still due at t=30000.
     */
    private void showLoading(long minDurationMs) {
        mainHandler.post(() -> {
            if (isFinishing() || overlayLoading == null) {
                return;
            }

            if (delayedHideLoadingRunnable != null) {
                mainHandler.removeCallbacks(delayedHideLoadingRunnable);
                delayedHideLoadingRunnable = null;
            }
            activeLoadingMinMs = Math.max(minDurationMs, STANDARD_LOADING_MIN_MS);

            if (overlayLoading.getVisibility() != View.VISIBLE) {
                loadingShownAt = SystemClock.elapsedRealtime();
                loadingDotStep = 0;
            }
            overlayLoading.bringToFront();
            overlayLoading.setVisibility(View.VISIBLE);
            startLoadingEffects();
        });
    }

    /**
     * The remaining time is the active minimum minus the time elapsed since the overlay appeared.
     * For example, with a 1200 ms minimum, shown at 10000 and called at 10500, 700 ms remain, so
     * the overlay hides at 11200. Immediate hides skip the wait and do not mark startup as
     * completed. A startup interrupted by a fallback therefore keeps using the random target on
     * the next page start.
     */
    private void hideLoading(boolean immediate) {
        mainHandler.post(() -> {
            if (overlayLoading == null) {
                return;
            }

            long elapsed = SystemClock.elapsedRealtime() - loadingShownAt;
            long remaining = activeLoadingMinMs - elapsed;

            if (immediate || remaining <= 0L) {
                if (delayedHideLoadingRunnable != null) {
                    mainHandler.removeCallbacks(delayedHideLoadingRunnable);
                    delayedHideLoadingRunnable = null;
                }
                overlayLoading.setVisibility(View.GONE);
                if (!immediate) {
                    startupLoadCompleted = true;
                }
                stopLoadingEffects();
                return;
            }

            if (delayedHideLoadingRunnable != null) {
                mainHandler.removeCallbacks(delayedHideLoadingRunnable);
            }
            delayedHideLoadingRunnable = () -> {
                if (overlayLoading != null) {
                    overlayLoading.setVisibility(View.GONE);
                }
                startupLoadCompleted = true;
                stopLoadingEffects();
            };
            mainHandler.postDelayed(delayedHideLoadingRunnable, remaining);
        });
    }

    /**
     * Animations start only when none is attached, so repeated calls do not restart them. Any
     * earlier dots runnable is removed and replaced, so only one tick chain runs at a time.
     */
    private void startLoadingEffects() {
        if (loadingLogo != null && loadingLogo.getAnimation() == null) {
            try {
                loadingLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_pulse));
            } catch (RuntimeException ignored) {
            }
        }
        if (loadingRing != null && loadingRing.getAnimation() == null) {
            try {
                loadingRing.startAnimation(AnimationUtils.loadAnimation(this, R.anim.ring_rotate));
            } catch (RuntimeException ignored) {
            }
        }

        if (loadingStatus == null) {
            return;
        }

        if (loadingDotsRunnable != null) {
            mainHandler.removeCallbacks(loadingDotsRunnable);
        }

        loadingDotsRunnable = new Runnable() {
            @Override
            public void run() {
                // The chain stops rescheduling itself once the overlay is hidden or the activity
                // is finishing.
                if (isFinishing() || overlayLoading == null || overlayLoading.getVisibility() != View.VISIBLE || loadingStatus == null) {
                    return;
                }

                // Steps 0 to 3 show the label with zero to three trailing dots, one step every 450
                // ms.
                switch (loadingDotStep % 4) {
                    case 1:
                        loadingStatus.setText("Priprava.");
                        break;
                    case 2:
                        loadingStatus.setText("Priprava..");
                        break;
                    case 3:
                        loadingStatus.setText("Priprava...");
                        break;
                    default:
                        loadingStatus.setText("Priprava");
                        break;
                }
                loadingDotStep++;
                mainHandler.postDelayed(this, LOADING_DOT_INTERVAL_MS);
            }
        };
        mainHandler.post(loadingDotsRunnable);
    }

    /**
     * Nulling the runnable lets the next startLoadingEffects create a fresh tick chain.
     */
    private void stopLoadingEffects() {
        if (loadingLogo != null) {
            loadingLogo.clearAnimation();
        }
        if (loadingRing != null) {
            loadingRing.clearAnimation();
        }
        if (loadingDotsRunnable != null) {
            mainHandler.removeCallbacks(loadingDotsRunnable);
            loadingDotsRunnable = null;
        }
    }

    /**
     * Must run on the main thread, and every caller posts to it. reconnectNeeded is set before the
     * view checks, so the reconnect monitor keeps polling even when the fallback views are
     * missing.
     */
    private void showFallback(FallbackMode mode) {
        if (forceUpdateRequired) {
            return;
        }

        reconnectNeeded = true;
        if (isFinishing() || fallbackTitle == null || fallbackMessage == null || overlayFallback == null) {
            return;
        }

        if (mode == FallbackMode.SERVER_OFFLINE) {
            fallbackTitle.setText("SelraRel servery jsou offline");
            fallbackMessage.setText("Server je docasne nedostupny. Aplikace zkousi obnovit spojeni automaticky.");
        } else {
            fallbackTitle.setText("Nejste pripojeni k internetu");
            fallbackMessage.setText("Jakmile budete online, SelraRel se obnovi automaticky.");
        }

        overlayFallback.bringToFront();
        overlayFallback.setVisibility(View.VISIBLE);
        // The immediate hide stops the loading overlay and its effects so they do not run behind
        // the fallback.
        hideLoading(true);
    }

    /**
     * The flag is cleared at once on the calling thread, while the view change is posted to the
     * main thread.
     */
    private void hideFallback() {
        reconnectNeeded = false;
        mainHandler.post(() -> {
            if (overlayFallback != null) {
                overlayFallback.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on the main thread. The chip slides up 24 px while fading in over 220 ms. Any pending
     * hide is cancelled, so the chip stays for a full 2400 ms after the latest message, then fades
     * out and becomes GONE.
     */
    private void showStatusChip(String message) {
        if (overlayStatusChip == null || statusChipText == null) {
            return;
        }

        statusChipText.setText(message);
        overlayStatusChip.bringToFront();
        overlayStatusChip.setVisibility(View.VISIBLE);
        overlayStatusChip.setAlpha(0f);
        overlayStatusChip.setTranslationY(24f);
        overlayStatusChip.animate().alpha(1f).translationY(0f).setDuration(220L).start();

        if (hideStatusChipRunnable != null) {
            mainHandler.removeCallbacks(hideStatusChipRunnable);
        }
        hideStatusChipRunnable = () -> {
            if (overlayStatusChip == null) {
                return;
            }
            overlayStatusChip.animate().alpha(0f).translationY(24f).setDuration(220L).withEndAction(() -> {
                if (overlayStatusChip != null) {
                    overlayStatusChip.setVisibility(View.GONE);
                }
            }).start();
        };
        mainHandler.postDelayed(hideStatusChipRunnable, STATUS_CHIP_VISIBLE_MS);
    }

    /**
     * Selects which title and message pair showFallback writes onto the fallback screen.
     */
    private enum FallbackMode {
        INTERNET_OFFLINE,
        SERVER_OFFLINE
    }

    /**
     * Value passed from the network thread to the main thread. fetchUpdateCheck only builds it for
     * mandatory updates, so mandatory is always true where one is created.
     */
    private static final class UpdateCheckResult {
        private final boolean mandatory;
        private final String message;
        private final String apkUrl;

        private UpdateCheckResult(boolean mandatory, String message, String apkUrl) {
            this.mandatory = mandatory;
            this.message = message;
            this.apkUrl = apkUrl;
        }
    }
}
