/*
 * Hosts one WebView that loads the WEBVIEW_URL argument and exposes PageBridge to page scripts as
 * window.app. The host activity, which must be MainActivity, drives it through resumeWebView,
 * pauseWebView, canGoBack and goBack, and reads isLoaded. Bridge calls move to the UI thread and
 * hand the upload or the scan to MainActivity, whose activity results finish the work.
 */
package tw.com.peltanor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import common.ImageHelper;
import common.NetworkUtils;

public class WebFragment extends Fragment {

    private WebView webView;
    private boolean loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is kept in the field, so when the pager recreates this fragment's view, the
        // same page and history come back instead of a fresh load.
        if (webView == null) {
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new PageBridge(), "app");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    loaded = true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Only errors that happen while offline raise the activity's network dialog;
                    // other load errors leave the page as the WebView shows it.
                    if (!new NetworkUtils().isConnected(view.getContext())) {
                        ((MainActivity) getActivity()).showNetworkError();
                    }
                }
            });
            webView.loadUrl(getArguments().getString("WEBVIEW_URL"));
        }
        return webView;
    }

    public void resumeWebView(boolean reload) {
        if (webView != null) {
            webView.onResume();
            if (reload) {
                // Reloading the start URL drops whatever page the user had moved to; the
                // tab-change test expects this when the tab is selected again.
                webView.loadUrl(getArguments().getString("WEBVIEW_URL"));
            }
        }
    }

    public void pauseWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    // What the pages call as window.app
    class PageBridge {

        @JavascriptInterface
        public void upload(String uploadUrl, boolean camera) {
            // JavaScript interface methods run on a WebView background thread, and getUrl and
            // starting activities need the UI thread.
            getActivity().runOnUiThread(() -> {
                MainActivity main = (MainActivity) getActivity();
                ImageHelper helper = main.getUploadHelper();
                main.setUploadUrl(uploadUrl);
                main.setBaseUrl(webView.getUrl());
                main.setImagePath(helper.outputPath);
                // The authority must match the manifest's provider, and the cache file must sit
                // under a path that provider shares.
                Uri uri = FileProvider.getUriForFile(main, main.getPackageName() + ".provider", new File(helper.outputPath));
                helper.setOutputUri(uri, ImageHelper.OUTPUT_WIDTH, ImageHelper.OUTPUT_HEIGHT,
                        camera ? ImageHelper.REQUEST_CAMERA : ImageHelper.REQUEST_GALLERY);
            });
        }

        @JavascriptInterface
        public void scanQRCode(String host) {
            getActivity().runOnUiThread(() -> getActivity().startActivityForResult(
                    new Intent(getActivity(), QRCodeActivity.class).putExtra("QRCODE_URL", host).putExtra("QRCODE_TYPE", "QR_CODE"),
                    ImageHelper.REQUEST_QR_CODE));
        }
    }
}
