package com.prinetro.fire233.sdk.browser.base;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * What the game web view's client asks of the screen that owns the web view.
 */
public interface GameWebViewDelegate {
    Activity getActivity();

    boolean shouldOverrideUrlLoading(String url);

    void onPageStarted(String url, Bitmap favicon);
}
