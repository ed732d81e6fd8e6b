/*
 * Displays the forum status page. onCreateView reuses the programme layout, shows its progress
 * image, adds a banner ad to the bottom container according to the isTablet resource, and loads
 * forum_state_url into the WebView. The WebViewClient hides the progress image once the page
 * finishes, and each onResume reports the screen through the application's sendScreenEvent.
 */
package my.ajax.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import my.ajax.com.R;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.banners.Banners;

/**
 * Shows the forum status page in a WebView, like ProgrammFragment shows the programme.
 */
public class ForumStateFragment extends BaseFragment {

    private View mProgressView;

    @Override
    public void onResume() {
        super.onResume();
        ((AjaxApplication) getActivity().getApplication()).sendScreenEvent(getResources().getString(R.string.forum_state_fragment));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // programm_fragment supplies the progress image, the unibetBottom banner container and
        // webview1 used below.
        View view = inflater.inflate(R.layout.programm_fragment, container, false);
        mProgressView = view.findViewById(R.id.image_progress);
        mProgressView.setVisibility(View.VISIBLE);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.unibetBottom);
        // Tablets and phones get different ad units.
        if (getResources().getBoolean(R.bool.isTablet))
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/FORUM_TABLET_UNIT"));
        else
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/FORUM_UNIT"));

        WebView webView = (WebView) view.findViewById(R.id.webview1);
        // The progress image stays visible until onPageFinished fires for the loaded page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressView.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getString(R.string.forum_state_url));
        return view;
    }
}
