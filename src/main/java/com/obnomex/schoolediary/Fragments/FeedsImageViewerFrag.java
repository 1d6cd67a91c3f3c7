/*
 * Shows a feed document's file in a WebView, taken from a FeedDocument passed in the arguments
 * under "model". The view and the page load happen only on the first onCreateView, so returning to
 * the fragment reuses the already loaded page.
 */
package com.obnomex.schoolediary.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.R;

public class FeedsImageViewerFrag extends Fragment {

    private static final String TAG = "FeedsImageViewerFrag";
    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null){
            v = inflater.inflate(R.layout.fragment_photo_view, container, false);

            // The argument must be a FeedDocument serialized under "model"; if it is missing,
            // reading its URL below fails.
            FeedsModel.FeedDocument model = (FeedsModel.FeedDocument)getArguments().getSerializable("model");

            WebView webView = v.findViewById(R.id.webView);
            final WebSettings webSettings = webView.getSettings();
            webSettings.setAppCacheEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setDisplayZoomControls(false);
            // Pinch zoom is on while the on-screen zoom buttons stay hidden.
            webSettings.setBuiltInZoomControls(true);

            // Wide viewport with overview mode makes the page first appear scaled to fit the
            // screen width.
            webSettings.setUseWideViewPort(true) ;
            webSettings.setLoadWithOverviewMode(true) ;


            webView.setWebChromeClient(new WebChromeClient());
            webView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.darkTextColor, null));

            // Only spaces are escaped, as %20; any other characters in the URL are loaded
            // unchanged.
            String url = model.getFile_url().replace(" ", "%20");
            webView.loadUrl(url);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
