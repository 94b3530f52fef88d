/*
 * Keeps a process-wide map of named values of mixed types and runs the app's start-up wiring. init
 * must run before the helpers it configures are used. It switches logging by the debug flag and
 * hands the context to AppUtils, NetworkUtils and DataLoader. It starts location updates only when
 * asked.
 */
package app.adapter;

import app.core.AppUtils;
import app.core.DataLoader;
import app.core.LocationHelper;
import app.core.Logger;
import app.core.NetworkUtils;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class AppData {
    private static HashMap<String, Object> data;

    static {
        data = new HashMap<String, Object>();
    }

    public static Float getFloat(String key) {
        // A missing key gives null; a value stored under another type throws ClassCastException.
        return (Float) data.get(key);
    }

    public static Integer getInteger(String key) {
        return (Integer) data.get(key);
    }

    public static String getString(String key) {
        return (String) data.get(key);
    }

    public static void put(String key, Object value) {
        data.put(key, value);
    }

    public static void init(Context context, boolean debug, boolean location, int screenFlags, double ratioXMin,
                            double ratioYMin, String compositeFolder, String pathLocalDocuments) {
        // Set first so the info lines below already follow the debug flag.
        Logger.setEnabled(debug);
        Logger.info("BaseAppData", "---------------------");
        Logger.info("BaseAppData", "init");

        AppUtils.init(context);

        if (location) {
            LocationHelper.enableUpdates(context);
        }

        NetworkUtils.setContext(context);

        DataLoader.setContext(context);
        DataLoader.setDebug(debug);

        String pathSDCard = null;
        DataLoader.CacheFile fileSdCard = DataLoader.createFile("", "", true, false);
        if (fileSdCard != null) {
            pathSDCard = "file:///" + fileSdCard + File.separator;
        } else {
            // A null storage file is only logged; init still finishes.
            Logger.error(AppData.class.getSimpleName(), "PATHSDCARD IS NULL");
        }

        Logger.info("BaseAppData", "/init");
    }
}
