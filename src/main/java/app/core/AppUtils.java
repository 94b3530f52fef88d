/*
 * Static Android helpers that share a context and screen metrics recorded by init, so init must
 * run before any helper that reads resources or screen size. Other helpers branch on the SDK level
 * where platform calls differ. The rest build dialogs and notifications, close streams and log
 * their failures, and start AsyncTasks on a chosen executor.
 */
package app.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    /**
     * Set only by init; helpers that read resources through it throw NullPointerException before
     * then.
     */
    private static Context appContext;

    /**
     * Captured at init and not updated unless init runs again.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;
    public static int screenDensityDpi;
    public static int statusBarHeight;

    private AppUtils() {
    }

    /**
     * An interruption is logged and the sleep ends early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            Logger.errorWithException(AppUtils.class.getSimpleName(), "Sleep", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        // Must match the channel id given to the builder in showNotification.
        final String id = "0";
        final String name = "Notification Channel";
        final String description = "Notification Channel created";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Android keeps an existing channel with the same id, so repeating this on each
        // notification does not add channels.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * With onPreExecute set, each call gets its own pool (10 core threads, up to 80, queue of 80),
     * so the task does not wait behind others on the serial default executor. Its threads end
     * after 10 s without work.
     */
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeAsyncTask(
            AsyncTask<Params, Progress, Result> asyncTask, boolean onPreExecute, Params... params) {
        try {
            // Otherwise the task runs on AsyncTask's default executor.
            if (onPreExecute && AppUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        10, 80, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(80));
                executor.allowCoreThreadTimeOut(true);
                return asyncTask.executeOnExecutor(executor, params);
            }
            return asyncTask.execute(params);
        } catch (Exception e) {
            Logger.errorWithException(AppUtils.class.getSimpleName(), "execAsyncTask", e);
            // Any failure, such as executing a task a second time, is logged and rethrown as
            // NullPointerException.
            throw new NullPointerException("execAsyncTask...");
        }
    }

    @SuppressLint("NewApi")
    public static Spanned fromHtml(String source) {
        // FROM_HTML_MODE_LEGACY keeps the block spacing of the older one-argument call.
        if (isSdkAtLeast(Build.VERSION_CODES.N)) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Example: 16 dp at density 2.0 gives 32 px; the cast truncates fractions, so 10.5 px becomes
     * 10.
     */
    public static int dpToPx(float dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                appContext.getResources().getDisplayMetrics());
    }

    /**
     * percent is a fraction: 0.25 of a 1920 px height gives 480, truncated toward zero.
     */
    public static int percentOfHeight(float percent) {
        return (int) (screenHeight * percent);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Drawable loadDrawable(int resource) {
        // Lollipop and later take a theme argument; null means no theme.
        if (isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return appContext.getResources().getDrawable(resource, null);
        }
        return appContext.getResources().getDrawable(resource);
    }

    public static float getFloatResource(int resource) {
        TypedValue outValue = new TypedValue();
        // resolveRefs true follows resource references to the final value before it is read as a
        // float.
        appContext.getResources().getValue(resource, outValue, true);
        return outValue.getFloat();
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int percentOfWidth(float percent) {
        return (int) (screenWidth * percent);
    }

    public static void init(Context context) {
        appContext = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDensity = displayMetrics.density;
        screenDensityDpi = displayMetrics.densityDpi;

        // Looked up by name among the platform's dimens; an id of 0 means not found and leaves the
        // height at 0.
        int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = statusBarHeightId > 0 ? context.getResources().getDimensionPixelSize(statusBarHeightId) : 0;

        Logger.info(AppUtils.class.getSimpleName(), "Screen_Width - " + Integer.toString(screenWidth));
        Logger.info(AppUtils.class.getSimpleName(), "Screen_Height - " + Integer.toString(screenHeight));
        Logger.info(AppUtils.class.getSimpleName(), "Screen_Density - " + Float.toString(screenDensity));
        Logger.info(AppUtils.class.getSimpleName(), "Screen_DensityDpi - " + Integer.toString(screenDensityDpi));
        Logger.info(AppUtils.class.getSimpleName(), "Screen_xdpi - " + Float.toString(displayMetrics.xdpi));
        Logger.info(AppUtils.class.getSimpleName(), "Screen_ydpi - " + Float.toString(displayMetrics.ydpi));
        Logger.info(AppUtils.class.getSimpleName(), "StatusBar_Height - " + Integer.toString(statusBarHeight));
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void showDialog(Context context,
                                  String title, String message,
                                  String[] buttons, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        // Up to three labels map by index to positive, negative and neutral buttons; further
        // labels are ignored, and a null or empty array gives no buttons.
        if (buttons != null && buttons.length > 0) {
            if (listener == null) {
                // Without a listener, clicks are only logged; the button still closes the dialog.
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.info(AppUtils.class.getSimpleName(), "which: " + which);
                    }
                };
            }

            builder.setPositiveButton(buttons[0], listener);
            if (buttons.length > 1) {
                builder.setNegativeButton(buttons[1], listener);
            }
            if (buttons.length > 2) {
                builder.setNeutralButton(buttons[2], listener);
            }
        }

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        builder.create().show();
    }

    public static void showNotification(PendingIntent pendingIntent, Context context,
                                        int smallIcon, String title, String body, int id) {
        // Channels exist only from Android O; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "0")
                        .setSmallIcon(smallIcon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A later notification with the same id replaces this one.
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * A null stream throws NullPointerException inside the try and is logged like a close failure.
     */
    public static void closeInputStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception e) {
            Logger.errorWithException(AppUtils.class.getSimpleName(), "streamClose", e);
        }
    }

    public static void closeOutputStream(OutputStream outputStream) {
        try {
            outputStream.close();
        } catch (Exception e) {
            Logger.errorWithException(AppUtils.class.getSimpleName(), "streamClose", e);
        }
    }

    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }
}
