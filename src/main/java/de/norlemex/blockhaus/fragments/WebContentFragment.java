/*
 * Shows one web page in a PrepWebView, with a title in the head fragment. Title and URL come from
 * pendingItems when it has entries and are kept in fields, so a later loadContent without new
 * items reloads the same page; refreshContent clears them. Back presses go through the view's
 * history before leaving the fragment.
 */
package de.norlemex.blockhaus.fragments;

import android.requisites.views.PrepWebView;
import android.widget.ProgressBar;

import app.fragment.BaseFragment;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;

public class WebContentFragment extends BaseFragment {

    private String pageTitle;
    private String pageUrl;

    public WebContentFragment() {
        super(MainActivity.getInstance().getNavigator().getNextFragmentId(), R.layout.fragment_webcontent);
    }

    @Override
    protected void refreshContent() {
        pageTitle = null;
        pageUrl = null;
    }

    @Override
    protected void loadContent() {
        // Expects the title at index 0 and the URL at index 1; toString is applied, so the stored
        // objects need not be strings.
        if (pendingItems.size() > 0) {
            pageTitle = pendingItems.get(0).toString();
            pageUrl = pendingItems.get(1).toString();
        }
        MainActivity.getInstance().getHeadFragment().setHeadline(pageTitle);
        setupWebView();
    }

    @Override
    protected boolean allowsBackNavigation() {
        PrepWebView webView = ((PrepWebView)getActivity().findViewById(R.id.fragment_webcontent_webview));
        // Returning false after going back one page consumes the back press; true lets the
        // fragment's normal back navigation proceed.
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }

    private void setupWebView() {
        PrepWebView webView = ((PrepWebView)getActivity().findViewById(R.id.fragment_webcontent_webview));
        // use the head loader progress bar as loading indicator
        webView.setLoader((ProgressBar)getActivity().findViewById(R.id.fragment_head_loader));
        webView.setVerticalScrollBarEnabled(false);
        webView.setOpenUrlsInView(true);
        webView.setSaveDownloadReferences(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(pageUrl);
    }
}
