/*
 * Builds one list entry from a JSON object of a content feed and shows it either as a list row or
 * as a full page. The constructor reads the title, intro HTML, image paths, gallery and name/value
 * extra fields. bindView fills the row in two stages: first text and a visible progress indicator
 * (type 0), then the loaded bitmap with rounded corners. A click pushes a ContentFragment carrying
 * the current headline and this item. renderContent lays out the intro and extra fields as styled
 * text, turns links into navigation and sends iframe markup to a web view. Image and link paths
 * are resolved against the site URL that ContentList stores statically, so a ContentList must be
 * parsed first.
 */
package de.norlemex.blockhaus.items;

import app.adapter.JsonData;
import app.adapter.ListItem;
import app.core.AppUtils;
import app.core.DataLoader;
import app.core.HtmlImages;
import app.core.Logger;
import app.fragment.BaseFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.requisites.views.PrepWebView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norlemex.blockhaus.MainActivity;
import de.norlemex.blockhaus.R;
import de.norlemex.blockhaus.fragments.ContentFragment;
import de.norlemex.blockhaus.fragments.WebContentFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class ContentItem extends ListItem {
	/**
	 * Shared by all instances and incremented on each type-0 bind, so successive binds alternate
	 * between two background selectors; the parity follows bind order, not list position.
	 */
	private static int alternateCounter = 0;
	
  public String title;
  public String introText;
  public String smallImageUrl;
  /**
   * Holds the medium image first, when present, followed by the gallery entries in feed order.
   */
  private ArrayList<String> imageUrls = null;
  /**
   * Stays null when the feed has no extra_fields or it is JSON null; renderContent tests for that.
   */
  ArrayList<ExtraField> extraFields = null;

  /**
   * Any JSON error is logged and stops parsing, leaving the fields read so far set and the rest at
   * their defaults.
   */
  public ContentItem(JSONObject json) {
    super(0);
    try {
      JsonData.optInt(json, "id");
      title = markTrademark(JsonData.optString(json, "title"));
      introText = markTrademark(JsonData.optString(json, "introtext"));
      // The intro arrives with entity-escaped markup; these replacements restore tags, quotes and
      // spaces so Html.fromHtml later sees real tags, e.g. "&lt;p&gt;Hi&lt;/p&gt;" becomes
      // "<p>Hi</p>".
      introText = introText.replaceAll("&lt;", "<");
      introText = introText.replaceAll("&gt;", ">");
      introText = introText.replaceAll("&quot;", "\"");
      introText = introText.replaceAll("&nbsp;", " ");
      smallImageUrl = JsonData.optString(json, "imageSmall");
      String mediumImageUrl = JsonData.optString(json, "imageMedium");


      imageUrls = new ArrayList<String>();
      if (mediumImageUrl != null && !mediumImageUrl.isEmpty()) {
        imageUrls.add(mediumImageUrl);
      }
      // isNull is true both for a missing key and an explicit JSON null, so either case skips the
      // gallery.
      if (!json.isNull("json_gallery")) {
        JSONArray gallery = json.getJSONArray("json_gallery");
        for (int i = 0; i < gallery.length(); i++) {
          imageUrls.add(gallery.getString(i));
        }
      }
      if (!json.isNull("extra_fields")) {
        extraFields = new ArrayList<ExtraField>();
        JSONArray extraFieldsJson = json.getJSONArray("extra_fields");
        for (int i = 0; i < extraFieldsJson.length(); i++) {
          JSONObject extraFieldJson = extraFieldsJson.getJSONObject(i);
          ExtraField extraField = new ExtraField();
          // getString throws on a missing name or value, which aborts the rest of parsing through
          // the catch below.
          extraField.name = extraFieldJson.getString("name");
          extraField.value = extraFieldJson.getString("value");
          extraFields.add(extraField);
        }
      }
    } catch (Exception e) {
      Logger.errorWithException(ContentItem.class.getSimpleName(), "LWItem", e);
    }
  }
	
	/**
	 * Wraps every registered mark in small superscript HTML so it renders raised after HTML
	 * parsing, e.g. "Foo®" becomes "Foo<small><sup>®</sup></small>".
	 */
	public static String markTrademark(String title) {
		return title.replaceAll("®", "<small><sup>®</sup></small>");
	}
	
	@Override
	public String getImageUrl() {
		// The small image path is appended to the site URL directly, with no separator added.
		return getBaseUrl() + smallImageUrl;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.data_item;
	}

	@Override
	public int getWidth() {
		return AppUtils.percentOfWidth(AppUtils.getFloatResource(R.dimen.list_item_imagewidth) );
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int bindView(View view, int type, List<Object> payloads, Object... params) {
		if (type == 0) {
			if (++alternateCounter % 2 == 0)
				AppUtils.setBackground(view.findViewById(R.id.data_item_layout), AppUtils.loadDrawable(R.drawable.data_list_selector));
			else
				AppUtils.setBackground(view.findViewById(R.id.data_item_layout), AppUtils.loadDrawable(R.drawable.data_list_selector2));
			ImageView image = (ImageView)view.findViewById(R.id.data_item_imagelayout_image);
			// Clearing the image and showing the progress view keeps a reused row from showing
			// another item's picture until its own arrives.
			image.setImageBitmap(null);
			view.findViewById(R.id.data_item_imagelayout_progress).setVisibility(View.VISIBLE);

			((TextView)view.findViewById(R.id.data_item_title)).setText(AppUtils.fromHtml(getTitle()));

			// The intro is parsed once to plain text, dropping its markup, then marks are wrapped
			// again before a second parse, so the row shows a plain preview with only the mark
			// styled.
			String text = markTrademark(AppUtils.fromHtml(introText).toString());

			((TextView)view.findViewById(R.id.data_item_text)).setText(AppUtils.fromHtml(text));
		} else {
			Bitmap bitmap = (Bitmap) params[0];
			// A null bitmap leaves the progress indicator showing.
			if (bitmap == null)
				return 1;
			// The source bitmap is recycled right after rounding (10 dp converted to pixels), so
			// only the rounded copy may be used afterwards.
			Bitmap rounded = DataLoader.roundBitmap(bitmap, AppUtils.dpToPx(10.0f));
			bitmap.recycle();
			view.findViewById(R.id.data_item_imagelayout_progress).setVisibility(View.GONE);
			if (params.length > 0 && params[0] != null) {
				((ImageView)view.findViewById(R.id.data_item_imagelayout_image)).setImageBitmap(rounded);
			}
		}
		return 1;
	}
	
	@Override
	protected void onDefaultClick() {
		MainActivity activity = MainActivity.getInstance();
		BaseFragment fragment = new ContentFragment();
    // Pending items go in order: the current headline, then this item.
    fragment.addPendingItem(activity.getHeadFragment().getHeadline());
		fragment.addPendingItem(this);
		activity.getNavigator().pushFragment(fragment);
	}

  public void renderContent(Context context, ViewGroup page) {
    StringBuilder builder = new StringBuilder();
    builder.append(introText);
    if (extraFields != null) {
      // Extra fields become a bold-label paragraph; name "Size" with value "4 m" gives
      // "<b>Size:</b> 4 m<br />".
      builder.append("<br /><p>");
      for (int i = 0; i < extraFields.size(); i++) {
        builder.append("<b>");
        builder.append(extraFields.get(i).name);
        builder.append(":</b> ");
        builder.append(extraFields.get(i).value);
        builder.append("<br />");
      }
      builder.append("</p>");
    }
    // Iframes are cut out of the text and shown in the web view instead
    int insertAt = 0;
    String iframe = "";
    // Each pass copies the next iframe whole into iframe and deletes it from the builder; insertAt
    // is not advanced because the deletion pulls the following text to that position. Several
    // iframes end up concatenated in one string.
    while ((insertAt = builder.indexOf("<iframe", insertAt)) != -1) {
      // 9 is the length of "</iframe>", so the end index lands just after the closing tag.
      int iframeEnd = builder.indexOf("</iframe>", insertAt) + 9;
      iframe += builder.substring(insertAt, iframeEnd);
      builder = builder.delete(insertAt, iframeEnd);
    }
    // Tags the platform parser leaves to the handler, here ul and li, are turned into bullets by
    // ListTagHandler.
    Spanned spanned = Html.fromHtml(builder.toString(), HtmlImages.createImageGetter(page.getResources(), 0, 0, "", true), new ListTagHandler());
    SpannableStringBuilder spannedLinks = new SpannableStringBuilder(spanned);
    // The spans are collected before the loop, so replacing them does not disturb the iteration.
    final URLSpan[] spans = spannedLinks.getSpans(0, spannedLinks.length(), URLSpan.class);
    for (final URLSpan span : spans) {
      int start = spannedLinks.getSpanStart(span);
      int end = spannedLinks.getSpanEnd(span);
      int flags = spannedLinks.getSpanFlags(span);
      ClickableSpan clickable = new ClickableSpan() {
        public void onClick(View view) {
          Logger.info(ContentItem.class.getSimpleName(), "onClick: " + span.getURL());
          // A relative link is resolved against the site
          String url = span.getURL().contains("://") ? span.getURL() : getBaseUrl() + File.separator + span.getURL();
          // A link containing ".pdf" anywhere goes to an external viewer through ACTION_VIEW;
          // every other link opens in a WebContentFragment given the headline and the resolved
          // URL.
          if (span.getURL().contains(".pdf")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            MainActivity.getInstance().startActivity(intent);
          } else {
            BaseFragment fragment = new WebContentFragment();
            fragment.addPendingItem(MainActivity.getInstance().getHeadFragment().getHeadline());
            fragment.addPendingItem(url);
            MainActivity.getInstance().getNavigator().pushFragment(fragment);
          }
        }
      };
      // The clickable span takes the original range and flags before the URLSpan is removed, so
      // the link keeps its place but clicks reach onClick above.
      spannedLinks.setSpan(clickable, start, end, flags);
      spannedLinks.removeSpan(span);
    }
    TextView textView = (TextView) page.findViewById(R.id.fragment_content_layout_text);
    textView.setText(spannedLinks);
    // Without LinkMovementMethod a TextView does not dispatch clicks to ClickableSpans.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    try {
      // The web view sits in the page's parent, not in the page; a failed lookup or cast is only
      // logged and the text stays shown.
      RelativeLayout webViewLayout = (RelativeLayout) ((ViewGroup) page.getParent()).findViewById(R.id.fragment_content_layoutwebview);
      webViewLayout.setVisibility(View.VISIBLE);
      PrepWebView view = (PrepWebView) webViewLayout.findViewById(R.id.fragment_content_layoutwebview_webview);
      view.getSettings().setUseWideViewPort(false);
      // The web view is made visible and loaded even when no iframe was found, in which case it
      // gets an empty string.
      view.setInitialScale(185);
      view.loadData(iframe, "text/html", "UTF-8");
    } catch (Exception e) {
      Logger.errorWithException(ContentItem.class.getSimpleName(), "getContentView", e);
    }
  }

  /**
   * A closing ul adds a line break and each opening li starts a new line with a tab and bullet;
   * other tags are ignored.
   */
  private class ListTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
      if(tag.equals("ul") && !opening) output.append("\n");
      if(tag.equals("li") && opening) output.append("\n\t• ");
    }
  }

  private class ExtraField {
    String name;
    String value;
  }
	
	public String getBaseUrl() {
    return ContentList.getSiteUrl();
  }
	
	/**
	 * Returns null rather than an empty array when there are no images, so callers must check.
	 */
	public String[] getGalleryUrls() {
		if (imageUrls.size() == 0) {
			return null;
		}
		String[] result = new String[imageUrls.size()];
		return imageUrls.toArray(result);
	}

  public String getTitle() {
    return title;
  }
}
