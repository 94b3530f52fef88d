/*
 * Parses a JSON feed into ContentItems added to this list and keeps the site URL that every item
 * uses to resolve relative image and link paths.
 */
package de.norlemex.blockhaus.items;

import app.adapter.ItemList;
import app.core.Logger;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentList extends ItemList {
  /**
   * Static, so the most recently parsed list sets it for all items.
   */
  private static String siteUrl;

  public ContentList(Context context, String json) {
    super(0, context);

    // A failure anywhere is logged and stops parsing, keeping the items added so far.
    try {
      JSONObject root = new JSONObject(json);
      root.getJSONObject("category").getString("name");
      siteUrl = root.getJSONObject("site").getString("url");
      // Drops one trailing slash, so "site/" becomes "site".
      if (siteUrl.charAt(siteUrl.length() - 1) == '/') {
        siteUrl = siteUrl.substring(0, siteUrl.length() - 1);
      }
      JSONArray items = root.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        addItem(new ContentItem(items.getJSONObject(i)));
      }
    } catch (Exception e) {
      Logger.errorWithException(ContentList.class.getSimpleName(), "LWList", e);
    }
  }

  public static String getSiteUrl() {
    return siteUrl;
  }
}
