/*
 * Drives the more tab of the main screen: open taps the tab twice, clicks one row of the list it
 * shows, waits for the navigator and returns the fragment now on top. The first test walks the
 * entries from 0 to 8 and checks which fragment each one opens, then its headline, its first list
 * row or its text. The second test checks that the settings switch both mirrors and writes the
 * push choice held in AppData. Both rely on the AppTest helpers startMain, click, settle and
 * storedChoice, and on MainScreenTest.current and shownList.
 */
package de.norlemex.blockhaus;

import static de.norlemex.blockhaus.MainScreenTest.current;
import static de.norlemex.blockhaus.MainScreenTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.requisites.views.PrepWebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.adapter.AppData;
import de.norlemex.blockhaus.fragments.ContentFragment;
import de.norlemex.blockhaus.fragments.ImpressumFragment;
import de.norlemex.blockhaus.fragments.PrivacyFragment;
import de.norlemex.blockhaus.fragments.SettingsFragment;
import de.norlemex.blockhaus.fragments.WebPageFragment;

import org.junit.Test;

public class MoreTest extends AppTest {

    /** Opens the more tab at its root and taps the entry at the position. */
    private static Fragment open(MainActivity main, int position) throws Exception {
        click(main, R.id.navigation_tab_more);
        click(main, R.id.navigation_tab_more);
        // The list's own item-click handling runs with a row freshly built for that position, as a
        // real tap would reach it.
        ListView list = shownList(main);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Without this wait, current could still return the screen shown before the tap.
        settle(() -> main.getNavigator().isReady());
        return current(main);
    }

    /**
     * Content can arrive after the screen opens, so the text is returned only once it is
     * non-empty.
     */
    private static String text(MainActivity main, int id) throws Exception {
        TextView view = main.findViewById(id);
        settle(() -> view.getText().length() > 0);
        return view.getText().toString();
    }

    @Test
    public void everyEntryReachesItsOwnScreen() throws Exception {
        MainActivity main = startMain();
        // Both arrays are indexed by list position; index 1 only keeps positions 2 and 3 aligned,
        // because position 1 opens a content page and not a list.
        String[] lists = {"Neuigkeiten", "", "Wandaufbau", "Korkdämmung"};
        String[] firstRows = {"Neues Musterhaus eröffnet", "", "Massivholzwand", "Natürliche Dämmung"};
        for (int position : new int[] {0, 2, 3}) {
            assertTrue(open(main, position) instanceof WebPageFragment);
            assertEquals(lists[position], main.getHeadFragment().getHeadline());
            // A row built for position 0 is the first entry of the list now shown, so its title
            // names that list's first item.
            View row = shownList(main).getAdapter().getView(0, null, null);
            assertEquals(firstRows[position], ((TextView) row.findViewById(R.id.data_item_title)).getText().toString());
        }

        assertTrue(open(main, 1) instanceof ContentFragment);
        // This entry hides the plain text layout and shows its page as HTML in the web view
        // instead.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_content_layout).getVisibility());
        PrepWebView webView = main.findViewById(R.id.fragment_content_layoutwebview_webview);
        // The HTML arrives through loadDataWithBaseURL; it must link the asset stylesheet and
        // carry the heading.
        settle(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("file:///android_asset/style.css") && html.contains("<h2>Messetermine</h2>"));

        // Entries 4 and 5 are also ContentFragments, but they show their text in the text view,
        // and the headline stays at the tab title Mehr.
        assertTrue(open(main, 4) instanceof ContentFragment);
        assertTrue(text(main, R.id.fragment_content_layout_text).startsWith("Langsam gewachsenes Holz"));
        assertTrue(open(main, 5) instanceof ContentFragment);
        assertTrue(text(main, R.id.fragment_content_layout_text).startsWith("Seit 1985 planen"));
        assertEquals("Mehr", main.getHeadFragment().getHeadline());

        // Entries 6 to 8 each open their own fragment type; settings and privacy set their own
        // headline.
        assertTrue(open(main, 6) instanceof SettingsFragment);
        assertEquals("Einstellungen", main.getHeadFragment().getHeadline());
        assertTrue(open(main, 7) instanceof ImpressumFragment);
        assertTrue(text(main, R.id.fragment_impressum_text).startsWith("Betreiber dieser App ist:\n\nBeispiel Hausbau AG"));
        assertTrue(open(main, 8) instanceof PrivacyFragment);
        assertEquals("Datenschutz", main.getHeadFragment().getHeadline());
        assertTrue(text(main, R.id.fragment_privacy_text).startsWith("Datenschutzerklärung"));
    }

    @Test
    public void settingsSwitchShowsAndStoresThePushChoice() throws Exception {
        MainActivity main = startMain();
        // A stored 1 before the screen opens means the switch must start checked and show the
        // active text.
        AppData.put("SETTINGS_PN_MESSAGE", 1);
        open(main, 6);
        SwitchCompat push = main.findViewById(R.id.fragment_settings_scroller_switch);
        assertTrue(push.isChecked());
        assertEquals(main.getString(R.string.text_settings_active), text(main, R.id.fragment_settings_scroller_text));

        // One click turns the switch off, and the 0 must reach both AppData and what storedChoice
        // reads.
        push.performClick();
        assertEquals(0, (int) AppData.getInteger("SETTINGS_PN_MESSAGE"));
        assertEquals(0, storedChoice());
    }
}
