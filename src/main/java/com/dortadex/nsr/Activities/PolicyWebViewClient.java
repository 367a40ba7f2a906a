/*
 * Keeps followed links inside the WebView by loading each requested URL in that same view.
 */
package com.dortadex.nsr.Activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PolicyWebViewClient extends WebViewClient {




    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url){
        view.loadUrl(url);
        return false;
    }




}
