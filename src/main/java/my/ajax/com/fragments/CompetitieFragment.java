/*
 * Shows a web widget in a WebView sized to the screen, with a banner ad below it. The connectivity
 * receiver is registered in onCreate and unregistered in onDestroy, and a true network callback
 * reloads the page. onViewCreated runs initComponents, which builds the sized widget URL into
 * mUrl, loads it and installs a WebViewClient. That client reuses mUrl as the prefix for allowed
 * resources and for deciding when to hide the progress view, so mUrl is built before loadUrl is
 * called.
 */
package my.ajax.com.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import my.ajax.com.R;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.banners.Banners;

public class CompetitieFragment extends BaseFragment{


    private static final String WIDGET_URL = "http://portal.example/ajax1widget.php?";
    /**
     * Holds the bare base URL until initComponents adds the w and h parameters.
     */
    private String mUrl = WIDGET_URL;
    private WebView mContent;
    private View mProgressView;
    /**
     * Read in onCreate, before any view exists, so initComponents can pick the tablet or phone ad
     * unit.
     */
    private boolean mIsTablet;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with unregisterReceiver in onDestroy, so the receiver is live only between this
        // fragment's create and destroy.
        getActivity().registerReceiver(mConnReceiver,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        mIsTablet = getResources().getBoolean(R.bool.isTablet);
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("all")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.competitie_fragment_layout, null);
    }

    private void initComponents(View view) {
        LinearLayout layout;
        layout = (LinearLayout) view.findViewById(R.id.unibetBottom);

        if (mIsTablet)
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/COMPETITIE_TABLET_UNIT"));
        else
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/COMPETITIE_UNIT"));

        mContent = (WebView) view.findViewById(R.id.stand_content);
        mContent.clearHistory();
        mContent.getSettings().setJavaScriptEnabled(true);
        mProgressView = view.findViewById(R.id.image_progress);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Width is the display width in dp minus 10. Height is the display height in dp minus 175,
        // 100 or 75 when isTablet() returns 2, 1 or anything else. For example, a 360 by 640 dp
        // display with isTablet() returning 0 gives w=350&h=565.
        mUrl = WIDGET_URL + "w=" + (pxToDp(display.getWidth())-10) + "&h=" + (pxToDp(display.getHeight()) - (isTablet() == 2? 175 : isTablet() == 1? 100:75) );
        if(mProgressView!=null)
            mProgressView.setVisibility(View.VISIBLE);
        mContent.loadUrl(mUrl);
        mContent.setWebViewClient(new WebViewClient() {

            // Returning true keeps the WebView from following any link, so the widget page stays
            // in place.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
            public void onLoadResource(WebView view, String url) {
                Log.d("SummaryFragment", "onLoadResource: " + url);
                // Only resources needed by the widget may load; anything else stops the page
                if (!url.startsWith("http://portal.example/favicon.ico") && !url.startsWith(mUrl) && !url.startsWith("http://widgets.soccerway.com/") && !url.startsWith("http://www.google-analytics.com/") && !url.startsWith("http://yui.yahooapis.com/") && !url.startsWith("http://code.jquery.com")) {
                    mContent.stopLoading();
                    Log.d("SummaryFragment", "stopped: " + url);
                }
            }
            public void onPageFinished(WebView view, String url) {
                // Only the widget page's own finish counts here. The spinner is hidden 3 seconds
                // later through a Handler on the thread that runs this callback.
                if(url.startsWith(mUrl)) new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mProgressView!=null)
                            mProgressView.setVisibility(View.GONE);
                    }
                }, 3000);
                super.onPageFinished(view, url);
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        ((AjaxApplication)getActivity().getApplication()).sendScreenEvent(getResources().getString(R.string.competitie_fragment));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initComponents(view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onReceiverFromNetwork(boolean state) {
        // A true state reloads the widget page; a false one leaves it as it is.
        if(state) mContent.reload();
        super.onReceiverFromNetwork(state);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mConnReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getResources().getBoolean(R.bool.isTablet));
    }

}
