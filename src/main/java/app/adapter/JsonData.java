/*
 * Base for lists built from JSON, with helpers that read one field. An absent or JSON-null key
 * quietly gives -1 or null, and a value that cannot be converted logs a warning and gives the same
 * default.
 */
package app.adapter;

import app.core.Logger;

import org.json.JSONObject;

public abstract class JsonData extends ItemList {
    public static int optInt(JSONObject object, String key) {
        try {
            if (!object.isNull(key)) {
                return object.getInt(key);
            }
        } catch (Exception e) {
            Logger.warn("JsonData", "getInt-" + key);
        }
        return -1;
    }

    public static String optString(JSONObject object, String key) {
        try {
            if (!object.isNull(key)) {
                return object.getString(key);
            }
        } catch (Exception e) {
            Logger.warn("JsonData", "getString-" + key);
        }
        return null;
    }

    protected JsonData() {
        super(0, null);
    }
}
