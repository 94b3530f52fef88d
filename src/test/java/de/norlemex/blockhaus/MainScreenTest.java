/*
 * Tests the main screen: the push-notification question and the stored choice, tab selection with
 * its highlight, back navigation through the stack and the loader's counting. It also provides the
 * shared helpers used by other tests. current reads the fragment shown in the main content
 * container. shownList searches its views for an attached ListView until one appears, and
 * openFirstRow taps that list's first row.
 */
package de.norlemex.blockhaus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adapter.AppData;
import de.norlemex.blockhaus.fragments.ContentFragment;
import de.norlemex.blockhaus.fragments.HeadFragment;
import de.norlemex.blockhaus.fragments.HousesFragment;
import de.norlemex.blockhaus.fragments.NewsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

    @Test
    public void pushQuestionStoresYesAsOneAndNoAsZero() throws Exception {
        MainActivity main = startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Pushbenachrichtigungen erlauben?"));
        // Yes is stored as 1 in settings.txt and in AppData.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, storedChoice());
        assertEquals(1, (int) AppData.getInteger("SETTINGS_PN_MESSAGE"));

        // With the choice reset to -1 and a new start, the No answer then stores 0.
        AppData.put("SETTINGS_PN_MESSAGE", -1);
        freshStart();
        main = startMain();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, storedChoice());
        assertEquals(0, (int) AppData.getInteger("SETTINGS_PN_MESSAGE"));
    }

    @Test
    public void tabTapSelectsAndHighlightsAndASecondTapPopsToTheRoot() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.navigation_tab_houses);
        assertEquals("Häuser", main.getHeadFragment().getHeadline());
        // Filters are compared by value: colour and SRC_ATOP mode.
        assertEquals(highlight(main, R.color.navigation_selected),
                ((ImageView) main.findViewById(R.id.navigation_tab_houses_image)).getColorFilter());
        assertEquals(highlight(main, R.color.transparent),
                ((ImageView) main.findViewById(R.id.navigation_tab_news_image)).getColorFilter());

        openFirstRow(main);
        assertTrue(current(main) instanceof ContentFragment);
        // Tapping the tab already shown pops back to its root page.
        click(main, R.id.navigation_tab_houses);
        assertTrue(current(main) instanceof HousesFragment);

        // a tab dropped with all its pages gives way to the first tab
        click(main, R.id.navigation_tab_more);
        // Dropping the More tab with all its pages leaves News shown, and Houses still opens at
        // its root afterwards.
        main.getNavigator().pop(true);
        settle(() -> main.getNavigator().isReady());
        assertTrue(current(main) instanceof NewsFragment);
        click(main, R.id.navigation_tab_houses);
        assertTrue(current(main) instanceof HousesFragment);
    }

    @Test
    public void backWalksTheStackThenReturnsToNewsThenCloses() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.navigation_tab_houses);
        openFirstRow(main);

        // Back first pops the content page, then leaves Houses for News, which is highlighted
        // again.
        back(main);
        assertTrue(current(main) instanceof HousesFragment);
        back(main);
        assertTrue(current(main) instanceof NewsFragment);
        assertEquals(highlight(main, R.color.navigation_selected),
                ((ImageView) main.findViewById(R.id.navigation_tab_news_image)).getColorFilter());
        assertFalse(main.isFinishing());
        // On News with nothing left to pop, back finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loaderStaysUntilEveryLoadHasEnded() throws Exception {
        MainActivity main = startMain();
        HeadFragment head = main.getHeadFragment();
        View loader = main.findViewById(R.id.fragment_head_loader);
        // The loader counts: two starts need two ends before it hides, and it becomes INVISIBLE
        // rather than GONE.
        head.setLoading(true);
        head.setLoading(true);
        head.setLoading(false);
        assertEquals(View.VISIBLE, loader.getVisibility());
        head.setLoading(false);
        assertEquals(View.INVISIBLE, loader.getVisibility());

        // An empty headline shows the logo in its place.
        head.setHeadline("");
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_head_logo).getVisibility());
    }

    private static PorterDuffColorFilter highlight(MainActivity main, int color) {
        return new PorterDuffColorFilter(ContextCompat.getColor(main, color), PorterDuff.Mode.SRC_ATOP);
    }

    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    static void back(MainActivity main) throws Exception {
        main.onBackPressed();
        settle(() -> main.getNavigator().isReady());
    }

    /** Waits for the shown list and taps its first row. */
    static ListView openFirstRow(MainActivity main) throws Exception {
        ListView list = shownList(main);
        // The row view is built fresh for the click, with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle(() -> main.getNavigator().isReady());
        return list;
    }

    static ListView shownList(MainActivity main) throws Exception {
        ListView[] found = new ListView[1];
        // The lambda stores the match in the array, since it cannot assign a local.
        settle(() -> (found[0] = find(current(main).getView())) != null);
        return found[0];
    }

    private static ListView find(View view) {
        // Depth-first; a ListView not attached to a parent is skipped, so a detached list is never
        // taken for the shown one.
        if (view instanceof ListView && view.getParent() != null) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = find(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
