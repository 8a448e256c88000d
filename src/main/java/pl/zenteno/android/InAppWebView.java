/*
 * Reads both extras in onCreate. A missing REDIRECT_URI leaves the address empty and loads no
 * page, and a missing inapp_like_browser_view counts as false.
 */
package pl.zenteno.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltevik.R;

/**
 * Shows a campaign's page (extra REDIRECT_URI) inside the app; with inapp_like_browser_view the
 * address is shown above it, as in a browser.
 */
public class InAppWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_webview);
        String url = getIntent().getStringExtra("REDIRECT_URI");
        TextView address = findViewById(R.id.inapp_address);
        address.setText(url);
        address.setVisibility(getIntent().getBooleanExtra("inapp_like_browser_view", false) ? View.VISIBLE : View.GONE);
        WebView web = findViewById(R.id.inapp_webview);
        // With a WebViewClient set, links tapped on the page open in this WebView rather than
        // being handed to another app.
        web.setWebViewClient(new WebViewClient());
        if (url != null) {
            web.loadUrl(url);
        }
    }
}
