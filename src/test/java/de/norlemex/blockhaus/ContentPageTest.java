/*
 * Tests the content page reached by opening the first house. It checks the text with its extra
 * fields, an inline image scaled to the screen width, and an iframe moved into a web view. It also
 * checks that links open a PDF viewer or the in-app web page, and that the gallery pager sizes
 * itself to the shown image and advances on its own.
 */
package de.norlemex.blockhaus;

import static de.norlemex.blockhaus.MainScreenTest.current;
import static de.norlemex.blockhaus.MainScreenTest.openFirstRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.requisites.views.PrepWebView;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.norlemex.blockhaus.fragments.WebContentFragment;

import org.junit.Test;

public class ContentPageTest extends AppTest {

    private static MainActivity openHouse() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.navigation_tab_houses);
        openFirstRow(main);
        return main;
    }

    /**
     * Finds the label in the text and clicks the first ClickableSpan covering it, as a tap would,
     * then waits for navigation to end.
     */
    private static void tapLink(MainActivity main, String label) throws Exception {
        TextView text = main.findViewById(R.id.fragment_content_layout_text);
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf(label);
        spanned.getSpans(at, at + label.length(), ClickableSpan.class)[0].onClick(text);
        settle(() -> main.getNavigator().isReady());
    }

    @Test
    public void showsTextWithExtraFieldsAndMovesTheIframeToTheWebView() throws Exception {
        MainActivity main = openHouse();
        String text = ((TextView) main.findViewById(R.id.fragment_content_layout_text)).getText().toString();
        assertTrue(text.startsWith("Ein Blockhaus aus massiver Polarkiefer"));
        assertTrue(text.contains("Wohnfläche: 142 m²\nWandstärke: 204 mm"));
        Spanned spanned = (Spanned) ((TextView) main.findViewById(R.id.fragment_content_layout_text)).getText();
        // the inline image, 160 x 100, spans the screen's width of 320
        Rect bounds = spanned.getSpans(0, spanned.length(), ImageSpan.class)[0].getDrawable().getBounds();
        // Scaled by 2: 160 x 100 becomes 320 x 200.
        assertEquals(new Rect(0, 0, 320, 200), bounds);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_content_layoutwebview).getVisibility());
        PrepWebView webView = main.findViewById(R.id.fragment_content_layoutwebview_webview);
        assertTrue(shadowOf(webView).getLastLoadData().data.startsWith("<iframe src=\"https://www.logcabin-builder.example/video/fjord.html\""));
    }

    @Test
    public void linkOpensTheInAppWebPageAndAPdfLinkAViewer() throws Exception {
        MainActivity main = openHouse();
        // the PDF link is relative to the site
        tapLink(main, "Grundriss als PDF");
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The relative link has been resolved against the site's address.
        assertEquals("https://www.logcabin-builder.example/downloads/grundriss-fjord.pdf", viewer.getDataString());

        tapLink(main, "Zum Prospekt");
        assertTrue(current(main) instanceof WebContentFragment);
        // The headline stays that of the Houses tab while the web page is shown.
        assertEquals("Häuser", main.getHeadFragment().getHeadline());
        PrepWebView webView = main.findViewById(R.id.fragment_webcontent_webview);
        assertEquals("https://www.logcabin-builder.example/prospekt.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void galleryShowsItsImagesAndSlidesOnByItself() throws Exception {
        MainActivity main = openHouse();
        ViewGroup holder = main.findViewById(R.id.fragment_content_layout_viewpagerholder);
        ViewPager pager = (ViewPager) holder.getChildAt(0);
        // Three gallery images give three pages.
        assertEquals(3, pager.getAdapter().getCount());
        // the first image, 160 x 100, sets the height before any slide
        settle(() -> holder.getLayoutParams().height == 200);
        settle(() -> pager.getCurrentItem() == 1);
        // the selected image, 160 x 120, sets the height at the screen's width of 320
        settle(() -> holder.getLayoutParams().height == 240);
    }
}
