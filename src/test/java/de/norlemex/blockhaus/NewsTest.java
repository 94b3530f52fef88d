/*
 * Checks the news screen that startMain opens: its slideshow of images downloaded from the local
 * test server, and its intro text. The first test follows one slideshow cycle, in which a new
 * image is added beneath the shown one and the old one is then removed with its bitmap released.
 * It then checks that the registered mark in the intro is a superscript span. The second test
 * reaches into the slideshow task by field name, shrinks its image list, runs one tick by hand,
 * then removes the fragment and waits for the task to finish.
 */
package de.norlemex.blockhaus;

import static de.norlemex.blockhaus.MainScreenTest.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.norlemex.blockhaus.web.AppStart;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class NewsTest extends AppTest {

    @Test
    public void slideshowShowsTheFirstDownloadedImageAndTheIntroMarksTheTrademark() throws Exception {
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_head_logo).getVisibility());
        // The first child of news_scroller holds the content; its child 0 is the slideshow and its
        // child 2 is the intro text.
        ViewGroup content = (ViewGroup) ((ViewGroup) main.findViewById(R.id.news_scroller)).getChildAt(0);
        ViewGroup slideshow = (ViewGroup) content.getChildAt(0);
        settle(() -> slideshow.getChildCount() > 0);

        ImageView first = (ImageView) slideshow.getChildAt(0);
        assertNotNull(((BitmapDrawable) first.getDrawable()).getBitmap());
        File slides = new File(main.getFilesDir(), "www.musterhaus.example/fileadmin/inhalte/Grafiken-Startseite/Slider");
        // Downloads are saved under the files folder along the host and path of their URL; once
        // the third slide has data, the first must have data too.
        settle(() -> new File(slides, "slide3.png").length() > 0);
        assertTrue(new File(slides, "slide1.png").length() > 0);

        // the next cycle puts the second image beneath the first, which zooms, fades and goes
        AppStart.settle(() -> slideshow.getChildCount() == 2, 15000);
        // Index 0 is the bottom child, so the newly added image is read there before the old one
        // on top goes.
        ImageView second = (ImageView) slideshow.getChildAt(0);
        settle(() -> slideshow.getChildCount() == 1);
        assertEquals(second, slideshow.getChildAt(0));
        // The removed image's drawable no longer holds a bitmap.
        assertNull(((BitmapDrawable) first.getDrawable()).getBitmap());

        TextView intro = (TextView) content.getChildAt(2);
        Spanned text = (Spanned) intro.getText();
        assertTrue(text.toString().startsWith("Schön, dass Sie da sind!"));
        // Exactly one superscript span must exist, and it must cover only the registered sign.
        SuperscriptSpan[] marks = text.getSpans(0, text.length(), SuperscriptSpan.class);
        assertEquals(1, marks.length);
        assertEquals("®", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());
    }

    @Test
    public void aSingleSlideStaysAndTheSlideshowEndsWithItsPage() throws Exception {
        MainActivity main = startMain();
        Fragment news = current(main);
        // field looks members up by the given name, so these lines depend on slideshow, container,
        // images and tickRunnable keeping those names.
        AsyncTask<?, ?, ?> slideshow = (AsyncTask<?, ?, ?>) field(news, "slideshow");
        ViewGroup container = (ViewGroup) field(slideshow, "container");
        List<?> images = (List<?>) field(slideshow, "images");
        // Waits until one image is shown and all three are listed.
        settle(() -> container.getChildCount() == 1 && images.size() == 3);
        // as if the server had listed one image: a step leaves it in place
        images.subList(1, 3).clear();
        ((Runnable) field(slideshow, "tickRunnable")).run();
        assertEquals(1, container.getChildCount());

        // Removing the fragment must end the slideshow task, which settle waits to see as
        // FINISHED.
        main.getSupportFragmentManager().beginTransaction().remove(news).commitNow();
        settle(() -> slideshow.getStatus() == AsyncTask.Status.FINISHED);
    }
}
