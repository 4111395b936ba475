/*
 * Keeps the screensaver options as one object that is stored as a single string under
 * SCREENSAVER_SETTING through JacksonJsonParser and shared through a lazily built static instance.
 * get loads that instance once from storage via the Context constructor. Setters mark it dirty,
 * and saveSettings writes it back only when it is dirty. reset drops the instance, so the next get
 * reloads from storage. SETTING_SCREENSAVER ties the key, the String type and a default built from
 * a fresh instance together; SharedSettings registers it.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ScreenSaverSettings
{
    /**
     * Leaves every field at its initializer value and mCtx null; getDefault below builds its
     * default from such an instance.
     */
    public ScreenSaverSettings()
    {
    }

    /**
     * Loads the stored instance for SETTING_SCREENSAVER and copies its values into this one
     * through the setters. The parsed instance must be non-null, because copySettingsFrom calls
     * its getters directly.
     */
    public ScreenSaverSettings(Context ctx)
    {
        ScreenSaverSettings settings = JacksonJsonParser.fromSettings(ScreenSaverSettings.class, SETTING_SCREENSAVER, ctx);
        copySettingsFrom(settings);

        mCtx = ctx;
        // copySettingsFrom ends by setting the dirty flag, so it is cleared here. Otherwise a
        // plain load would be written back on the next saveSettings.
        mSaveSettings = false;
    }

    /**
     * Builds the shared instance on the first call only. Later calls return it and ignore their
     * ctx until reset runs, so the first caller's Context is the one that saves use.
     */
    public static ScreenSaverSettings get(Context ctx)
    {
        if (mSettings == null)
            mSettings = new ScreenSaverSettings(ctx);
        return mSettings;
    }

    /**
     * Only drops the reference: unsaved changes in the old instance are not written, and the next
     * get reloads from storage.
     */
    public static void reset()
    {
        mSettings = null;
    }

    @JsonIgnore
    private static ScreenSaverSettings mSettings = null;
    
    /**
     * Copies every option from settings through the setters, so each one marks this object dirty,
     * and sets the flag again at the end. A terminal of "untouched" keeps the current terminal.
     * Because getTerminal maps null, empty and any casing of "null" to "", a source terminal of
     * "NULL" clears it to "". tickerStyle is shared by reference, not duplicated.
     */
    public void copySettingsFrom(ScreenSaverSettings settings)
    {
        setMetaServer(settings.getMetaServer());
        if (!"untouched".equals(settings.getTerminal())) {
            setTerminal(settings.getTerminal());
        }
        setTimeout(settings.getTimeout());
        setUpdate(settings.getUpdateMinute());
        setTimeoutImageChange(settings.getTimeoutImageChange());
        setUseScreenSaver(settings.isUseScreenSaver());
        setUseAnimation(settings.useAnimation());
        setUseControls(settings.useControls());
        setUpdateTicker(settings.getUpdateTicker());
        setUseTouchMe(settings.useTouchMe());
        setUseSmartImageCrop(settings.useSmartImageCrop());
        setUseTitle(settings.useTitle());
        setUseLogo(settings.useLogo());
        setUseQrCode(settings.useQrCode());
        setUseCatCopyright(settings.useCatCopyright());
        setUseCity(settings.useCity());
        setPreDefinedQueryLimit(settings.getPredefinedQueryLimit());
        setUseBgm(settings.useBgm());
        setBgmUrl(settings.getBgmUrl());
        setUseTutorial(settings.useTutorial());
        setTutorialUrl(settings.getTutorialUrl());
        setDetailsOnTap(settings.isDetailsOnTap());
        setTickerStyle(settings.getTickerStyle());
        setImageScreenLayout(settings.getImageScreenLayout());
        mSaveSettings = true;
    }

    /**
     * Context captured by the loading constructor and handed to JacksonJsonParser on save; it is
     * null for no-arg instances.
     */
    @JsonIgnore
    private Context mCtx;
    /**
     * Dirty flag: every setter sets it, even when the value is unchanged. saveSettings and the
     * loading constructor clear it.
     */
    @JsonIgnore
    private boolean mSaveSettings;

    /**
     * Registered in SharedSettings under SCREENSAVER_SETTING with String type. The default is what
     * JacksonJsonParser.serialize gives for a fresh no-arg instance, so the field initializers
     * below act as the stored defaults.
     */
    @JsonIgnore
    public static SharedSettings.ISharedSetting<String> SETTING_SCREENSAVER = new SharedSettings.ISharedSetting<String>()
    {
        @Override
        public String getDefault(Context ctx)
        {
            ScreenSaverSettings defaultInstance = new ScreenSaverSettings();
            defaultInstance.mSaveSettings = true;
            return JacksonJsonParser.serialize(defaultInstance);
        }

        @Override
        public ISettingKeys getSettingKey()
        {
            return SettingKeys.SCREENSAVER_SETTING;
        }

        @Override
        public Class<?> getSettingType()
        {
            return String.class;
        }
    };

    /**
     * Writes only if some setter ran since the load or the last save; the flag is cleared either
     * way. It serializes this instance using this object's mCtx.
     */
    public void saveSettings()
    {
        if (mSaveSettings)
            JacksonJsonParser.toSettings(this, SETTING_SCREENSAVER, mCtx);
        mSaveSettings = false;
    }

    /**
     * These initial values are what a fresh instance carries. Fields without an initializer start
     * as false or null.
     */
    private String metaServer = "live";
    private String terminal = "";
    private int timeout = 5;
    private int updateMinute = 5;
    private int timeoutImageChange = 30;
    private int updateTicker = 5;
    private int predefinedQueryLimit = 10;

    private boolean useScreenSaver = false;
    private boolean useAnimation = true;
    private boolean useSmartImageCrop = false;
    private boolean useTitle = true;
    private boolean useLogo = true;
    private boolean useQrCode = true;
    private boolean useControls = true;
    private boolean useTouchMe = false;
    private boolean useCatCopyright = true;
    private boolean useCity = true;
    private boolean useBgm;
    private String bgmUrl;

    private boolean useTutorial;
    private String tutorialUrl;

    private boolean detailsOnTap;

    /**
     * Stays null unless set, so getTickerStyle may return null.
     */
    private TickerStyleSettings tickerStyle;

    public String getMetaServer()
    {
        return metaServer;
    }

    public void setMetaServer(String metaServer)
    {
        this.metaServer = metaServer;
        mSaveSettings = true;
    }

    /**
     * Returns "" when terminal is null, empty or "null" in any casing, e.g. "Null"; any other
     * value is returned as stored.
     */
    public String getTerminal()
    {
        return !TextUtils.isEmpty(terminal) && !terminal.toLowerCase().equals("null") ? terminal : "";
    }

    public void setTerminal(String terminal)
    {
        this.terminal = terminal;
        mSaveSettings = true;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
        mSaveSettings = true;
    }

    public int getUpdateMinute()
    {
        return updateMinute;
    }

    /**
     * Writes updateMinute; the matching getter is getUpdateMinute.
     */
    public void setUpdate(int update)
    {
        this.updateMinute = update;
        mSaveSettings = true;
    }

    public boolean isUseScreenSaver()
    {
        return useScreenSaver;
    }

    /**
     * Setters that return this can be chained, e.g. setUseTitle(false).setUseLogo(false); the
     * others return void.
     */
    public ScreenSaverSettings setUseScreenSaver(boolean useScreenSaver)
    {
        this.useScreenSaver = useScreenSaver;
        mSaveSettings = true;
        return this;
    }

    public int getTimeoutImageChange()
    {
        return timeoutImageChange;
    }

    public void setTimeoutImageChange(int timeout)
    {
        this.timeoutImageChange = timeout;
        mSaveSettings = true;
    }

    public boolean useAnimation()
    {
        return useAnimation;
    }

    public void setUseAnimation(boolean useAnimation)
    {
        this.useAnimation = useAnimation;
        mSaveSettings = true;
    }

    public boolean useControls()
    {
        return useControls;
    }

    public void setUseControls(boolean useControls)
    {
        this.useControls = useControls;
        mSaveSettings = true;
    }

    public int getUpdateTicker()
    {
        return updateTicker;
    }

    public void setUpdateTicker(int update)
    {
        this.updateTicker = update;
        mSaveSettings = true;
    }

    public ScreenSaverSettings setUseTouchMe(boolean use)
    {
        this.useTouchMe = use;
        mSaveSettings = true;
        return this;
    }

    public boolean useTouchMe()
    {
        return useTouchMe;
    }

    public ScreenSaverSettings setUseSmartImageCrop(boolean use)
    {
        this.useSmartImageCrop = use;
        mSaveSettings = true;
        return this;
    }

    public boolean useSmartImageCrop()
    {
        return useSmartImageCrop;
    }

    public ScreenSaverSettings setUseTitle(boolean use)
    {
        this.useTitle = use;
        mSaveSettings = true;
        return this;
    }

    public boolean useTitle()
    {
        return useTitle;
    }

    public ScreenSaverSettings setUseLogo(boolean use)
    {
        this.useLogo = use;
        mSaveSettings = true;
        return this;
    }

    public boolean useLogo()
    {
        return useLogo;
    }

    public ScreenSaverSettings setUseQrCode(boolean use)
    {
        this.useQrCode = use;
        mSaveSettings = true;
        return this;
    }

    public boolean useQrCode()
    {
        return useQrCode;
    }

    public ScreenSaverSettings setUseCatCopyright(boolean use)
    {
        this.useCatCopyright = use;
        mSaveSettings = true;
        return this;
    }

    public boolean useCatCopyright()
    {
        return useCatCopyright;
    }

    public ScreenSaverSettings setPreDefinedQueryLimit(int limit)
    {
        this.predefinedQueryLimit = limit;
        mSaveSettings = true;
        return this;
    }

    public ScreenSaverSettings setUseCity(boolean use)
    {
        this.useCity = use;
        mSaveSettings = true;
        return this;
    }

    public boolean useCity()
    {
        return useCity;
    }

    public int getPredefinedQueryLimit()
    {
        return predefinedQueryLimit;
    }

    public void setUseBgm(boolean useBgm) {
        this.useBgm = useBgm;
        mSaveSettings = true;
    }

    public boolean useBgm() {
        return useBgm;
    }

    public void setBgmUrl(String bgmUrl) {
        this.bgmUrl = bgmUrl;
        mSaveSettings = true;
    }

    public String getBgmUrl() {
        return bgmUrl;
    }

    public void setUseTutorial(boolean useTutorial) {
        this.useTutorial = useTutorial;
        mSaveSettings = true;
    }

    public boolean useTutorial() {
        return useTutorial;
    }

    public void setTutorialUrl(String tutorialUrl) {
        this.tutorialUrl = tutorialUrl;
        mSaveSettings = true;
    }

    public String getTutorialUrl() {
        return tutorialUrl;
    }

    public void setDetailsOnTap(boolean detailsOnTap) {
        this.detailsOnTap = detailsOnTap;
        mSaveSettings = true;
    }

    public boolean isDetailsOnTap() {
        return detailsOnTap;
    }

    public void setTickerStyle(TickerStyleSettings val)
    {
        this.tickerStyle = val;
        mSaveSettings = true;
    }

    public TickerStyleSettings getTickerStyle()
    {
        return this.tickerStyle;
    }

    private String imageScreenLayout;

    public void setImageScreenLayout(String imageScreenLayout)
    {
        this.imageScreenLayout = imageScreenLayout;
        mSaveSettings = true;
    }
    public String getImageScreenLayout()
    {
        return this.imageScreenLayout;
    }
}
