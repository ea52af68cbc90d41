package com.lorsalor.ads;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow: keeps every URL loaded into a web view, javascript: calls included, and refuses a
 * load off the main thread as the platform's web view does.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> urls = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("web view called off the UI thread");
        urls.add(url);
        super.loadUrl(url);
    }

    /** The loaded URLs that contain part, oldest first. */
    static List<String> calls(LorsalorWebView webview, String part) {
        List<String> found = new ArrayList<String>();
        for (String url : ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(webview)).urls) {
            if (url.contains(part)) found.add(url);
        }
        return found;
    }
}
