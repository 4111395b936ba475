/*
 * Maps a screensaver slide's layout name to its layout resource, its QR-code placement and, for
 * the article variant, a preferred image size. The aletscharena switch value is resolved per
 * sequence item into the webcam, article or generic variant by getEffectiveLayoutForLayout, which
 * getPreferredImageSizeForLayout calls itself.
 */
package de.selnora.android.et4pagesstick.util;

import android.graphics.Point;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.SequenceItem;

/** custom layout variants for the screensaver image slides */
public class ScreenSaverLayoutInfo {

    public static final String IMAGE_SCREEN_LAYOUT_ALETSCH_ARTICLE = "aletscharena_article";
    public static final String IMAGE_SCREEN_LAYOUT_ALETSCH_WEBCAM = "aletscharena_webcam";
    public static final String IMAGE_SCREEN_LAYOUT_ALETSCH_GENERIC = "aletscharena_generic";
    public static final String IMAGE_SCREEN_LAYOUT_ALETSCH_SWITCH = "aletscharena"; // switcher to the derived currently correct aletsch layout based on custom data
    public static final String IMAGE_SCREEN_LAYOUT_2 = "layout2";
    public static final String IMAGE_SCREEN_LAYOUT_DEFAULT = "default";

    /**
     * Null and empty count as the default layout; every other name keeps the QR code elsewhere.
     */
    public static boolean isQrCodeAboveNavigation(String layout) {
        return IMAGE_SCREEN_LAYOUT_DEFAULT.equals(layout) || TextUtils.isEmpty(layout);
    }

    /**
     * Unknown names, null and the switch value itself all map to the default resource, so pass the
     * effective layout.
     */
    public static @LayoutRes int getLayoutRes(String layout) {

        int viewLayout = R.layout.fragment_slideshow_image;
        if(IMAGE_SCREEN_LAYOUT_2.equals(layout)) {
            viewLayout = R.layout.fragment_slideshow_image_layout2;
        } else if(IMAGE_SCREEN_LAYOUT_ALETSCH_GENERIC.equals(layout)) {
            viewLayout = R.layout.fragment_slideshow_image_aletscharena_generic;
        } else if(IMAGE_SCREEN_LAYOUT_ALETSCH_ARTICLE.equals(layout)) {
            viewLayout = R.layout.fragment_slideshow_image_aletscharena_article;
        } else if(IMAGE_SCREEN_LAYOUT_ALETSCH_WEBCAM.equals(layout)) {
            viewLayout = R.layout.fragment_slideshow_image_aletscharena_webcam;
        }

        return viewLayout;
    }

    /**
     * Only the switch value is rewritten; other names and null come back unchanged and seqitem is
     * then not read. Example: type POI with categories containing Webcam gives webcam, type
     * Article gives article, and a POI without Webcam or any other type gives generic; the Webcam
     * test is a case-sensitive substring match.
     */
    public static String getEffectiveLayoutForLayout(String layout, SequenceItem seqitem) {
        if(ScreenSaverLayoutInfo.IMAGE_SCREEN_LAYOUT_ALETSCH_SWITCH.equals(layout)) {
            String itemType = seqitem.getOptionString("type", null);
            String itemCategories = seqitem.getOptionString("categories", null);
            if ("POI".equals(itemType) && itemCategories != null && itemCategories.contains("Webcam")) {
                layout = IMAGE_SCREEN_LAYOUT_ALETSCH_WEBCAM;
            } else if ("Article".equals(itemType)) {
                layout = IMAGE_SCREEN_LAYOUT_ALETSCH_ARTICLE;
            } else {
                layout = IMAGE_SCREEN_LAYOUT_ALETSCH_GENERIC;
            }
        }
        return layout;
    }

    @Nullable
    public static Point getPreferredImageSizeForLayout(String layout, SequenceItem seqitem, Point windowsize) {
        Point preferred = null;

        String effectiveLayout = getEffectiveLayoutForLayout(layout, seqitem);

        // Only the article layout asks for a size: 1920x1080 gives 768x1080, 1080x1920 gives
        // 1080x960, and any other window such as 1280x800 has its sides swapped to 800x1280. Other
        // layouts return null.
        if(IMAGE_SCREEN_LAYOUT_ALETSCH_ARTICLE.equals(effectiveLayout)) {
            if(windowsize.x == 1920 && windowsize.y == 1080) {
                preferred = new Point((int)(windowsize.x * 0.4),windowsize.y);
            } else if(windowsize.x == 1080 && windowsize.y == 1920) {
                preferred = new Point(windowsize.x, (int)(windowsize.y * 0.5));
            } else {
                preferred = new Point(windowsize.y, windowsize.x);
            }
        }

        return preferred;
    }

}
