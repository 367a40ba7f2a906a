/*
 * Shows the privacy policy page in a WebView, with JavaScript enabled and PolicyWebViewClient set
 * so that followed links open in the same view.
 */
package com.dortadex.nsr.Activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortadex.nsr.R;

public class privacy_policy extends AppCompatActivity {

    @Override
    public final void onBackPressed() {
        super.onBackPressed();

       finish();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        final WebView webView=findViewById(R.id.webView);
        webView.setWebViewClient(new PolicyWebViewClient());
        // JavaScript is turned on before loadUrl, so the page's scripts run on the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://policy-site.example/privacy_policy.html");
    }
}
