/*
 * Holds the app's persistent configuration as one lazily created process-wide instance, which is
 * loaded from and written back as a JSON string through JacksonJsonParser under the
 * SETTING_INTERNAL descriptor. Nearly every setter marks the instance as changed through
 * mSaveSettings, and saveSettings writes only when that flag is set, so callers change values
 * first and save afterwards. copySettingsFrom transfers values from another instance, with special
 * rules for the location and, in import mode, the password. Home-URL helpers parse portal URLs
 * into language, experience, template and coordinates. The viewport helpers resolve per-viewport
 * settings, where a null id stands for the built-in web home formed from the home URL and
 * activation key.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.util.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class InternalSettings
{
    /**
     * Cached instance returned by get; reset clears it so the next get reloads from storage.
     */
    @JsonIgnore
    private static InternalSettings mSettings;

    private boolean showDialogAgain = true;
    private String activationKey = "TT-h";
    private int autoRefresh = 15;
    private boolean activateKioskMode = true;

    private int timeScreenOnHour = 7;
    private int timeScreenOnMinute = 0;
    private int timeScreenOffHour = 22;
    private int timeScreenOffMinute = 0;
    private Location location;
    private int surfaceOrientation = -1;

    private boolean addressBar;

    private int volume = -1;

    private PasswordSettings password;
    private boolean keepBrowserData = false;
    private boolean monitoring;
    private boolean allowSettingsUpdate = true;
    private boolean kidsMode;
    private String label;
    private List<String> safeBrowsingHostWhiteList;

    /**
     * Describes how the whole instance is persisted: as one JSON string under INTERNAL_SETTING.
     * The default is a freshly constructed instance, so field initializers such as autoRefresh 15
     * and a screen-on time of 7:00 become the stored defaults. The accent color, which has no
     * initializer, is read from resources.
     */
    @JsonIgnore
    public static SharedSettings.ISharedSetting<String> SETTING_INTERNAL = new SharedSettings.ISharedSetting<String>()
    {
        @Override
        public String getDefault(Context ctx)
        {
            InternalSettings defaultInstance = new InternalSettings();
            defaultInstance.setAccentColor(ContextCompat.getColor(ctx, R.color.colorAccent));
            defaultInstance.mSaveSettings = true;

            return JacksonJsonParser.serialize(defaultInstance);
        }

        @Override
        public ISettingKeys getSettingKey()
        {
            return SettingKeys.INTERNAL_SETTING;
        }

        @Override
        public Class<?> getSettingType()
        {
            return String.class;
        }
    };

    private String homeUrl = "";

    private String language = "de";

    private String template = "tv";

    private String experience = "touristische-grundversorgung";

    private boolean useScreenTime = false;
    private String screenOrientation = "sensor";
    private boolean clearCache = false;
    private boolean safeBrowsing;

    private boolean useCamera;
    private boolean useCameraToStopScreensaver;
    private boolean useCameraAudience;
    private boolean useCameraPreview;
    private boolean useCameraAutoKids;
    private boolean useCameraBeep;

    private boolean useTouchMe2;
    private int touchMe2Timeout = 120;
    private int touchMe2Repeat = 10;

    private int accentColor;

    private String videoViewMode;
    private int webViewScale = 0;

    private double layoutRatio;

    private List<String> autoRebootTimes;

    private String layout;
    /**
     * Viewport settings keyed by viewport id; stays null until setViewport or copySettingsFrom
     * provides a map.
     */
    private Map<String, ViewportSettings> viewports;

    public InternalSettings()
    {
    }

    /**
     * Loads the stored JSON and copies it into this object in non-import mode. It then clears the
     * changed flag that the copy raised, so a freshly loaded instance is not written back by the
     * next saveSettings unless something changes.
     */
    public InternalSettings(Context ctx)
    {
        InternalSettings settings = JacksonJsonParser.fromSettings(InternalSettings.class, SETTING_INTERNAL, ctx);
        copySettingsFrom(settings, false);
        mSaveSettings = false;
    }

    /**
     * Builds the instance on first use only. After reset the next call reloads from storage, so
     * any change never saved through saveSettings is absent from the new instance.
     */
    public static InternalSettings get(Context ctx)
    {
        if(mSettings == null)
        {
            mSettings = new InternalSettings(ctx);
        }

        return mSettings;
    }

    public static void reset()
    {
        mSettings = null; // init on next access
    }

    /**
     * Changed flag, never serialized. Set by setters and by copySettingsFrom, cleared by
     * saveSettings and by the loading constructor.
     */
    @JsonIgnore
    private boolean mSaveSettings;

    /**
     * settings must be non-null. importMode only affects the password; the location rule holds in
     * both modes. When the source already has a viewports map, it is shared rather than copied, so
     * later setViewport calls on either instance change both.
     */
    public void copySettingsFrom(InternalSettings settings, boolean importMode)
    {
        setShowDialogAgain(settings.isShowDialogAgain());
        setActivationKey(settings.getActivationKey());
        setAutoRefresh(settings.getAutoRefresh());
        setActivateKioskMode(settings.isActivateKioskMode());
        setTimeScreenOn(settings.getTimeScreenOnHour(), settings.getTimeScreenOnMinute());
        setTimeScreenOff(settings.getTimeScreenOffHour(), settings.getTimeScreenOffMinute());

        // A null source location is copied and clears the current one; a location named UNTOUCHED
        // leaves the current location as it is.
        if(settings.getLocation() == null || !UNTOUCHED.equals(settings.getLocation().getName()))
        {
            setLocation(settings.getLocation());
        }

        // on import, a missing or unspecified password keeps the current one
        if(!importMode ||
                (settings.getPassword() != null && !"5e3da57018d11ad421a969dae39dac0271cd1f729176da8f5897149126d4317f".equals(settings.getPassword().getHash())))
        {
            setPassword(settings.getPassword());
        }

        setExperience(settings.getExperience());
        setTemplate(settings.getTemplate());
        setAccentColor(settings.getAccentColor());

        setUseScreenTime(settings.useScreenTime());
        setClearCache(settings.clearCache());
        setHomeUrl(settings.getHomeUrl());
        setLanguage(settings.getLanguage());

        setSurfaceOrientation(settings.getSurfaceOrientation());
        setKeepBrowserData(settings.isKeepBrowserData());
        setAddressBar(settings.isAddressBar());
        setMonitoring(settings.isMonitoring());
        setSafeBrowsing(settings.isSafeBrowsing());
        setAllowSettingsUpdate(settings.isAllowSettingsUpdate());
        setKidsMode(settings.isKidsMode());
        setLabel(settings.getLabel());
        setVolume(settings.getVolume());

        setLayout(settings.getLayout());
        setLayoutRatio(settings.getLayoutRatio());

        setUseCamera(settings.useCamera());
        setUseCameraToStopScreensaver(settings.useCameraToStopScreensaver());
        setUseCameraAudience(settings.useCameraAudience());
        setUseCameraPreview(settings.useCameraPreview());
        setUseCameraAutoKids(settings.useCameraAutoKids());
        setUseCameraBeep(settings.useCameraBeep());

        setUseTouchMe2(settings.useTouchMe2());
        setTouchMe2Timeout(settings.getTouchMe2Timeout());
        setTouchMe2Repeat(settings.getTouchMe2Repeat());

        setVideoViewMode(settings.getVideoViewMode());
        setWebViewScale(settings.getWebViewScale());
        
        setSafeBrowsingHostWhiteList(settings.getSafeBrowsingHostWhiteList());

        setAutoRebootTimes(settings.getAutoRebootTimes());

        // Assigned directly rather than through a setter, so this line alone does not mark the
        // instance changed.
        viewports = settings.viewports;

        mSaveSettings = true;
    }

    /**
     * Writes only when a setter or a copy marked the instance, and clears the flag in every case,
     * so two saves in a row write once.
     */
    public void saveSettings(Context ctx)
    {
        if(mSaveSettings)
        {
            JacksonJsonParser.toSettings(this, SETTING_INTERNAL, ctx);
        }

        mSaveSettings = false;
    }

    public boolean isShowDialogAgain()
    {
        return showDialogAgain;
    }

    public void setShowDialogAgain(boolean showDialogAgain)
    {
        this.showDialogAgain = showDialogAgain;
        mSaveSettings = true;
    }

    public String getActivationKey()
    {
        return activationKey;
    }

    public void setActivationKey(String activationKey)
    {
        this.activationKey = activationKey;
        mSaveSettings = true;
    }

    public int getAutoRefresh()
    {
        return autoRefresh;
    }

    public void setAutoRefresh(int autoRefresh)
    {
        this.autoRefresh = autoRefresh;
        mSaveSettings = true;
    }

    public boolean isActivateKioskMode()
    {
        return activateKioskMode;
    }

    public void setActivateKioskMode(boolean activateKioskMode)
    {
        this.activateKioskMode = activateKioskMode;
        mSaveSettings = true;
    }

    public int getTimeScreenOnHour()
    {
        return timeScreenOnHour;
    }

    public int getTimeScreenOnMinute()
    {
        return timeScreenOnMinute;
    }

    public void setTimeScreenOn(int timeScreenOnHour, int timeScreenOnMinute)
    {
        this.timeScreenOnHour = timeScreenOnHour;
        this.timeScreenOnMinute = timeScreenOnMinute;
        mSaveSettings = true;
    }

    public int getTimeScreenOffHour()
    {
        return timeScreenOffHour;
    }

    public int getTimeScreenOffMinute()
    {
        return timeScreenOffMinute;
    }

    public void setTimeScreenOff(int timeScreenOffHour, int timeScreenOffMinute)
    {
        this.timeScreenOffHour = timeScreenOffHour;
        this.timeScreenOffMinute = timeScreenOffMinute;
        mSaveSettings = true;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
        mSaveSettings = true;
    }

    public String getExperience()
    {
        return experience;
    }

    public InternalSettings setExperience(String experience)
    {
        this.experience = experience;
        mSaveSettings = true;
        return this;
    }

    public String getTemplate()
    {
        return template;
    }

    public InternalSettings setTemplate(String template)
    {
        this.template = template;
        mSaveSettings = true;
        return this;
    }

    public int getAccentColor()
    {
        return accentColor;
    }

    /**
     * Unlike the other setters, this does not mark the instance changed, so an accent color change
     * on its own is not written by saveSettings.
     */
    public void setAccentColor(int color)
    {
        accentColor = color;
    }


    public boolean useScreenTime()
    {
        return useScreenTime;
    }

    public void setUseScreenTime(boolean useScreenTime)
    {
        this.useScreenTime = useScreenTime;
        mSaveSettings = true;
    }

    public void setScreenOrientation(String orientation)
    {
        screenOrientation = orientation;
        mSaveSettings = true;
    }

    public String getScreenOrientation()
    {
        return screenOrientation;
    }

    public InternalSettings setClearCache(boolean clear)
    {
        clearCache = clear;
        mSaveSettings = true;

        return this;
    }

    public boolean clearCache()
    {
        return clearCache;
    }

    public InternalSettings setHomeUrl(String url)
    {
        homeUrl = url;
        mSaveSettings = true;

        return this;
    }

    public String getHomeUrl()
    {
        return homeUrl;
    }

    public InternalSettings setLanguage(String lang)
    {
        language = lang;
        mSaveSettings = true;

        return this;
    }

    public String getLanguage()
    {
        return language;
    }


    /**
     * Stores the URL text, or an empty string for null, before anything else. Only internal links
     * are parsed further; the result is true when language, experience and template were
     * overwritten.
     */
    public boolean setHomeUrlAndSideEffects(URL url)
    {
        setHomeUrl(url != null ? url.toString() : "");

        if(url != null && Utils.isInternalLink(url.toString()))
        {
            return setExperienceAndStuffFromPagesUrl(url);
        }

        return false;
    }

    /**
     *
     * @param url a pages portal url
     * @return true if experience and friends where overwritten
     */
    private boolean setExperienceAndStuffFromPagesUrl(URL url)
    {
        // Returns false for null or non-internal URLs, the same result as for a path that is too
        // short.
        if(url == null || !Utils.isInternalLink(url.toString()))
        {
            return false;
        }

        // URLs with this host make the method throw IllegalArgumentException instead of returning
        // false, so they must be resolved before calling.
        if("s.pages-short.example".equals(url.getHost()))
        {
            throw new IllegalArgumentException("setSomeStuffFromPagesUrl called with short url");
        }

        String finalHomeUrl = url.toString();

        // get experience, template and language from the url path
        String [] split = url.getPath().split("/");

        // Example: the path /de/exp/tv/portal/Lat:52.5/Lng:13.4 splits into "", de, exp, tv,
        // portal, Lat:52.5 and Lng:13.4, which is seven parts, giving language de, experience exp
        // and template tv. A path with fewer than four parts returns false, and the home URL stays
        // as the caller set it.
        if(split.length >= 4)
        {
            String newLanguage = split[1]; // 0 is leading '/'
            String newExp = split[2];
            String newTemplate = split[3];


            boolean locationChanged = false;

            // check for portal parts
            if(split.length >= 7)
            {
                String pagesAction = split[4];

                if ("portal" .equals(pagesAction))
                {
                    double lat = Double.NaN, lon = Double.NaN;

                    // Scans every part after portal; if a coordinate appears twice, the last one
                    // wins. In the example lat becomes 52.5 and lon 13.4, and both segments are
                    // cut from the stored URL, leaving it ending in /de/exp/tv/portal.
                    for (int i = 5; i < split.length; i++)
                    {
                        if(split[i].startsWith("Lat:"))
                        {
                            lat = NumberUtils.toDouble(split[i].substring(4));
                            // String.replace removes every occurrence of the segment text in the
                            // full URL, not only the one in the path.
                            finalHomeUrl = finalHomeUrl.replace("/" + split[i], "");
                        }
                        else if(split[i].startsWith("Lng:"))
                        {
                            lon = NumberUtils.toDouble(split[i].substring(4));
                            finalHomeUrl = finalHomeUrl.replace("/" + split[i], "");
                        }
                    }

                    // Both coordinates are needed. The name is formatted with the US locale so the
                    // decimal separator is a dot, giving "52.500000, 13.400000" for the example.
                    if(!Double.isNaN(lat) && !Double.isNaN(lon))
                    {
                        locationChanged = true;
                        String name = String.format(Locale.US, "%f, %f", lat, lon);
                        setLocation(new Location(name, lat, lon));
                    }
                }
            }

            // store the url without the coordinate parts
            setHomeUrl(finalHomeUrl);

            boolean experienceChanged = !TextUtils.equals(getExperience(), newExp);
            boolean templateChanged = !TextUtils.equals(getTemplate(), newTemplate);
            boolean langChanged = !TextUtils.equals(getLanguage(), newLanguage);

            // An empty experience part, as in /de//tv, never overwrites anything. A location set
            // above stays even when this returns false. Parsed coordinates alone force language,
            // experience and template to be rewritten and true to be returned, even when these
            // equal the current values.
            if(!TextUtils.isEmpty(newExp) && (experienceChanged || templateChanged || langChanged || locationChanged))
            {
                setLanguage(newLanguage);
                setExperience(newExp);
                setTemplate(newTemplate);
                return true;
            }
        }

        return false;
    }

    public InternalSettings setSurfaceOrientation(int orientation)
    {
        surfaceOrientation = orientation;
        mSaveSettings = true;

        return this;
    }

    public int getSurfaceOrientation()
    {
        return surfaceOrientation;
    }

    public boolean isKeepBrowserData()
    {
        return keepBrowserData;
    }

    public InternalSettings setKeepBrowserData(boolean keepBrowserData)
    {
        this.keepBrowserData = keepBrowserData;
        mSaveSettings = true;

        return this;
    }

    public boolean isAddressBar()
    {
        return addressBar;
    }

    public void setAddressBar(boolean addressBar)
    {
        this.addressBar = addressBar;
        mSaveSettings = true;
    }

    public boolean isMonitoring()
    {
        return monitoring;
    }

    public void setMonitoring(boolean healthMonitoring)
    {
        this.monitoring = healthMonitoring;
        mSaveSettings = true;
    }

    public boolean isSafeBrowsing()
    {
        return safeBrowsing;
    }

    public void setSafeBrowsing(boolean safeBrowsing)
    {
        this.safeBrowsing = safeBrowsing;
        mSaveSettings = true;
    }

    public boolean isAllowSettingsUpdate()
    {
        return allowSettingsUpdate;
    }

    public void setAllowSettingsUpdate(boolean allowSettingsUpdate)
    {
        this.allowSettingsUpdate = allowSettingsUpdate;
        mSaveSettings = true;
    }

    public boolean isKidsMode()
    {
        return kidsMode;
    }

    public void setKidsMode(boolean kidsMode)
    {
        this.kidsMode = kidsMode;
        mSaveSettings = true;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
        mSaveSettings = true;
    }

    public int getVolume()
    {
        return volume;
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
        mSaveSettings = true;
    }

    public PasswordSettings getPassword()
    {
        return password;
    }

    public void setPassword(PasswordSettings password)
    {
        this.password = password;
        mSaveSettings = true;
    }

    public boolean useCamera()
    {
        return useCamera;
    }

    public void setUseCamera(boolean useCamera)
    {
        this.useCamera = useCamera;
        mSaveSettings = true;
    }

    public boolean useCameraToStopScreensaver()
    {
        return useCameraToStopScreensaver;
    }

    public void setUseCameraToStopScreensaver(boolean useCameraToStopScreensaver)
    {
        this.useCameraToStopScreensaver = useCameraToStopScreensaver;
        mSaveSettings = true;
    }

    public boolean useCameraAudience()
    {
        return useCameraAudience;
    }

    public void setUseCameraAudience(boolean useCameraAudience)
    {
        this.useCameraAudience = useCameraAudience;
        mSaveSettings = true;
    }

    public boolean useCameraPreview()
    {
        return useCameraPreview;
    }

    public void setUseCameraPreview(boolean useCameraPreview)
    {
        this.useCameraPreview = useCameraPreview;
        mSaveSettings = true;
    }

    public boolean useCameraAutoKids()
    {
        return useCameraAutoKids;
    }

    public void setUseCameraAutoKids(boolean useCameraAutoKids)
    {
        this.useCameraAutoKids = useCameraAutoKids;
        mSaveSettings = true;
    }

    public boolean useCameraBeep()
    {
        return useCameraBeep;
    }

    public void setUseCameraBeep(boolean useCameraBeep)
    {
        this.useCameraBeep = useCameraBeep;
        mSaveSettings = true;
    }

    public boolean useTouchMe2()
    {
        return useTouchMe2;
    }

    public void setUseTouchMe2(boolean useTouchMe2)
    {
        this.useTouchMe2 = useTouchMe2;
        mSaveSettings = true;
    }

    public int getTouchMe2Timeout()
    {
        return touchMe2Timeout;
    }

    public void setTouchMe2Timeout(int touchMe2Timeout)
    {
        this.touchMe2Timeout = touchMe2Timeout;
        mSaveSettings = true;
    }

    public int getTouchMe2Repeat()
    {
        return touchMe2Repeat;
    }

    public void setTouchMe2Repeat(int repeat)
    {
        touchMe2Repeat = repeat;
        mSaveSettings = true;
    }

    public String getVideoViewMode() {
        return videoViewMode;
    }

    public void setVideoViewMode(String mode) {
        videoViewMode = mode;
        mSaveSettings = true;
    }

    public int getWebViewScale() {
        return webViewScale;
    }

    public void setWebViewScale(int scale) {
        webViewScale = scale;
        mSaveSettings = true;
    }

    public double getLayoutRatio()
    {
        return layoutRatio;
    }

    public void setLayoutRatio(double ratio)
    {
        layoutRatio = ratio;
        mSaveSettings = true;
    }

    public List<String> getSafeBrowsingHostWhiteList()
    {
        // Returns null or a read-only view, so mutating it throws UnsupportedOperationException.
        // Because the setter replaces the list, a view taken earlier keeps showing the old
        // entries.
        return safeBrowsingHostWhiteList == null ? null : Collections.unmodifiableList(safeBrowsingHostWhiteList);
    }

    public void setSafeBrowsingHostWhiteList(List<String> whiteList)
    {
        // create copy to make sure content can't be changed from outside
        this.safeBrowsingHostWhiteList = whiteList == null ? null : new ArrayList<String>(whiteList);
        mSaveSettings = true;
    }

    public List<String> getAutoRebootTimes()
    {
        // Same read-only contract as the whitelist getter: null or an unmodifiable view of the
        // stored copy.
        return autoRebootTimes == null ? null : Collections.unmodifiableList(autoRebootTimes);
    }

    public void setAutoRebootTimes(List<String> times)
    {
        // create copy to make sure content can't be changed from outside
        this.autoRebootTimes = times == null ? null : new ArrayList<String>(times);
        mSaveSettings = true;
    }

    public String getLayout()
    {
        return layout;
    }

    public InternalSettings setLayout(String layout)
    {
        this.layout = layout;
        mSaveSettings = true;
        return this;
    }

    /**
     * Never returns null. A missing map or an unknown id yields a fresh default ViewportSettings
     * that is not stored, so edits to it are lost unless they are passed to setViewport.
     */
    public ViewportSettings getViewport(String vpid)
    {
        ViewportSettings ret = null;

        if(viewports != null)
        {
            ret = viewports.get(vpid);
        }

        if(ret == null)
        {
            ret = new ViewportSettings();
        }

        return ret;
    }

    /**
     * Creates the map on first use and replaces any entry with the same id; like the other setters
     * it only marks the instance, so saveSettings must follow to persist.
     */
    public void setViewport(String vpid, ViewportSettings vset)
    {
        if(viewports == null)
        {
            viewports = new HashMap<>();
        }

        viewports.put(vpid, vset);

        mSaveSettings = true;
    }

    /**
     * A null id builds a web viewport on the fly from the home URL and the activation key; nothing
     * of it is stored in viewports.
     */
    public static ViewportSettings getViewPort(Context ctx, String vpid)
    {
        InternalSettings is = InternalSettings.get(ctx);

        ViewportSettings ret;

        if(vpid == null)
        {
            // "builtin" web home.
            ret = new ViewportSettings();
            ret.setMode(ViewportSettings.MODE_WEB);
            ret.setSource(ViewportSettings.SOURCE_CODE);
            ret.setActivationCode(is.getActivationKey());
            ret.setUrl(is.getHomeUrl());
        }
        else
        {
            // else get the vp as specified.
            ret = is.getViewport(vpid);
        }

        // A screensaver viewport that cannot serve as a slideshow falls back to the built-in web
        // home. The inner call passes null, so it takes the first branch and does not recurse
        // again.
        if(ViewportSettings.VIEWPORT_SCREENSAVER.equals(vpid) && !ret.usableAsSlideshow())
        {
            ret = getViewPort(ctx, null);
        }


        return ret;
    }

    /**
     * Handles only the built-in web home (null id); any other id is ignored here, and those
     * viewports are stored through setViewport. Values are set on the live instance without
     * saving, so saveSettings must follow.
     */
    public static void saveViewPort(Context ctx, String vpid, ViewportSettings vset)
    {
        if(vpid == null)
        {
            // "builtin" web home.
            InternalSettings is = InternalSettings.get(ctx);

            is.setActivationKey(vset.getActivationCode());
            is.setHomeUrl(vset.getUrl());

            // Language, experience and template are taken only for internal links; for other URLs
            // the previous values stay.
            if(Utils.isInternalLink(vset.getUrl()))
            {
                is.setLanguage(vset.getLanguage());
                is.setExperience(vset.getExperience());
                is.setTemplate(vset.getTemplate());
            }
        }
    }

    /**
     * The screensaver comes first and is always included, followed by viewports 1 to 3 in that
     * order, each only when it is in slideshow mode and usable as a slideshow. getViewPort never
     * returns null for these ids, so the checks need no null guard.
     */
    public static List<String> getImagePreparationRelevantViewportIds(Context ctx)
    {
        List<String> ret = new ArrayList<>();

        ret.add(ViewportSettings.VIEWPORT_SCREENSAVER);

        ViewportSettings vset = InternalSettings.getViewPort(ctx, ViewportSettings.VIEWPORT_1);

        if(ViewportSettings.MODE_SLIDESHOW.equals(vset.getMode()) && vset.usableAsSlideshow())
        {
            ret.add(ViewportSettings.VIEWPORT_1);
        }

        vset = InternalSettings.getViewPort(ctx, ViewportSettings.VIEWPORT_2);

        if(ViewportSettings.MODE_SLIDESHOW.equals(vset.getMode()) && vset.usableAsSlideshow())
        {
            ret.add(ViewportSettings.VIEWPORT_2);
        }

        vset = InternalSettings.getViewPort(ctx, ViewportSettings.VIEWPORT_3);

        if(ViewportSettings.MODE_SLIDESHOW.equals(vset.getMode()) && vset.usableAsSlideshow())
        {
            ret.add(ViewportSettings.VIEWPORT_3);
        }

        return ret;
    }

    /**
     * Location name marker: a source location with this name makes copySettingsFrom keep the
     * current location.
     */
    public static final String UNTOUCHED = "untouched";
}
