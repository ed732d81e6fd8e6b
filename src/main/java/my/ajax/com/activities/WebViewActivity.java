/*
 * Shows one web page inside the app: onCreate sets up a toolbar whose navigation arrow acts as
 * Back, puts the WEB_TITLE extra into a separate title view, and loads the WEB_URL extra into a
 * WebView with JavaScript enabled.
 */
package my.ajax.com.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import my.ajax.com.R;

/**
 * Opens the page in the WEB_URL extra inside the app, with WEB_TITLE (when given) in the toolbar.
 * Links on the page stay in this WebView.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String WEB_URL = "WEB_URL";
    public static final String WEB_TITLE = "WEB_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar's own title is hidden because the title goes into the layout's
        // toolbar_title view below.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A missing extra gives an empty title rather than null text.
        String title = getIntent().getStringExtra(WEB_TITLE);
        ((TextView) findViewById(R.id.toolbar_title)).setText(title != null ? title : "");

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes the WebView load followed links itself instead of passing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(WEB_URL));
    }
}
