/*
 * Builds the start screen: an image slideshow, a bold welcome banner and an intro text, stacked in
 * one vertical layout. The layout is created on the first loadContent; after that, prepareResume
 * only detaches it and loadContent reattaches it to the news scroller. Two server requests fill
 * it: a JSON array of image file names, each handed to the slideshow to load, and a JSON object
 * whose item.introtext becomes the intro. The inner SlideshowTask owns the image container, a
 * background loop that wakes once per cycle, and a main-thread state machine that swaps and zooms
 * images. The fragment pauses it in onPause and prepareResume, unpauses it in onResume and cancels
 * it in onDestroy.
 */
package de.norlemex.blockhaus.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapter.AppData;
import app.callback.Callback1;
import app.core.AppUtils;
import app.core.DataLoader;
import app.core.Logger;
import app.fragment.BaseFragment;
import app.image.ImageLoader;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.items.ContentItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends BaseFragment {

    /**
     * Created together with contentLayout in the first loadContent; the lifecycle methods below
     * all use it, so it is null until then.
     */
    private SlideshowTask slideshow;

    /**
     * The response is a JSON array of image file names; each name is appended to imageBaseUrl to
     * form the address that is loaded.
     */
    private String imageListUrl = "https://www.musterhaus.example/fileadmin/appdata/images.php";
    private String imageBaseUrl = "https://www.musterhaus.example/fileadmin/inhalte/Grafiken-Startseite/Slider/";
    /**
     * The response is a JSON object whose item field carries the introtext HTML shown below the
     * welcome banner.
     */
    private String introUrl = "https://www.musterhaus.example/index.php?id=70&type=999";
    /**
     * Null means not yet built; loadContent builds it once and on later calls only reattaches it.
     */
    private LinearLayout contentLayout = null;
    /**
     Constructor
     */
    public NewsFragment() {
        super(AppData.getInteger("FRAG_NEWS_ID"), R.layout.fragment_news);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only stops new steps from being triggered; a step already started still runs through its
        // posted delays.
        slideshow.setPaused(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        slideshow.setPaused(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the slideshow loop, which would otherwise keep this fragment alive.
        slideshow.cancel(true);
    }

    @Override
    protected void refreshContent() {
    }

    @Override
    protected void prepareResume() {
        slideshow.setPaused(true);
        // Swaps the header from the logo back to the headline, the reverse of what loadContent
        // sets.
        getActivity().findViewById(R.id.fragment_head_logo).setVisibility(View.GONE);
        getActivity().findViewById(R.id.fragment_head_headline).setVisibility(View.VISIBLE);
        ScrollView scroller = (ScrollView)getActivity().findViewById(R.id.news_scroller);
        // Detaching lets loadContent attach the same layout again, since a view that still has a
        // parent can't be added to another and a ScrollView holds one direct child.
        scroller.removeView(contentLayout);
    }

    @Override
    protected void loadContent() {
        if (contentLayout == null) {
            // create the main content layout
            contentLayout = new LinearLayout(getContext());
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLayout.setLayoutParams(params);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setPadding(0, 0, 0, AppUtils.percentOfHeight(0.15f));
            // create the asynchronous slideshow container
            slideshow = new SlideshowTask();
            // The slideshow container is the first child, so the images sit above the banner and
            // the intro.
            contentLayout.addView(slideshow.container);
            // read image list from server
            MainActivity.getInstance().getHeadFragment().setLoading(true);
            // Each name in the array starts one asynchronous image load. A malformed response is
            // logged and leaves the slideshow empty.
            DataLoader.readUrlContent(imageListUrl, true, null, new Callback1<String>() {
                @Override
                public void invoke(String content) {
                    try {
                        // The indicator is cleared before parsing, so it also clears when the
                        // response fails to parse.
                        MainActivity.getInstance().getHeadFragment().setLoading(false);
                        JSONArray list = new JSONArray(content);
                        for(int i=0; i < list.length(); i++) {
                            slideshow.loadImage(imageBaseUrl + list.getString(i));
                        }
                    } catch(Exception e) {
                        Logger.errorWithException(NewsFragment.this.getClass().getSimpleName(), "doStuff", e);
                    }
                }
            });
            // create welcome label
            int padding = getResources().getDimensionPixelSize(R.dimen.main_pad);
            TextView label = new TextView(getContext());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(params);
            // Horizontal padding is three times main_pad and vertical 1.5 times; with a main_pad
            // of 10 px that gives 30 px left and right and 15 px top and bottom, the cast dropping
            // any fractional pixel.
            label.setPadding(padding * 3, (int)(padding * 1.5f), padding * 3, (int)(padding * 1.5f));
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setText(AppUtils.fromHtml("HERZLICH WILLKOMMEN BEI MUSTERHAUS<sup>®</sup>"));
            label.setTypeface(null, Typeface.BOLD);
            label.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.app_font_size_title));
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            contentLayout.addView(label);
            // create main content label
            final TextView contentView = new TextView(getContext());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentView.setLayoutParams(params);
            contentView.setPadding(padding, padding, padding, padding);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.app_font_size_content));
            contentView.setTextColor(ContextCompat.getColor(getContext(), R.color.app_color_text));
            contentLayout.addView(contentView);
            // load the intro content
            MainActivity.getInstance().getHeadFragment().setLoading(true);
            DataLoader.readUrlContent(introUrl, true, null, new Callback1<String>() {
                @Override
                public void invoke(String content) {
                    MainActivity.getInstance().getHeadFragment().setLoading(false);
                    try {
                        // Expects an object with an item object holding introtext; a missing key
                        // throws and is logged, leaving the text empty. The text passes through
                        // markTrademark before the HTML conversion.
                        JSONObject json = new JSONObject(content);
                        json = json.getJSONObject("item");
                        String intro = ContentItem.markTrademark(json.getString("introtext"));
                        contentView.setText(AppUtils.fromHtml(intro));

                    } catch(Exception e) {
                        Logger.errorWithException(NewsFragment.this.getClass().getSimpleName(), "doStuff", e);
                    }
                }
            });
        }
        // refill the scroller
        getActivity().findViewById(R.id.fragment_head_logo).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.fragment_head_headline).setVisibility(View.GONE);
        ScrollView scroller = (ScrollView)getActivity().findViewById(R.id.news_scroller);
        scroller.addView(contentLayout);
    }
    /**
     Slideshow implementation
     */
    private class SlideshowTask extends AsyncTask<Void, Void, Void> {

        private boolean paused;
        /**
         * 0 means idle and ready for a step, 1 means the zoom is running, 2 means waiting for the
         * fade to end; the loop triggers a step only at 0.
         */
        private int state = 0;
        private int cycleDuration;
        private int zoomInDuration;
        private int fadeOutDuration;
        private ArrayList<ImageView> images;
        private ArrayList<DataLoader.CacheFile> imageSources;
        private ImageView currentImage;
        private ImageView previousImage = null;
        private Bitmap currentBitmap = null;
        private RelativeLayout container;
        /**
         * Index of the shown image in both images and imageSources; the two lists always grow
         * together, so the same index matches view and source.
         */
        private int imageIndex = 0;
        private AnimatorSet zoomAnimator;
        private Handler handler;
        private Runnable tickRunnable;
        /**
         Constructor
         */
        private SlideshowTask() {
            zoomAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(NewsFragment.this.getContext(), R.animator.menu_zoom);
            zoomAnimator.setInterpolator(new LinearInterpolator());
            zoomInDuration = getResources().getInteger(R.integer.menu_top_image_zoomIn);
            fadeOutDuration = getResources().getInteger(R.integer.menu_top_image_zoomInFadeOut);
            // A cycle covers the zoom, the fade and 5000 more of display time. With a zoom of 3000
            // and a fade of 1000 the loop wakes every 9000. A step's posted delays total zoomIn +
            // fadeOut - 100, so the state is back at 0 before the next wake.
            cycleDuration = zoomInDuration + fadeOutDuration + 5000;
            container = new RelativeLayout(NewsFragment.this.getContext());
            container.setId(AppUtils.generateViewId());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppData.getFloat("BaseImageHeight").floatValue());
            container.setLayoutParams(params);
            images = new ArrayList<ImageView>();
            imageSources = new ArrayList<DataLoader.CacheFile>();
            // Bound to the main looper so the tick runs on the UI thread whichever thread posts
            // it.
            handler = new Handler(Looper.getMainLooper());
            // state machine: show next image and zoom the previous one, wait for the fade out, remove the previous one
            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Nothing can run until a second image has loaded; a single image just stays.
                    if (images.size() < 2) {
                        return;
                    }
                    switch (state) {
                        case 0: // first step
                            previousImage = currentImage;
                            // Advances with wraparound: with three images, index 2 becomes 3,
                            // which equals the size, and resets to 0.
                            if (images.size() == ++imageIndex) {
                                imageIndex = 0;
                            }
                            currentImage = images.get(imageIndex);
                            // Inserted at index 0 so it is drawn beneath the outgoing image that
                            // the animator works on; its bitmap is decoded only now, at screen
                            // width.
                            container.addView(currentImage, 0);
                            currentBitmap = DataLoader.loadImage(imageSources.get(imageIndex), AppUtils.screenWidth, 0);
                            currentImage.setImageBitmap(currentBitmap);
                            // The single AnimatorSet is retargeted each step, which works because
                            // the loop starts a new step only in state 0.
                            zoomAnimator.setTarget(previousImage);
                            zoomAnimator.start();
                            state = 1;
                            handler.postDelayed(tickRunnable, zoomInDuration);
                            break;
                        case 1: // second step
                            state = 2;
                            // Waits 100 less than the fade duration, so the previous image is
                            // removed just before the fade completes.
                            handler.postDelayed(tickRunnable, fadeOutDuration - 100);
                            break;
                        case 2: // third step
                            // Only the current image stays attached and holds a bitmap; the
                            // removed view stays in images and gets a fresh bitmap when its turn
                            // comes. Nothing is reposted here, so the next step waits for the
                            // loop.
                            container.removeView(previousImage);
                            previousImage.setImageBitmap(null);
                            currentBitmap = null;
                            state = 0;
                            break;
                    }
                }
            };
        }

        private void setPaused(boolean value) {
            paused = value;
        }
        /**
         Loads the image asynchronously and adds it to the list; the first loaded
         image is shown at once and starts the slideshow
         */
        private void loadImage(String url) {
            // Callbacks append in completion order, so the show order follows which downloads
            // finish first, not the order of the list.
            ImageLoader.getInstance().loadImageAsync(url, false, 1, new Callback1<DataLoader.CacheFile>() {
                @Override
                public void invoke(DataLoader.CacheFile argument) {
                    ImageView image = new ImageView(NewsFragment.this.getContext());
                    image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    images.add(image);
                    imageSources.add(argument);
                    // Only the first arrival decodes at once and starts the show; this keeps
                    // showCurrent, and with it the task's one execution, to a single call. Posting
                    // to the main looper adds the view and starts the task on the UI thread
                    // whatever thread the callback uses.
                    if (images.size() == 1) {
                        Bitmap bitmap = DataLoader.loadImage(argument, AppUtils.screenWidth, 0);
                        image.setImageBitmap(bitmap);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showCurrent();
                            }
                        });
                    }
                }
            });
        }

        /**
         * imageIndex is still 0 here, so the first loaded image is shown; executing the task
         * starts the loop.
         */
        private void showCurrent() {
            currentImage = images.get(imageIndex);
            container.addView(currentImage);
            AppUtils.executeAsyncTask(this, true, new Void[0]);
        }

        /**
         * Runs on the AsyncTask background thread and blocks there until the task is cancelled.
         */
        protected Void doInBackground(Void... x) {
            runLoop();
            return null;
        }
        /**
         Triggers a slideshow step after each cycle unless paused or a step is running
         */
        private void runLoop() {
            // The loop ends when the fragment is destroyed. setPaused only suppresses the steps.
            paused = false;
            while (!isCancelled()) {
                AppUtils.sleep(cycleDuration);
                // A paused show or an unfinished step skips this wake, and the next chance comes a
                // full cycle later.
                if (!paused && state == 0) {
                    publishProgress(new Void[0]);
                }
            }
        }

        protected void onProgressUpdate(Void... x) {
            // onProgressUpdate runs on the main thread; the tick is queued through the handler
            // rather than run directly.
            handler.post(tickRunnable);
        }
    }
}
