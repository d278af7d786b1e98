/*
 * Connects JavaScript running in a WebView to the Activity that hosts it. Page scripts can step
 * back through the web history or close the activity, and the constructor only stores both
 * references for those calls.
 */
package com.zy.pay.thdsdk.pay.activity;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class AndroidJavaScript {
    WebView webview;
    Activity activity;

    public AndroidJavaScript(Activity mActivity, WebView mWebView) {
        this.webview = mWebView;
        this.activity = mActivity;
    }

    /**
     * Goes back in the web view, or closes the activity when there is no history.
     */
    @JavascriptInterface
    public void backKeydown() {
        // Methods marked with JavascriptInterface are called on a background thread, so the
        // WebView history calls are posted to the view's own thread.
        webview.post(new Runnable() {

            @Override
            public void run() {
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    activity.finish();
                }
            }
        });
    }

    @JavascriptInterface
    public void back_mtch() {
        activity.finish();
    }

    @JavascriptInterface
    public void gotoapp() {
        activity.finish();
    }

    public void queryorder() {
    }

}
