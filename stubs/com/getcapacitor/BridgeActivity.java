// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library is not on Maven Central):
// it creates the bridge around a WebView, shows it and loads the server URL of the app's
// Capacitor config, and nothing more.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        bridge = new Bridge(webView);
        setContentView(webView);
        webView.loadUrl(readServerUrl());
    }

    private String readServerUrl() {
        try (InputStream config = getAssets().open("capacitor.config.json")) {
            String json = new String(config.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(json).getJSONObject("server").getString("url");
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }
}
