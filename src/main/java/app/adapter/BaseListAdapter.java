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

public abstract class BaseListAdapter extends BaseAdapter {
    private class ImageLoadThread extends Thread {
        private ArrayList<ViewHolder> queue = new ArrayList<>();

        public ImageLoadThread(Context context, ViewHolder holder) {
            add(holder);
            start();
        }

        /**
         * Runs on the main looper because bindView touches views; the bitmap is dropped if the
         * adapter paused in the meantime.
         */
        private void postBitmap(final ViewHolder holder, final Bitmap bmp) {
            handler.post(new Runnable() {
                public void run() {
                    if (!BaseListAdapter.this.paused) {
                        dataSet.getItem(holder.position).bindView(holder.view, 1, dataSet.objects, bmp);
                    }
                }
            });
        }

        public void add(ViewHolder holder) {
            queue.add(holder);
        }

        public void run() {
            // Stops when the queue empties, the list becomes empty or the adapter is paused.
            while (this.queue.size() > 0 && getCount() != 0 && !BaseListAdapter.this.paused) {
                ViewHolder holder = this.queue.get(0);
                if (holder != null) {
                    ListItem listItem = BaseListAdapter.this.dataSet.getItem(holder.position);
                    String url = listItem.getImageUrl();
                    Logger.info("BaseListAdapter", "ImageUrl: " + url);
                    Bitmap bitmap = null;
                    if (!url.isEmpty()) {
                        bitmap = loadBitmap(listItem);
                    } else if (this.queue.size() == 1) {
                        AppUtils.sleep(25);
                    }

                    if (BaseListAdapter.this.paused) {
                        break;
                    }

                    // Drop the head while the same holder is queued again further back
                    boolean test = false;
                    int i = 1;
                    while (i < this.queue.size()) {
                        if (this.queue.get(0) == this.queue.get(i)) {
                            this.queue.remove(0);
                            // Reset to 0 so that after i++ the scan restarts at 1 against the new
                            // head. With [A, A, B] the first A is dropped, its loaded bitmap is
                            // discarded, and the later A is loaded again.
                            i = 0;
                            test = true;
                        }
                        i++;
                    }
                    if (test) {
                        continue;
                    }
                    if (BaseListAdapter.this.paused) {
                        break;
                    }
                    postBitmap(holder, bitmap);
                }
                // Also removes null holders, which are skipped.
                this.queue.remove(0);
            }
            // Cleared on exit so the next enqueueImage starts a new thread.
            BaseListAdapter.this.loaderThread = null;
        }
    }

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
    private Handler handler = new Handler(Looper.getMainLooper());
    private LayoutInflater inflater;
    private ImageLoadThread loaderThread = null;
    protected boolean paused = false;

    /**
     * Creating the adapter also attaches it to listView and routes item clicks to
     * ListItem.performClick.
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

    protected abstract void bindHolder(ViewHolder holder);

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
            // An empty list or a paused adapter returns convertView untouched, which may be null.
            if (getCount() == 0) {
                return convertView;
            }
            if (this.paused) {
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
                // A recycled view takes the new position and loses payloads from its previous item
                // before rebinding.
                holder.position = position;
                holder.payloads = null;
                bindHolder(holder);
            }

            Logger.info("BaseListAdapter", "Item - position: " + position);

            if (this.dataSet.getItem(holder.position).bindView(
                    holder.view, 0, this.dataSet.objects, holder.payloads) == 1) {
                enqueueImage(this.context, holder);
            }
        } catch (Exception e) {
            Logger.errorWithException("BaseListAdapter", "getView", e);
        }

        return convertView;
    }

    protected void enqueueImage(Context context, ViewHolder holder) {
        if (this.loaderThread == null) {
            this.loaderThread = new ImageLoadThread(context, holder);
            return;
        }
        this.loaderThread.add(holder);
    }
}
