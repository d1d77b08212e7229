// Stand-in for Capacitor's BridgeWebViewClient: a plain WebViewClient made for a bridge.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(Bridge bridge) {
    }
}
