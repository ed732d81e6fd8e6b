/*
 * Shows an about screen whose two image buttons and linked text open pages in WebViewActivity,
 * passing a URL and a title as extras. onCreateView inflates the layout and initViews wires the
 * buttons, then replaces the text's link spans with DefensiveURLSpan so that each link click is
 * routed by this fragment. onResume reports a screen event through the application object.
 */
package my.ajax.com.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import my.ajax.com.R;
import my.ajax.com.activities.WebViewActivity;
import my.ajax.com.application.AjaxApplication;

public class AboutFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Filled by initViews during onCreateView, so it is null before the view exists.
     */
    private Holder mHolder;
    /**
     * First set from getUrls in initViews, then overwritten by fixTextView with the spans it
     * replaces.
     */
    private URLSpan[] mSpans;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_about, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AjaxApplication) getActivity().getApplication()).sendScreenEvent(getResources().getString(R.string.summary_fragment));
    }

    @Override
    public void onClick(View view) {
        String url = null;
        String name = null;
        Intent intent = null;

        // A view id matching neither case leaves intent null, so the check below starts nothing.
        switch (view.getId()) {

            case R.id.btn_site_ajax:
                url = getString(R.string.about_fragment_url_fanzone);
                name = getString(R.string.about_fragment_name_fanzone);
                intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                break;
            case R.id.btn_site_dtt:
                url = getString(R.string.about_fragment_url_dtt);
                name = getString(R.string.about_fragment_name_dtt);
                intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                break;
        }
        if(intent != null){
            intent.putExtra(WebViewActivity.WEB_URL, url);
            intent.putExtra(WebViewActivity.WEB_TITLE, name);
            startActivity(intent);
        }
    }

    /*
     * Replaces the text's URLSpans with DefensiveURLSpans, which open
     * e-mail addresses in a mail client instead of the WebView.
     */

    private void fixTextView(TextView tv) {
        // The cast only succeeds if the TextView stores its text as a SpannableString; otherwise a
        // ClassCastException is thrown.
        SpannableString current = (SpannableString) tv.getText();
        this.mSpans = current.getSpans(0, current.length(), URLSpan.class);
        for (URLSpan span : this.mSpans) {
            // The bounds are read before removeSpan, because a removed span no longer reports its
            // start and end positions.
            final int start = current.getSpanStart(span);
            final int end = current.getSpanEnd(span);
            current.removeSpan(span);
            // The new span covers the same characters with flags 0 and keeps the original URL.
            current.setSpan(new DefensiveURLSpan(span.getURL()), start, end, 0);
        }
    }

    private void initViews(View view) {
        mHolder = new Holder();
        mHolder.mBtnAjax = (ImageView) view.findViewById(R.id.btn_site_ajax);
        mHolder.mBtnDtt = (ImageView) view.findViewById(R.id.btn_site_dtt);
        mHolder.mBtnAjax.setOnClickListener(this);
        mHolder.mBtnDtt.setOnClickListener(this);

        mHolder.mAboutText = (TextView) view.findViewById(R.id.fragment_about_text);
        mSpans = mHolder.mAboutText.getUrls();
        fixTextView(mHolder.mAboutText);
    }

    private class DefensiveURLSpan extends URLSpan {

        public DefensiveURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = null;
            if (!getURL().contains("@")) {
                intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_URL, getURL());
                intent.putExtra(WebViewActivity.WEB_TITLE, getString(R.string.about_fragment_name_fanzone));
            }
            else {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getURL().replace("mailto:", ""), null));
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client"));
            }
            // Only the web branch sets intent; the email branch has already started its own
            // chooser.
            if(intent != null){
                startActivity(intent);
            }
        }
    }

    private class Holder {
        ImageView mBtnAjax;
        ImageView mBtnDtt;
        TextView mAboutText;
    }
}
