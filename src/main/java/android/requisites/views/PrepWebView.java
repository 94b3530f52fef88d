/*
 * Extends WebView with built-in clients that route page events, resource requests and tapped links
 * through app-specific rules. The constructor installs WebViewClientImpl and ChromeClientImpl,
 * which read this instance's flags and listeners whenever a page starts or finishes, a resource is
 * requested or a link is followed. A tapped link goes first to the optional override handler, then
 * PDF links go to the system download manager, and tel:, http(s): and mailto: links go to the view
 * or to other apps. Queued downloads are recorded in one static list shared by every instance.
 */
package android.requisites.views;

import app.callback.Callback2;
import app.callback.Function2;
import app.core.AppUtils;
import app.core.DataLoader;
import app.core.Logger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrepWebView extends WebView {
    /**
     * logEnabled only gates the per-request log line; clearHistoryOnFinish is a one-shot flag used
     * by the next onPageFinished; openUrlsInView keeps http(s) links in this view instead of an
     * external app; saveDownloadReferences records queued PDF downloads.
     */
    private boolean logEnabled = true, clearHistoryOnFinish = false, openUrlsInView = true, saveDownloadReferences = false;
    private View loaderView = null;
    /**
     * Consulted first for every tapped URL; returning false stops all further handling of that
     * URL.
     */
    private Function2<Boolean, WebView, String> urlOverrideHandler;
    private Callback2<WebView, String> pageStartListener, pageFinishListener;
    /**
     * Static, so shared across every PrepWebView; it stays null until
     * setSaveDownloadReferences(true) creates it.
     */
    private static List<DownloadReference> downloadReferences;

    public class DownloadReference {
        public DownloadReference(Long id, Uri file) {
        }
    }

    public static List<DownloadReference> getDownloadReferences() {
        return downloadReferences;
    }

    public PrepWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSettings();
    }

    private final class ChromeClientImpl extends WebChromeClient {
        /**
         * Asks the user in a dialog whether the requesting origin may use location; the OK, Cancel
         * and cancel paths each answer the callback.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            AlertDialog.Builder prompt = new AlertDialog.Builder(getContext());
            prompt.setMessage("Allow " + origin + " to access your location?");
            prompt.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The last argument false means the grant is not retained, so the origin is
                    // asked again next time.
                    callback.invoke(origin, true, false);
                }
            });
            prompt.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            });
            // Cancelling the dialog counts as a refusal, so the page still gets an answer.
            prompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.invoke(origin, false, false);
                }
            });
            prompt.show();
        }

        /**
         * Shows the alert text in a native dialog and returns true so the WebView shows no default
         * alert of its own.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult jsResult) {
            Logger.verbose("PrepWebView", message + " - webview");

            // Create an AlertDialog builder
            AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());

            // Set the message of the dialog
            alert.setMessage(message);

            // Allow the dialog to be cancelled
            alert.setCancelable(true);

            alert.show();
            // Confirmed right after the dialog appears, so the script's alert() returns without
            // waiting for the user to dismiss it.
            jsResult.confirm();

            return true;
        }
    }

    private class WebViewClientImpl extends WebViewClient {
        /**
         * Runs the pending history clear first, then the finish listener, then hides the loader.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.info("PrepWebView", "onPageFinished: " + url);

            // Reset before clearing, so only the load started by loadDataAndClearHistory wipes
            // history and later pages keep theirs.
            if (clearHistoryOnFinish) {
                clearHistoryOnFinish = false;
                clearHistory();
            }

            if (pageFinishListener != null)
                pageFinishListener.invoke(view, url);

            if (loaderView != null)
                loaderView.setVisibility(INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.info("PrepWebView", "onPageStarted: " + url);

            if (pageStartListener != null)
                pageStartListener.invoke(view, url);

            if (loaderView != null)
                loaderView.setVisibility(VISIBLE);
        }

        /**
         * Serves URLs containing the asset marker from the app's assets; everything else, and any
         * asset that fails to open, falls back to default handling.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (logEnabled)
                Logger.info("PrepWebView", "shouldInterceptRequest: " + url);

            WebResourceResponse response = null;

            if (url != null && url.contains("**androidassets**")) {
                // 17 is the marker's length, so the asset path is everything after it: a URL
                // ending in **androidassets**js/app.js opens the asset js/app.js.
                String assetName = url.substring(url.indexOf("**androidassets**") + 17, url.length());
                try {
                    // Every matched asset is labelled application/javascript with UTF8 encoding,
                    // whatever its real type.
                    response = new WebResourceResponse("application/javascript", "UTF8", getContext().getAssets().open(assetName));
                } catch (IOException e) {
                    Logger.errorWithException("PrepWebView", "shouldInterceptRequest", e);
                }

            }

            return response != null ? response : super.shouldInterceptRequest(view, url);
        }

        /**
         * Always returns true, so the WebView never navigates on its own: a link is reloaded
         * through loadUrl, passed to another app, or dropped. Any exception is logged and the URL
         * is still consumed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Logger.info("PrepWebView", "shouldOverrideUrlLoading: " + url);

                if (urlOverrideHandler != null) {
                    // A handler returning true lets the URL continue to the PDF and scheme checks
                    // below.
                    boolean stop = !urlOverrideHandler.invoke(view, url);
                    if (stop)
                        return true;
                }

                // Check for PDF
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                if (extension != null) {
                    try {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        Logger.info(PrepWebView.this.getClass().getSimpleName(), "shouldOverrideUrlLoading - mimeType: " + mimeType);
                        // A URL whose extension maps to a MIME type containing pdf, such as .pdf
                        // to application/pdf, is queued with DownloadManager instead of being
                        // shown in the view.
                        if (mimeType != null && mimeType.toLowerCase().contains("pdf")) {
                            // The file name is the text after the last slash, so a URL ending
                            // /docs/a.pdf gives a.pdf.
                            String fileName = url.substring(url.lastIndexOf('/') + 1);
                            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setDescription(getContext().getPackageName());
                            // The completion notification setting is applied only from Honeycomb
                            // on.
                            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB))
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                            Uri file = Uri.fromFile(DataLoader.createFile(Environment.DIRECTORY_DOWNLOADS, fileName, false, false));
                            request.setDestinationUri(file);

                            Long id = dm.enqueue(request);
                            // The list already exists here, because the setter that enabled saving
                            // created it.
                            if (saveDownloadReferences)
                                downloadReferences.add(new DownloadReference(id, file));
                            return true;
                        }
                    } catch (Exception e) {
                        // A failure while queuing the download is logged and the URL falls through
                        // to the scheme checks.
                        Logger.errorWithException("PrepWebView", "Exception", e);
                    }
                }

                // tel: opens the dialer rather than placing a call; schemes other than tel,
                // http(s) and mailto are consumed with no action.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    view.getContext().startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (openUrlsInView) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    }
                } else if (url.startsWith("mailto:")) {
                    // The parsed address, subject, body and, only when present, CC are copied into
                    // a plain-text ACTION_SEND intent.
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    if (mailTo.getCc() != null) i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                    i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    view.getContext().startActivity(i);
                }
            } catch (Exception e) {
                Logger.errorWithException("PrepWebView", "webView.shouldOverrideUrlLoading", e);
            }

            return true;
        }
    }

    /**
     * Runs from the constructor, so JavaScript and the two clients that hold all the URL, asset
     * and event handling are active before any load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        // Fully transparent (alpha 0), so whatever lies behind the view shows until page content
        // paints.
        setBackgroundColor(0x00000000);
        WebSettings settings = getSettings();
        settings.setGeolocationEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);

        setWebViewClient(new WebViewClientImpl());
        setWebChromeClient(new ChromeClientImpl());
    }

    public void setEventOverrideUrl(Function2<Boolean, WebView, String> handler) {
        this.urlOverrideHandler = handler;
    }

    public void setEventPageFinish(Callback2<WebView, String> pageFinishListener) {
        this.pageFinishListener = pageFinishListener;
    }

    public void setEventPageStart(Callback2<WebView, String> pageStartListener) {
        this.pageStartListener = pageStartListener;
    }

    public void setLoader(View loaderView) {
        this.loaderView = loaderView;
    }

    public void setOpenUrlsInView(boolean openUrlsInView) {
        this.openUrlsInView = openUrlsInView;
    }

    /**
     * Enabling creates the shared list on first use; disabling stops new entries but keeps the
     * list and its contents.
     */
    public void setSaveDownloadReferences(boolean saveDownloadReferences) {
        this.saveDownloadReferences = saveDownloadReferences;

        if (saveDownloadReferences)
            if (downloadReferences == null)
                downloadReferences = new ArrayList<>();
    }

    /**
     * Returns the URL one step back, e.g. current index 2 gives entry 1's URL, or an empty string
     * at the first entry.
     */
    public String getPreviousUrl() {
        WebBackForwardList history = copyBackForwardList();
        if (history.getCurrentIndex() > 0)
            return history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
        return "";
    }

    /**
     * The flag is set before the load starts, so when this content finishes loading the earlier
     * history is cleared once.
     */
    public void loadDataAndClearHistory(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        clearHistoryOnFinish = true;
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
