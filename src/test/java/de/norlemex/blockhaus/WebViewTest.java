/*
 * Checks the prospect tab's web view and the clients the app sets on it, calling their callbacks
 * directly and reading the state of PrepWebView's shadow. prospect taps the tab and returns the
 * view. The tests then cover back navigation through the web history, how links are routed (kept
 * in the view, or sent to dialing, mail or the download manager), asset URLs, the head loader, the
 * geolocation and alert dialogs, and the history clearing after loadDataAndClearHistory.
 */
package de.norlemex.blockhaus;

import static de.norlemex.blockhaus.MainScreenTest.back;
import static de.norlemex.blockhaus.MainScreenTest.current;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.requisites.views.PrepWebView;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import de.norlemex.blockhaus.fragments.NewsFragment;
import de.norlemex.blockhaus.fragments.WebContentFragment;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebViewTest extends AppTest {

    private static PrepWebView prospect(MainActivity main) throws Exception {
        click(main, R.id.navigation_tab_prospect);
        // The view is looked up right after the click; the tests read everything else through its
        // shadow.
        return main.findViewById(R.id.fragment_webcontent_webview);
    }

    @Test
    public void prospectTabShowsThePageAndBackWalksTheWebHistoryFirst() throws Exception {
        MainActivity main = startMain();
        PrepWebView webView = prospect(main);
        assertEquals("Prospekt", main.getHeadFragment().getHeadline());
        // The first page loaded is the prospect_url string resource.
        assertEquals(main.getString(R.string.prospect_url), shadowOf(webView).getLastLoadedUrl());

        // While the view has history, back steps back once inside the view and the tab stays;
        // without history, back leaves the tab for the news screen.
        shadowOf(webView).setCanGoBack(true);
        back(main);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(current(main) instanceof WebContentFragment);
        shadowOf(webView).setCanGoBack(false);
        back(main);
        assertTrue(current(main) instanceof NewsFragment);
    }

    @Test
    public void linksStayInTheViewAndPhoneMailAndPdfLinksGoToTheirApps() throws Exception {
        MainActivity main = startMain();
        PrepWebView webView = prospect(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the client took the URL over and loaded it in the same view itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.logcabin-builder.example/prospekt-seite2.html"));
        assertEquals("https://www.logcabin-builder.example/prospekt-seite2.html", shadowOf(webView).getLastLoadedUrl());
        // With no history entries getPreviousUrl gives an empty string; with two entries it gives
        // the one before the last.
        assertEquals("", webView.getPreviousUrl());
        shadowOf(webView).pushEntryToHistory(main.getString(R.string.prospect_url));
        shadowOf(webView).pushEntryToHistory("https://www.logcabin-builder.example/prospekt-seite2.html");
        assertEquals(main.getString(R.string.prospect_url), webView.getPreviousUrl());

        // A tel: link becomes an ACTION_DIAL intent carrying the same URI.
        client.shouldOverrideUrlLoading(webView, "tel:01234567890");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01234567890", dial.getDataString());

        // A mailto: link is split: its address goes into EXTRA_EMAIL and its subject parameter
        // into EXTRA_SUBJECT of an ACTION_SEND intent.
        client.shouldOverrideUrlLoading(webView, "mailto:info@logcabin-builder.example?subject=Prospekt");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@logcabin-builder.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Prospekt", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A .pdf URL is queued with the download manager to a file of the same name, and the view
        // keeps one reference for that download.
        client.shouldOverrideUrlLoading(webView, "https://www.logcabin-builder.example/downloads/preise.pdf");
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("https://www.logcabin-builder.example/downloads/preise.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/preise.pdf"));
        assertEquals(1, PrepWebView.getDownloadReferences().size());
    }

    @Test
    public void servesAssetsAndShowsTheLoaderWhileAPageLoads() throws Exception {
        MainActivity main = startMain();
        PrepWebView webView = prospect(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A URL containing the androidassets marker is answered with the asset named after it,
        // here style.css.
        WebResourceResponse asset = client.shouldInterceptRequest(webView, "https://x.example/**androidassets**style.css");
        assertTrue(new String(asset.getData().readAllBytes(), StandardCharsets.UTF_8).startsWith("body {"));

        View loader = main.findViewById(R.id.fragment_head_loader);
        // The head loader is visible from page start to page finish, and then becomes INVISIBLE,
        // not GONE.
        client.onPageStarted(webView, "https://www.logcabin-builder.example/prospekt.html", null);
        assertEquals(View.VISIBLE, loader.getVisibility());
        client.onPageFinished(webView, "https://www.logcabin-builder.example/prospekt.html");
        assertEquals(View.INVISIBLE, loader.getVisibility());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] allowed = {false};
        // The callback records the allow flag; pressing the dialog's positive button must grant
        // it.
        chrome.onGeolocationPermissionsShowPrompt("https://www.logcabin-builder.example", (origin, allow, retain) -> allowed[0] = allow);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(allowed[0]);
        boolean[] confirmed = {false};
        // onJsAlert must handle the alert itself, show the message in a dialog and complete the
        // JsResult.
        assertTrue(chrome.onJsAlert(webView, "", "Danke!", new JsResult(result -> confirmed[0] = true)));
        assertEquals("Danke!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(confirmed[0]);

        // After loadDataAndClearHistory, the next finished page makes the view clear its history.
        webView.loadDataAndClearHistory(null, "<p>x</p>", "text/html", "UTF-8", null);
        client.onPageFinished(webView, "about:blank");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }
}
