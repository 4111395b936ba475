/*
 * Shows a web item of the slideshow in a WebView with JavaScript and DOM storage enabled, loading
 * the item's URL on each updateItem and tying the WebView's pausing, JavaScript timers and
 * destruction to the fragment lifecycle.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.SequenceItem;

public class SlideshowWebFragment extends SlideshowAbstractFragment {

    //region Fields
    private WebView _webView;
    //endregion

    //region onCreate
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slideshow_web, container, false);
        _webView = (WebView) view.findViewById(R.id.web_view);
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // being handed to another app.
        _webView.setWebViewClient(new WebViewClient());
        _webView.setWebChromeClient(new WebChromeClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);

        return view;
    }
    //endregion

    //region updateItem
    @Override
    public void updateItem(SequenceItem info) {
        super.updateItem(info);

        if (!SequenceItem.TYPE_WEB.equals(info.type)) {
            throw new IllegalArgumentException("wrong item type, expected web");
        }

        // If updateItem arrives before onCreateView, the WebView does not exist yet and this
        // item's URL is not loaded here.
        if (_webView != null) {
            _webView.loadUrl(info.url);
        }
    }
    //endregion

    //region Pause/Resume
    @Override
    public void onPause() {
        super.onPause();


        _webView.onPause();
        // pauseTimers is process-wide: it pauses JavaScript timers in every WebView of the app,
        // not only this one, until resumeTimers in onResume.
        _webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();

        _webView.onResume();
        _webView.resumeTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destroy the WebView must not be used, so no other method may touch _webView once
        // this has run.
        _webView.destroy();
    }
    //endregion
}
