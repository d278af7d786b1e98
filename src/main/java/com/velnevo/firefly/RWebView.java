/*
 * A WebView subclass whose two-argument constructor lets it be inflated from XML layouts.
 */
package com.velnevo.firefly;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RWebView extends WebView {

    public RWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
