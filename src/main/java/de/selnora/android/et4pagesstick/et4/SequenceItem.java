/*
 * Describes one entry of a display sequence, with its type, URL, caption texts and a free-form
 * options map. Factory methods set the type and URL, and the typed option getters read options
 * with a fallback to a static defaults map. Static helpers turn an item into the resized image
 * URL, the QR code image URL or a detail URL without gallery.
 */
package de.selnora.android.et4pagesstick.et4;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;

import java.util.HashMap;
import java.util.Map;

public class SequenceItem {

    /**
     * Values for type; the factories here produce image, web and video items.
     */
    public static String TYPE_IMAGE = "image";
    public static String TYPE_WEB = "web";
    public static String TYPE_VIDEO = "video";
    public static String TYPE_QUERY = "query";

    public static String FLAG_VIDEO = "video";

    /**
     * Option keys read through the getOption methods; only O_USE_LOCATION has a default.
     */
    public static String O_USE_LOCATION = "use-location";
    public static String O_USE_TERMINAL = "use-terminal";
    public static String O_DURATION = "duration";
    public static String O_ANIMATE = "animate";
    public static String O_SHUFFLE = "shuffle";
    public static String O_CACHE_VIDEO = "cache-video";
    public static String O_SHOW_LOGO = "show-logo";
    public static String O_SHOW_QRCODE = "show-qrcode";

    /**
     * Fallback for keys that an item's own options lack. Only use-location is set, to true, so
     * getOptionBool(O_USE_LOCATION, false) is true unless the item overrides it.
     */
    private static Map<String, Object> defaultOptions = new HashMap<>();
    static {
        defaultOptions.put(O_USE_LOCATION, true);
    }

    public String type;
    public String url;

    public String title;
    public String subtitle;
    public String copyright;
    public String detailsUrl;
    public String shortDetailsUrl;

    public MetaParameters meta;

    public Map<String, Object> options;

    public static class MetaParameters {
        String type;
        String mode;
        String q;
        String predefined;
        int limit;
        String sort;
    }

    public static SequenceItem newImage(
            String url,
            String title,
            String subtitle,
            String copyright,
            String detailsUrl,
            String shortDetailsUrl
    ) {
        SequenceItem ret = new SequenceItem();
        ret.type = TYPE_IMAGE;
        ret.url = url;
        ret.title = title;
        ret.subtitle = subtitle;
        ret.copyright = copyright;
        ret.detailsUrl = detailsUrl;
        ret.shortDetailsUrl = shortDetailsUrl;
        return ret;
    }

    public static SequenceItem newWeb(String url) {
        SequenceItem ret = new SequenceItem();
        ret.type = TYPE_WEB;
        ret.url = url;
        return ret;
    }

    public static SequenceItem newVideo(String url) {
        SequenceItem ret = new SequenceItem();
        ret.type = TYPE_VIDEO;
        ret.url = url;
        return ret;
    }
    /**
     * Image item with only a URL; captions, links and options stay null.
     */
    public static SequenceItem newImage(String url) {
        SequenceItem ret = new SequenceItem();
        ret.type = TYPE_IMAGE;
        ret.url = url;
        return ret;
    }

    private Object getOptionInternal(String key) {
        // A key present in options wins even if its value is null; otherwise defaultOptions
        // answers, and null from both leads to the caller's default.
        return options != null && options.containsKey(key) ? options.get(key) : defaultOptions.get(key);
    }

    public String getOptionString(String key, String defaultValue) {
        final Object o = getOptionInternal(key);
        return o != null ? o.toString() : defaultValue;
    }

    public boolean getOptionBool(String key, boolean defaultValue) {
        final Object o = getOptionInternal(key);
        // A non-null value must be a Boolean, or the cast throws.
        return o != null ? ((boolean) o) : defaultValue;
    }

    /**
     * Accepts an Integer or a numeric String: "15" gives 15, while "abc" or a non-Integer object
     * such as a Double fails the parse or cast and leaves defaultValue.
     */
    public int getOptionInt(String key, int defaultValue) {
        final Object o = getOptionInternal(key);
        try {
            if (o != null) {
                if (o instanceof String) {
                    defaultValue = Integer.parseInt((String) o);
                } else {
                    defaultValue = (int) o;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        return "SequenceItem(" + type + " " + url + ")";
    }

    /**
     * Prefers the precomputed imageResizerExtraParams option. Only when it is absent does a plain
     * focuspoint option, e.g. "0.50,0.25", become "&focuspoint=0.50,0.25".
     */
    public static String getResizedImageUrl(Context ctx, SequenceItem item, int width, int height) {
        String extraParams = item.getOptionString("imageResizerExtraParams", null);
        if (null == extraParams) {
            // Fall back to the plain "focuspoint" option
            String fp = item.getOptionString("focuspoint", null);
            if (!TextUtils.isEmpty(fp)) {
                extraParams = "&focuspoint=" + fp;
            }
        }
        return getResizedImageUrl(ctx, item.url, width, height, item.getOptionString("cacheHack", null), extraParams);
    }

    private static String getResizedImageUrl(Context ctx, String url, int width, int height, String cacheHack, String imageResizerExtraParams) {
        String ret;
        // file and content URLs are returned unchanged, without resizing, focus or cache
        // parameters.
        if (!url.startsWith("file") && !url.startsWith("content")) {
            boolean smartcrop = ScreenSaverSettings.get(ctx).useSmartImageCrop();

            // The smart-crop setting picks which service URL resource is formatted with width,
            // height and the encoded source URL; focus parameters and then the cache suffix are
            // appended in that order.
            ret = ctx.getString(smartcrop ? R.string.service_url_image_smart : R.string.service_url_image,
                    width, height, Uri.encode(url));
            if (null != imageResizerExtraParams) {
                ret += imageResizerExtraParams;
            }
            if (cacheHack != null) {
                ret += cacheHack;
            }
        } else {
            ret = url;
        }
        return ret;
    }

    public static String getQrCodeImageUrl(Context ctx, ViewportSettings vset, SequenceItem item) {
        // Null when the item has no short link; the QR size is the sidebar width dimension in
        // pixels, truncated to int.
        return null == item.shortDetailsUrl ? null :
                String.format("https://qrcodes.example/qr.ashx?e=%1$s&size=%2$s&data=%3$s",
                        vset.getExperience(),
                        (int) ctx.getResources().getDimension(R.dimen.sidebar_width),
                        Uri.encode(item.shortDetailsUrl));
    }

    public static String getNoGalleryUrl(SequenceItem item) {
        // Append "_nogallery" to the path segment in front of "detail"
        String[] parts = item.detailsUrl.split("/");
        if (parts.length >= 7 && "detail".equals(parts[6])) {
            parts[5] = parts[5] + "_nogallery";
        }
        return TextUtils.join("/", parts);
    }
}
