/*
 * Feeds ListItems from an ItemList into an AdapterView and loads their images off the UI thread.
 * getView inflates or recycles a row, keeps a ViewHolder in the view's tag and calls bindView with
 * image key 0. A result of 1 queues the holder for the single ImageLoadThread, which loads a
 * bitmap per holder and posts bindView with key 1 back on the main looper. The paused flag and the
 * holder's current position decide whether work and results are still wanted.
 */
package app.adapter;

import app.core.AppUtils;
import app.core.DataLoader;
import app.core.Logger;
import app.image.ImageLoader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {
    private class ImageLoadThread extends Thread {
        // Filled on the UI thread while this thread drains it.
        private List<ViewHolder> queue = Collections.synchronizedList(new ArrayList<ViewHolder>());

        public ImageLoadThread(Context context, ViewHolder holder) {
            add(holder);
            // Started only after the first holder is queued, so the first hasWork check finds work
            // instead of ending the thread at once.
            start();
        }

        /**
         * Runs on the main looper because bindView touches views; the bitmap is dropped if the
         * adapter paused or the view was recycled for another position in the meantime.
         */
        private void postBitmap(final ViewHolder holder, final int position, final Bitmap bmp) {
            handler.post(new Runnable() {
                public void run() {
                    if (!BaseListAdapter.this.paused && holder.position == position) {
                        dataSet.getItem(holder.position).bindView(holder.view, 1, dataSet.objects, bmp);
                    }
                }
            });
        }

        public void add(ViewHolder holder) {
            queue.add(holder);
        }

        /**
         * Stops when the queue empties, the list becomes empty or the adapter is paused. The check
         * and clearing loaderThread share the adapter's lock with enqueueImage, so no holder is
         * queued on a thread that has finished; the next enqueueImage starts a new thread.
         */
        private boolean hasWork() {
            synchronized (BaseListAdapter.this) {
                if (this.queue.size() > 0 && getCount() != 0 && !BaseListAdapter.this.paused) {
                    return true;
                }
                BaseListAdapter.this.loaderThread = null;
                return false;
            }
        }

        public void run() {
            while (hasWork()) {
                // The head stays queued while its image loads, so a repeat enqueue of the same
                // holder can be found by the scan below.
                ViewHolder holder = this.queue.get(0);
                if (holder != null) {
                    // Captured before the slow load; if the row is recycled meanwhile,
                    // holder.position changes and postBitmap drops this result.
                    int position = holder.position;
                    ListItem listItem = BaseListAdapter.this.dataSet.getItem(position);
                    String url = listItem.getImageUrl();
                    Logger.info("BaseListAdapter", "ImageUrl: " + url);
                    Bitmap bitmap = null;
                    if (!url.isEmpty()) {
                        bitmap = loadBitmap(listItem);
                    } else if (this.queue.size() == 1) {
                        AppUtils.sleep(25);
                    }

                    // Continuing skips the removal at the end of the loop; the next hasWork sees
                    // paused, ends the thread and leaves this queue behind.
                    if (BaseListAdapter.this.paused) {
                        continue;
                    }

                    // Drop the head while the same holder is queued again further back
                    boolean test = false;
                    int i = 1;
                    while (i < this.queue.size()) {
                        // Example: for queue [A, B, A], i=1 does not match and i=2 does, so the
                        // head is removed and the scan restarts on [B, A], which holds no repeat;
                        // A is loaded again from its later entry.
                        if (this.queue.get(0) == this.queue.get(i)) {
                            this.queue.remove(0);
                            i = 0;
                            test = true;
                        }
                        i++;
                    }
                    // The stale head was already removed above, so the removal at the end of the
                    // loop must be skipped.
                    if (test) {
                        continue;
                    }
                    if (BaseListAdapter.this.paused) {
                        continue;
                    }
                    postBitmap(holder, position, bitmap);
                }
                this.queue.remove(0);
            }
        }
    }

    /**
     * Stored in its row view's tag; position and payloads are rewritten each time the row is
     * reused.
     */
    public class ViewHolder {
        public Object[] payloads;
        public int position;
        public View view;

        private ViewHolder(View view, int position) {
            this.view = view;
            this.position = position;
        }
    }

    protected Context context;
    protected ItemList dataSet;
    /**
     * Bound to the main looper, so posted bind calls run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private LayoutInflater inflater;
    private ImageLoadThread loaderThread = null;
    /**
     * While true, recycled rows are returned unbound, the loader thread stops and pending bitmaps
     * are dropped.
     */
    protected boolean paused = false;

    /**
     * Registers itself as the view's adapter and forwards item clicks to the ListItem at that
     * position, so construction alone attaches it.
     */
    public BaseListAdapter(AdapterView listView, ItemList dataSet) {
        this.dataSet = dataSet;
        this.context = listView.getContext();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseListAdapter.this.dataSet.getItem(position).performClick();
            }
        });
        listView.setAdapter(this);
    }

    /**
     * Called for new and recycled rows after position is set and payloads cleared, so it can
     * refill payloads before bindView runs.
     */
    protected abstract void bindHolder(ViewHolder holder);

    /**
     * Blocks the loader thread: gets the cached file from ImageLoader, passing getMaxSize as the
     * width, then decodes it at the item's width and height.
     */
    protected Bitmap loadBitmap(ListItem listItem) {
        return DataLoader.loadImage(ImageLoader.getInstance().getImage(
                listItem.getImageUrl(), false, listItem.getMaxSize()), listItem.getWidth(), listItem.getHeight());
    }

    public int getCount() {
        return dataSet.getCount();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // An empty list returns convertView untouched, which may be null; a paused adapter
            // returns a recycled view untouched and still builds a missing one.
            if (getCount() == 0) {
                return convertView;
            }
            if (this.paused && convertView != null) {
                return convertView;
            }
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(this.dataSet.getItem(position).getLayoutId(), null);
                holder = new ViewHolder(convertView, position);
                bindHolder(holder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.position = position;
                holder.payloads = null;
                bindHolder(holder);
            }

            Logger.info("BaseListAdapter", "Item - position: " + position);

            // Key 0 is the first bind; a return of 1 asks for an image, which later arrives
            // through a second bind with key 1.
            if (this.dataSet.getItem(holder.position).bindView(
                    holder.view, 0, this.dataSet.objects, holder.payloads) == 1) {
                enqueueImage(this.context, holder);
            }
        } catch (Exception e) {
            Logger.errorWithException("BaseListAdapter", "getView", e);
        }

        return convertView;
    }

    protected synchronized void enqueueImage(Context context, ViewHolder holder) {
        if (this.loaderThread == null) {
            this.loaderThread = new ImageLoadThread(context, holder);
            return;
        }
        this.loaderThread.add(holder);
    }
}
