/*
 * Builds an Html.ImageGetter that appends each image source to baseUrl and downloads it on the
 * calling thread. It sizes the image for the screen: fullWidth stretches it to screen width minus
 * margin, otherwise it is only scaled down when wider than that.
 */
package app.core;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class HtmlImages {
    public static Html.ImageGetter createImageGetter(final Resources resources, final int margin, final int offsetY,
                                                     final String baseUrl, final boolean fullWidth) {
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                String url = baseUrl + source;
                Logger.verbose("HtmlImageGetter", "(Spanned)TextDrawable: " + url);
                Drawable drawable = new BitmapDrawable(resources, DataLoader.downloadImage(url, false, 0, 0));
                int width = AppUtils.screenWidth - margin;
                int height = drawable.getIntrinsicHeight();
                boolean resize = fullWidth;
                if (!resize) {
                    if (drawable.getIntrinsicWidth() <= width) {
                        width = drawable.getIntrinsicWidth();
                    } else {
                        resize = true;
                    }
                }
                if (resize) {
                    // Example: screen 1080 and margin 40 give 1040; a 2080x600 image gets height
                    // 600 * 0.5 = 300, while a 500x400 image without fullWidth stays 500x400.
                    height = (int) (height * ((float) width / drawable.getIntrinsicWidth()));
                }

                // offsetY moves both top and bottom, so the height is kept.
                drawable.setBounds(0, offsetY, width, offsetY + height);
                return drawable;
            }
        };
    }
}
