/*
 * Shows one content item, either natively in a layout with an image gallery that advances on its
 * own or as HTML in a web view. loadContent reads the pending items (a title, then either a
 * preloaded item or a URL, then an optional flag). It then shows the preloaded item at once, or
 * fetches JSON from the URL and shows the item it contains. The gallery is a ViewPager of
 * ImageFragment pages; each page loads its image asynchronously and, while it is the selected
 * page, resizes the shared holder to fit that image. A background task turns the page after five
 * seconds without a touch and stops once refreshContent releases the pager; prepareResume detaches
 * the pager so it can be added to the holder again.
 */
package de.norlemex.blockhaus.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.requisites.views.PrepWebView;
import android.requisites.views.pager.ImagePagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.AppUtils;
import app.core.DataLoader;
import app.core.Logger;
import app.callback.Callback1;
import app.adapter.AppData;
import app.adapter.ListItem;
import app.fragment.BaseFragment;
import app.image.ImageLoader;
import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.items.ContentItem;

import org.json.JSONObject;

public class ContentFragment extends BaseFragment {

    //------------------------------------------
    //      PRIVATE - Member
    //------------------------------------------

    /** Content Item */
    private ContentItem content = null;
    /** Headline string */
    private String title;
    /** Url to load content */
    private String url = null;
    /** Optional third parameter, if set the content is shown in the web view */
    private Boolean showTitle = null;
    /** Viewpager with images */
    private ViewPager viewPager = null;
    /** Image slide countdown */
    private int slideCountdown = 0;

    //------------------------------------------
    //      INTERNAL - Classes
    //------------------------------------------

    /** Fragment to display image of viewpager */
    public static class ImageFragment extends Fragment {
        /** Image control to show image */
        private ImageView imageView;
        /** Bitmap of image */
        private Bitmap bitmap = null;
        /** Gallery is selected */
        private boolean selected = false;
        /** Image is loaded to container */
        private boolean loaded;

        /** Static constructor */
        public static ImageFragment newInstance(String imgUrlPathName) {
            ImageFragment imageFragment = new ImageFragment();

            // Supply input as an arguments
            Bundle args = new Bundle(1);
            // The URL goes into the arguments bundle rather than a field, because the framework
            // keeps the arguments when it recreates the fragment.
            args.putString("imgUrlPathName", imgUrlPathName);
            imageFragment.setArguments(args);

            return imageFragment;
        }

        /** Resizes the viewpager container to meet the image size */
        private void resizeContainer() {
            try {
                Logger.info(ImageFragment.class.getSimpleName(), "onCreateView: " + bitmap.getWidth() + " | " + bitmap.getHeight());
                // Scales the image to the screen width and keeps its aspect ratio; e.g. a screen
                // width of 1080 and an 800x600 bitmap give 1080 / 800 * 600 = 810 pixels of
                // height.
                int height = (int) (AppUtils.screenWidth / (float) bitmap.getWidth() * (float) bitmap.getHeight());
                // The holder is found through the activity, so this needs an attached fragment and
                // a decoded bitmap; if either is missing, the catch below logs the failure and the
                // size stays unchanged.
                FrameLayout layout = getActivity().findViewById(R.id.fragment_content_layout_viewpagerholder);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
            } catch (Exception ex) {
                Logger.errorWithException(ImageFragment.class.getSimpleName(), "resizeContainer", ex);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Logger.info(ImageFragment.class.getSimpleName(), "onCreateView - container: " + container);
            // Without a container no view is wanted, so no image load is started.
            if(container == null)
                return null;

            // Reset on every view creation so that setSelected cannot resize from an old bitmap
            // before the new one is set.
            loaded = false;
            try{
                imageView = new ImageView(getActivity());
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                // Load image
                String imgUrlPathName = getArguments().getString("imgUrlPathName");
                // The callback decodes the bitmap on whatever thread the loader calls back on,
                // then posts the view update to the main looper, because views may only be changed
                // on the main thread.
                ImageLoader.getInstance().loadImageAsync(imgUrlPathName, false, 1, new Callback1<DataLoader.CacheFile>() {
                    @Override
                    public void invoke(DataLoader.CacheFile imgFile) {
                        // A null file means the load failed; loaded stays false, so setSelected
                        // never resizes for this page.
                        if(imgFile == null) {
                            Logger.error(ImageFragment.class.getSimpleName(), "onCreateView imgFile not found. Loading: " + imgFile);
                            return;
                        }

                        // Set image
                        if(imageView != null) {
                            // Decoded to the screen width, which keeps the bitmap close to the
                            // size resizeContainer lays it out at.
                            bitmap = DataLoader.loadImage(imgFile, AppUtils.screenWidth, 0);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again inside the runnable because onDestroyView
                                        // may have cleared both fields between the post and its
                                        // run.
                                        if(bitmap != null && imageView != null) {
                                            imageView.setImageBitmap(bitmap);
                                            // The holder is shared by all pages, so only the
                                            // selected page may size it; a page that is selected
                                            // before its load finishes gets resized here once the
                                            // image arrives.
                                            if (selected) // If this container is selected
                                                resizeContainer();
                                            loaded = true;
                                        }
                                    } catch (Exception ex) {
                                        Logger.errorWithException(ImageFragment.class.getSimpleName(), "run", ex);
                                    }
                                }
                            });
                        }
                    }
                });
            } catch (Exception ex) {
                Logger.errorWithException(ImageFragment.class.getSimpleName(), "onCreateView", ex);
                return null;
            }

            return imageView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            try {
                // The image is cleared from the view before the bitmap is recycled, so the view
                // never draws a recycled bitmap; nulling imageView also makes any pending load
                // callback skip its work.
                imageView.setImageBitmap(null);
                imageView = null;
                if(bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            } catch (Exception ex) {
                Logger.errorWithException(ImageFragment.class.getSimpleName(), "onDestroyView", ex);
            }
        }

        /** Set true if container is selected and image is visible on slide event of viewpager */
        public void setSelected(boolean value) {
            // The flag is stored even when the image isn't loaded yet, so the load callback can
            // resize later; when it is already loaded, the resize happens here at once.
            selected = value;
            if(loaded && value) // If image is loaded and this container is selected
                resizeContainer();
        }
    }

    //------------------------------------------
    //      PRIVATE - Methods
    //------------------------------------------

    /** Shows the content */
    private void showContent(boolean isIntroText) {
        // A null showTitle selects the native layout; any value, true or false, selects the web
        // view branch.
        if(showTitle == null) {
            // Layout
            RelativeLayout layout = getActivity().findViewById(R.id.fragment_content_layout);
            layout.setVisibility(View.VISIBLE);
            // True only on the preloaded path from loadContent, which is the only path that shows
            // the title line.
            if(isIntroText) {
                TextView contentTitle = layout.findViewById(R.id.fragment_content_layout_title);
                contentTitle.setVisibility(View.VISIBLE);
                contentTitle.setText(AppUtils.fromHtml(content.getTitle()));
            }
            content.renderContent(getContext(), layout);

            // Setup ViewPager
            if(content.getGalleryUrls() != null) {
                // The pager is built once per content item and reused across resumes, because
                // prepareResume only detaches it; refreshContent nulls it so the next item builds
                // a new one.
                if (viewPager == null) {
                    ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(getActivity().getSupportFragmentManager()); // From activity
                    viewPager = new ViewPager(getActivity());
                    viewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    viewPager.setId(AppUtils.generateViewId());
                    viewPager.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The background loop counts this value down in one-second steps, so
                            // each touch pushes the next automatic slide to about five seconds
                            // later; returning false leaves the swipe to the pager.
                            slideCountdown = 5000; // Restart countdown on touch
                            return false; // Don't consume the event
                        }
                    });
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();

                                // Marks the new page selected and deselects both neighbours with
                                // wraparound; e.g. with 4 pages, selecting 0 deselects pages 3 and
                                // 1, and selecting 3 deselects pages 2 and 0.
                                if (adapter != null) {
                                    ((ImageFragment) adapter.getItem(position)).setSelected(true);
                                    ((ImageFragment) adapter.getItem(position == 0 ? adapter.getCount() - 1 : position - 1)).setSelected(false);
                                    ((ImageFragment) (position == adapter.getCount() - 1 ? adapter.getItem(0) : adapter.getItem(position + 1))).setSelected(false);
                                }
                            }

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        }
                    );

                    // Load gallery images
                    for (String imgUrlPathName: content.getGalleryUrls()) {
                        // Gallery entries are paths that are appended to the content's base URL.
                        pagerAdapter.addItem(ImageFragment.newInstance(content.getBaseUrl() + imgUrlPathName));
                    }
                    // The adapter is notified before page 0 is fetched below, so the pager sees
                    // all added pages.
                    pagerAdapter.notifyDataSetChanged();
                    // The pager fires no page-selected event for its first page
                    ((ImageFragment) pagerAdapter.getItem(0)).setSelected(true);

                    // Start sliding timer
                    AppUtils.executeAsyncTask(new AsyncTask<Void, Integer, Void>() {
                        /** The pager this task slides; refreshContent releases it from the field */
                        private final ViewPager pager = viewPager;

                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Loops until the pager is released; each pass waits out the
                            // countdown, waits for the pager to be attached, then requests one
                            // page change.
                            while (true) {
                                // Reset countdown
                                slideCountdown = 5000;
                                // Without touches this runs 5 times at 1000 ms, which is 5 s; a
                                // touch during the wait sets the value back to 5000 and the wait
                                // starts over.
                                while (slideCountdown > 0) { // Wait for end of touch action
                                    slideCountdown -= 1000; // One second
                                    AppUtils.sleep(1000);
                                }
                                if (viewPager != pager) // Stop sliding if the pager was released
                                    return null;

                                // Waits while prepareResume has detached the pager, so it never
                                // slides a view that is not shown; a release ends the wait too.
                                while (pager.getParent() == null) { // Wait for current view
                                    if (viewPager != pager)
                                        return null;
                                    AppUtils.sleep(500);
                                }

                                // The next index wraps around; e.g. with 4 pages, current page 3
                                // becomes -1 and then 0, and current page 1 becomes 2.
                                int nextPage = pager.getCurrentItem();
                                if (nextPage == pager.getAdapter().getCount() - 1) // If last slide, start from first
                                    nextPage = -1;
                                // AsyncTask delivers this to onProgressUpdate on the main thread,
                                // where the pager may be changed.
                                publishProgress(++nextPage); // Next page
                            }
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            // Checked again because a release can happen between publishProgress
                            // and its delivery.
                            if (viewPager == pager) // Not after a release
                                pager.setCurrentItem(values[0], true);
                        }
                    }, true);
                }

                // The holder starts at the configured base image height; the selected
                // ImageFragment later resizes it to fit its image.
                FrameLayout vpContainer = layout.findViewById(R.id.fragment_content_layout_viewpagerholder);
                vpContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (float)AppData.getFloat("BaseImageHeight")));
                // Runs on each show; prepareResume must remove the pager first, because Android
                // throws when a view that already has a parent is added again.
                vpContainer.addView(viewPager);
            }
        } else {
            // Wraps the intro text in a page that links the stylesheet bundled in the app's
            // assets.
            String html =
                "<html><head><meta charset='utf-8'><link href='file:///android_asset/style.css' rel='stylesheet' type='text/css' /></head><body>" +
                content.introText;

            html += "</body></html>";

            // Layout
            RelativeLayout layout = getActivity().findViewById(R.id.fragment_content_layoutwebview);
            layout.setVisibility(View.VISIBLE);
            PrepWebView webView = layout.findViewById(R.id.fragment_content_layoutwebview_webview);
            webView.setVisibility(View.VISIBLE);
            // The web view is given the head fragment's progress bar as its loader.
            webView.setLoader((ProgressBar)getActivity().findViewById(R.id.fragment_head_loader));

            webView.setVerticalScrollBarEnabled(false);
            webView.getSettings().setUseWideViewPort(false);

            webView.loadDataAndClearHistory(null, html, "text/html", "UTF-8", null);
        }
    }

    //------------------------------------------
    //      PUBLIC - Constructor
    //------------------------------------------

    public ContentFragment() {
        // The fragment id is the navigator's currently selected index.
        super(MainActivity.getInstance().getNavigator().getSelectedIndex(), R.layout.fragment_content); // Set layout
    }


    //------------------------------------------
    //      PUBLIC - BaseFragment Methods
    //------------------------------------------

    @Override
    protected void refreshContent() {
        // Clears all state so the next loadContent starts fresh; nulling viewPager also ends the
        // slide task, which stops once the field no longer holds its pager.
        title = null;
        content = null;
        url = null;
        showTitle = null;

        if (viewPager != null) {
            ((ImagePagerAdapter) viewPager.getAdapter()).clearItems();
        }

        viewPager = null;
    }

    @Override
    protected void prepareResume() {
        RelativeLayout layout = getActivity().findViewById(R.id.fragment_content_layout);
        // Detaching the pager lets showContent add it again, and makes the slide task wait until
        // it is attached.
        if(viewPager != null)
            ((FrameLayout)layout.findViewById(R.id.fragment_content_layout_viewpagerholder)).removeView(viewPager);
    }

    @Override
    protected void loadContent() {
        // Expected order: index 0 is the title, index 1 is either a ListItem (cast to ContentItem)
        // or an object whose text is the URL, and index 2 is an optional Boolean; when the list is
        // empty, the values from the last load are kept.
        if(pendingItems.size() > 0) {
            title = pendingItems.get(0).toString();
            if(pendingItems.get(1) instanceof ListItem) // If preloaded item
                content = (ContentItem) pendingItems.get(1); // Set preloaded ContentItem
            else
                url = pendingItems.get(1).toString(); // Set url string
            if(pendingItems.size() > 2) // If 3rd parameter supplied
                showTitle = (Boolean)pendingItems.get(2);
        }
        MainActivity.getInstance().getHeadFragment().setHeadline(title);

        // With no URL, the content must already be set, either from the pending items or from an
        // earlier load.
        if(url == null)
            showContent(true);
        else {
            // Balanced by setLoading(false) at the start of the callback, before parsing, so the
            // counter drops even when parsing fails.
            MainActivity.getInstance().getHeadFragment().setLoading(true);
            DataLoader.readUrlContent(url, true, null, new Callback1<String>() {
                @Override
                public void invoke(String jsonStr) {
                    MainActivity.getInstance().getHeadFragment().setLoading(false);
                    try {
                        // The response must be a JSON object with an "item" object.
                        content = new ContentItem(new JSONObject(jsonStr).getJSONObject("item"));
                        // The order matters: all data-src first become src, then every "<img src"
                        // becomes "<img data-src"; e.g. "<img data-src=a>" turns into "<img
                        // src=a>" and then back into "<img data-src=a>".
                        content.introText = content.introText.replaceAll("data-src", "src");
                        content.introText = content.introText.replaceAll("<img src", "<img data-src");
                        showContent(false);
                    } catch (Exception ex) {
                        // On failure the error is only logged and nothing is shown.
                        Logger.errorWithException(ContentFragment.class.getSimpleName(), "doStuff", ex);
                    }
                }
            });
        }
    }
}
