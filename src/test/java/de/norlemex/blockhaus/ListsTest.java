/*
 * Tests the list pages: house rows with thumbnails and their link to the content page, switching
 * between the sites and clients lists on the references page, and return visits. When a page is
 * left while its lists load and then reopened, each list must appear exactly once. StubWebServer's
 * hold property delays the answers for chosen URLs to create that timing.
 */
package de.norlemex.blockhaus;

import static de.norlemex.blockhaus.MainScreenTest.current;
import static de.norlemex.blockhaus.MainScreenTest.openFirstRow;
import static de.norlemex.blockhaus.MainScreenTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.norlemex.blockhaus.fragments.ContentFragment;
import de.norlemex.blockhaus.web.StubWebServer;

import org.junit.Test;

public class ListsTest extends AppTest {

    /**
     * Builds a fresh row view from the adapter, with no view to recycle.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The background's current state must be a ColorDrawable, or the cast throws.
     */
    private static int color(View row) {
        return ((ColorDrawable) row.getBackground().getCurrent()).getColor();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.data_item_title)).getText().toString();
    }

    /** Opens the tab while the answers for held URLs wait, leaves and opens it again. */
    private static void reopenWhileHeld(MainActivity main, int tab, String held, String loaded) throws Exception {
        // While the property is set, answers for URLs containing this text wait.
        System.setProperty(StubWebServer.HOLD_PROPERTY, held);
        try {
            click(main, tab);
            Fragment page = current(main);
            if (loaded != null) {
                // If given, the named list field of the page must be filled first, so the page is
                // left with one list in and one still held.
                settle(() -> field(page, loaded) != null);
            }
            click(main, R.id.navigation_tab_news);
            click(main, tab);
        } finally {
            // Cleared even on failure so later requests are not held.
            System.clearProperty(StubWebServer.HOLD_PROPERTY);
        }
    }

    /** The lists on the shown overview page once its loads have ended. */
    private static int listsShown(MainActivity main) throws Exception {
        // Counted only after every load has ended, so a late list added twice would show up as 2.
        settle(() -> main.findViewById(R.id.fragment_head_loader).getVisibility() != View.VISIBLE);
        ViewGroup page = main.findViewById(R.id.fragment_listoverview_layout);
        int lists = 0;
        for (int i = 0; i < page.getChildCount(); i++) {
            lists += page.getChildAt(i) instanceof ListView ? 1 : 0;
        }
        return lists;
    }

    @Test
    public void housesRowsShowTheirThumbnailsAndATapOpensTheContentPage() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.navigation_tab_houses);
        ListView list = shownList(main);
        assertEquals(3, list.getCount());
        View row = row(list, 1);
        assertEquals("Blockhaus Lappland", title(row));
        // The trailing space belongs to the text as shown.
        assertEquals("Kompaktes Ferienhaus mit Kaminofen und Sauna. ",
                ((TextView) row.findViewById(R.id.data_item_text)).getText().toString());
        ImageView image = row.findViewById(R.id.data_item_imagelayout_image);
        // The thumbnail arrives asynchronously; after that the row's progress view is hidden.
        settle(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(View.GONE, row.findViewById(R.id.data_item_imagelayout_progress).getVisibility());
        // Rows 0 and 2 must get different background colours.
        assertNotEquals(color(row(list, 0)), color(row(list, 2)));

        openFirstRow(main);
        assertTrue(current(main) instanceof ContentFragment);
        TextView contentTitle = main.findViewById(R.id.fragment_content_layout_title);
        assertEquals("Blockhaus Fjord®", contentTitle.getText().toString());
        assertEquals("Häuser", main.getHeadFragment().getHeadline());
    }

    @Test
    public void referencesSwitchBetweenSitesAndClients() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.navigation_tab_guys);
        ListView sites = shownList(main);
        assertEquals("Baustelle Oberried", title(row(sites, 0)));

        ViewGroup page = main.findViewById(R.id.fragment_listoverview_layout);
        Button sitesButton = (Button) page.getChildAt(0);
        Button clientsButton = (Button) page.getChildAt(1);
        assertTrue(sitesButton.isSelected());
        // the clients button switches once the clients list has come too
        settle(() -> main.findViewById(R.id.fragment_head_loader).getVisibility() != View.VISIBLE);
        clientsButton.performClick();
        ListView clients = shownList(main);
        assertEquals(3, clients.getCount());
        assertEquals("Familie Berger", title(row(clients, 0)));
        // The clients list has been put into the page.
        assertNotNull(clients.getParent());
        assertFalse(sitesButton.isSelected());
        assertTrue(clientsButton.isSelected());

        sitesButton.performClick();
        // The same ListView instance comes back, not a new one.
        assertEquals(sites, shownList(main));
    }

    @Test
    public void aPageLeftWhileItsListsLoadShowsThemOnceOnReturn() throws Exception {
        MainActivity main = startMain();
        // Holds the houses list request while the tab is left and reopened.
        reopenWhileHeld(main, R.id.navigation_tab_houses, "id=4&", null);
        assertEquals(1, listsShown(main));
        // references, left while the sites load after the clients have come, and the other way round
        reopenWhileHeld(main, R.id.navigation_tab_guys, "id=32&", "clientsList");
        assertEquals(1, listsShown(main));
        // A new start is needed so the references page loads both lists again.
        freshStart();
        main = startMain();
        reopenWhileHeld(main, R.id.navigation_tab_guys, "id=33&", "sitesList");
        assertEquals(1, listsShown(main));
    }
}
