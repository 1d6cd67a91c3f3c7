/*
 * Shows one homework attachment in a WebView with pinch zoom. On the first view creation it reads
 * a HomeWorkWithImageModel.Document from the "model" argument, sets the WebView to fit the content
 * to the screen width and to zoom without on-screen buttons, then loads the file URL; later calls
 * return the cached view.
 */
package com.obnomex.schoolediary.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeworkImageViewerFrag extends Fragment {

    private final static String TAG = "HomeworkImageViewerFrag";
    private View view;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_photo_view, container, false);

            // The fragment must be created with arguments holding a Document under "model"; with
            // no arguments this line throws NullPointerException.
            HomeWorkWithImageModel.Document document = (HomeWorkWithImageModel.Document) getArguments().getSerializable("model");

            WebView webView = view.findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setAppCacheEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            webSettings.setLoadsImagesAutomatically(true);
            // Pinch zoom stays enabled through the built-in controls while the on-screen zoom
            // buttons are hidden.
            webSettings.setDisplayZoomControls(false);
            webSettings.setBuiltInZoomControls(true);
            // Together these zoom the page out so content wider than the screen is fitted to its
            // width.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            webView.setWebChromeClient(new WebChromeClient());

            webView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.darkTextColor, null));

            // Only spaces are encoded, so "hw 1.jpg" becomes "hw%201.jpg" while other characters
            // pass through unchanged.
            String pdfUrl = "" + document.getFile_url().replace(" ", "%20");
            webView.loadUrl(pdfUrl);

        }

        return view;
    }

}
