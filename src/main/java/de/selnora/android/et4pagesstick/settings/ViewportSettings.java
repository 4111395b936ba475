/*
 * Describes one display viewport's content in a JSON-mapped object, and maps a layout and viewport
 * id to a screen orientation. The settings name a mode (slideshow, camera, mediaplayer, web) and a
 * source: a URL reached by activation code, or a local file or directory. Experience, template and
 * language are not stored; each call to their getters re-parses the URL with parsePagesUrlParts.
 * isValid uses the same parse, through usableAsSlideshow, to decide whether the mode and source
 * fields together describe playable content.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.selnora.android.et4pagesstick.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * class ViewportSettings
 *
 * Keeps settings for one viewport
 */
public class ViewportSettings {
    public static final String VIEWPORT_AUTOPLAY = "autoplay";
    public static final String VIEWPORT_1 = "1";
    public static final String VIEWPORT_2 = "2";
    public static final String VIEWPORT_3 = "3";
    public static final String VIEWPORT_SCREENSAVER = "screensaver";

    public static final String MODE_SLIDESHOW = "slideshow";
    public static final String MODE_CAMERA = "camera";
    public static final String MODE_MEDIAPLAYER = "mediaplayer";
    public static final String MODE_WEB = "web";

    public static final String SOURCE_CODE = "code";
    public static final String SOURCE_LOCAL = "local";
    public static final String SOURCE_LOCAL_DIR = "local-dir";

    public static final String LAYOUT_SINGLE = "single";
    public static final String LAYOUT_DEFAULT = "default";
    public static final String LAYOUT_HORIZONTAL_1_1 = "h_1_1";
    public static final String LAYOUT_HORIZONTAL_916_X = "h_916_x";
    public static final String LAYOUT_HORIZONTAL_X_916 = "h_x_916";
    public static final String LAYOUT_VERTICAL_1_1 = "v_1_1";
    public static final String LAYOUT_VERTICAL_169_X = "v_169_x";
    public static final String LAYOUT_VERTICAL_X_169 = "v_x_169";
    public static final String LAYOUT_TRIPLE_FRAMED_169 = "triple_framed_169";
    private String mode;

    /**
     * NON_DEFAULT leaves the flag out of the serialized JSON while it is false.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean syncDetails;
    private String activationCode;
    private String url;
    private String source;

    private String file;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }


    public void setSource(final String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setActivationCode(final String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public boolean isSyncDetails() {
        return syncDetails;
    }

    public void setSyncDetails(final boolean syncDetails) {
        this.syncDetails = syncDetails;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getFile() {
        return file;
    }

    public void setFile(final String file) {
        this.file = file;
    }


    /**
     * For both local sources the file path is returned in place of the URL, so callers get one
     * location string whatever the source.
     */
    public String getRelevantUrl() {
        if (SOURCE_LOCAL.equals(getSource())) {
            return getFile();
        } else if (SOURCE_LOCAL_DIR.equals(getSource())) {
            return getFile();
        } else {
            return getUrl();
        }
    }

    public String getExperience() {
        // Null when url is null or the parse found no experience segment.
        return url == null ? null : parsePagesUrlParts(url).get("experience");
    }

    public String getTemplate() {
        // nvl also replaces an empty segment, so "" becomes "default", just like a missing one.
        return nvl(url == null ? null : parsePagesUrlParts(url).get("template"), "default");
    }

    public String getLanguage() {
        // Falls back to "de" when the URL is null, yields no language segment, or that segment is
        // empty.
        return nvl(url == null ? null : parsePagesUrlParts(url).get("language"), "de");
    }


    @JsonIgnore
    public boolean isValid() {
        final boolean slideshow = MODE_SLIDESHOW.equals(getMode());
        final boolean fromCode = SOURCE_CODE.equals(getSource());
        final boolean fromLocal = SOURCE_LOCAL.equals(getSource());
        final boolean fromLocalDir = SOURCE_LOCAL_DIR.equals(getSource());
        final boolean hasFile = !TextUtils.isEmpty(getFile());
        // A code source needs both an activation code and a URL; a missing either one drops
        // through to the camera check below.
        if (fromCode && !TextUtils.isEmpty(getActivationCode()) && !TextUtils.isEmpty(getUrl())) {
            // In slideshow mode the URL must also yield an experience; any other mode is valid
            // with just code and URL.
            return !slideshow || usableAsSlideshow();//only when in slideshow mode, we need an experience etc
        } else if (fromLocal && hasFile) {
            return true;
        } else if (fromLocalDir && hasFile) {
            return true;
        }
        // Camera mode is valid with any source, even an incomplete one. For example, web mode with
        // source "code" and an empty URL returns false.
        return MODE_CAMERA.equals(getMode());//only camera mode doesn't have to define a source
    }


    public boolean usableAsSlideshow() {
        // The URL null check runs first because getExperience returns null for a null URL, and
        // isEmpty treats null as empty.
        return getUrl() != null && !TextUtils.isEmpty(getExperience());
    }

    /**
     * Null and "" both count as missing and get the default.
     */
    private static String nvl(String value, String defaultValue) {
        return !TextUtils.isEmpty(value) ? value : defaultValue;
    }



    /**
     * @param urlString
     * @return  map with
     *              path: all path segments 4..n concatenated (with /)
     *              experience: experience name
     *              template: template name
     *              language: language
     *          null if urlString is null
     */
    public static Map<String, String> parsePagesUrlParts(final String urlString) {
        // The map is empty, not null, when the link test fails or the URL is malformed, so callers
        // only need a null check for null input.
        Map<String, String> parts = new HashMap<>();
        if(urlString == null) {
            return null;
        }

        if(Utils.isInternalLink(urlString)) {
            try {
                URL url  = new URL(urlString);
                // This exception is not caught here and reaches callers such as getExperience,
                // unlike MalformedURLException.
                if("short.example".equals(url.getHost())) {
                    throw new IllegalArgumentException("setSomeStuffFromPagesUrl called with short url");
                }

                // Limit 5 keeps everything after the fourth slash in one piece. For example,
                // "/de/exp/tpl/a/b" gives ["", "de", "exp", "tpl", "a/b"], so path becomes "a/b".
                String[] segments = url.getPath().split("/",5);
                // Index 0 is always the empty string before the leading slash. A path such as
                // "/de/exp" yields only three segments and adds no keys.
                if(segments.length >= 4) {
                    parts.put("language",segments[1]);
                    parts.put("experience",segments[2]);
                    parts.put("template",segments[3]);
                }
                if(segments.length >= 5) {
                    parts.put("path",segments[4]);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return parts;
    }


    /**
     * Only the layout and viewport pairs below force an orientation. For example, h_x_916 with
     * viewport "2" gives portrait, but with viewport "1" it falls through to the device's current
     * orientation.
     */
    public static int getViewPortOrientation(final Context ctx, final InternalSettings iset, final String vpid) {
        final String layout = iset.getLayout();
        final int orientation;

        if (LAYOUT_HORIZONTAL_916_X.equals(layout) && VIEWPORT_1.equals(vpid)) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (LAYOUT_HORIZONTAL_X_916.equals(layout) && VIEWPORT_2.equals(vpid)) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (LAYOUT_VERTICAL_169_X.equals(layout) && VIEWPORT_1.equals(vpid)) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (LAYOUT_VERTICAL_X_169.equals(layout) && VIEWPORT_2.equals(vpid)) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (LAYOUT_TRIPLE_FRAMED_169.equals(layout) && VIEWPORT_2.equals(vpid)) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            // Any viewport that is not forced follows the current configuration of the context's
            // resources.
            orientation = ctx.getResources().getConfiguration().orientation;
        }
        return orientation;
    }


}
