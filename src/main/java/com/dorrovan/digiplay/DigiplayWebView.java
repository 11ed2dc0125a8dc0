package com.dorrovan.digiplay;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView over the game in GameActivity's rootContainer, made on first use. The game calls
 * these from its own thread; the view is only touched on the UI thread.
 */
public class DigiplayWebView {
    static WebView webView;

    public static void loadURL(final String url) {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run() {
                if (webView == null) {
                    webView = new WebView(GameActivity.I);
                    webView.setWebViewClient(new WebViewClient());
                    GameActivity.I.rootContainer.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                webView.loadUrl(url);
            }
        });
    }

    public static void loadLocal(String path) {
        loadURL("file:///android_asset/" + path);
    }

    public static void close() {
        GameActivity.I.runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }
}
