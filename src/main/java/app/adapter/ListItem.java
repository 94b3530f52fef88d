/*
 * One row of a list: it names its layout and image URL and binds itself to a row view. On click it
 * calls its listener if one is set, or else onDefaultClick; sizes default to 0.
 */
package app.adapter;

import android.view.View;

import app.callback.Callback1;

import java.util.List;

public abstract class ListItem {
    private Callback1<ListItem> listener;

    public ListItem(int capacity) {
        listener = null;
    }

    /**
     * Called with imageKey 0 from getView, where returning 1 requests an image, and again with 1
     * and the loaded Bitmap as payload once it arrives.
     */
    public abstract int bindView(View convertView, int imageKey, List<Object> data, Object... payload);

    public void performClick() {
        if (listener != null) {
            listener.invoke(this);
        } else {
            onDefaultClick();
        }
    }

    public abstract String getImageUrl();

    public int getMaxSize() {
        return 0;
    }

    public abstract int getLayoutId();

    public int getHeight() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    protected abstract void onDefaultClick();
}
