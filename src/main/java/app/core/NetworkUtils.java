package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import app.adapter.AppData;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    private static Context appContext = null;

    @SuppressLint("MissingPermission")
    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Tests if the host server is reachable by sending a HEAD request to the specified url path
     * and waiting for the result.
     *
     * @param urlPath String
     * @return true if the server answered with response code 200
     */
    @SuppressLint("NewApi")
    public static boolean makeUrlTest(String urlPath) {
        try {
            // get() blocks the caller until the HEAD request has finished. Any failure, including
            // interruption, is logged and gives false.
            return AppUtils.executeAsyncTask(new UrlTestTask(), false, new String[]{urlPath}).get();
        } catch (Exception exception) {
            Logger.errorWithException(NetworkUtils.class.getSimpleName(), "makeUrlTest", exception);
            return false;
        }
    }

    static private class UrlTestTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            try {
                HttpURLConnection connect = (HttpURLConnection) new URL(args[0]).openConnection();
                connect.setRequestMethod("HEAD");
                connect.setConnectTimeout(20000);
                // When credentials are stored under url_auth, they are Base64-encoded without line
                // breaks and sent as a basic Authorization header.
                if (AppData.getString("url_auth") != null) {
                    String auth = "basic " + Base64.encodeToString(AppData.getString("url_auth").getBytes(), Base64.NO_WRAP);
                    connect.setRequestProperty("Authorization", auth);
                }
                // Only exactly 200 counts as reachable. Redirects, 204 and every other code return
                // false.
                return (connect.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                Logger.info(NetworkUtils.class.getSimpleName(), "URL_Test: " + args[0]);
                Logger.errorWithException(NetworkUtils.class.getSimpleName(), "URL_Test", e);
                return false;
            }
        }
    }
}
