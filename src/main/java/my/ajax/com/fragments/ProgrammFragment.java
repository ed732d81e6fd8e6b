/*
 * Shows a program page from a fixed URL in a WebView, with a banner ad beneath it. onCreateView
 * starts loading the page and installs a client that hides the progress view when loading
 * finishes. onViewCreated then finds that progress view, shows it and adds the tablet or phone
 * banner. The connectivity receiver is registered in onCreate.
 */
package my.ajax.com.fragments;

import android.content.IntentFilter;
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

public class ProgrammFragment extends BaseFragment {

    private static final String TAG = ProgrammFragment.class.getSimpleName();

    /**
     * Found and shown in initComponents, and hidden when the page finishes loading.
     */
    private View mProgressView;
    private boolean mIsTablet;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if(mProgressView!=null)
            mProgressView.setVisibility(View.VISIBLE);
        mIsTablet = getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AjaxApplication)getActivity().getApplication()).sendScreenEvent(getResources().getString(R.string.programm_fragment));
    }

    @SuppressWarnings("All")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onPageFinished uses mProgressView, which initComponents sets in onViewCreated after this
        // method returns.
        View view = inflater.inflate(R.layout.programm_fragment,null);
        WebView myWebView = (WebView) view.findViewById(R.id.webview1);
        myWebView.loadUrl("http://portal.example/appProgramma.php");
        myWebView.setVerticalScrollBarEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressView.setVisibility(View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initComponents(view);
        super.onViewCreated(view, savedInstanceState);
    }

    private void initComponents(View view) {

        mProgressView = view.findViewById(R.id.image_progress);

        if(mProgressView!=null)
            mProgressView.setVisibility(View.VISIBLE);

        LinearLayout layout;
        layout = (LinearLayout) view.findViewById(R.id.unibetBottom);
        // mIsTablet comes from onCreate, which runs before the view is built.
        if (mIsTablet)
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/PROGRAMM_TABLET_UNIT"));
        else
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/PROGRAMM_UNIT"));


    }
}
