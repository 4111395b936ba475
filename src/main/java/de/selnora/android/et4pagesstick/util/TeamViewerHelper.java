package de.selnora.android.et4pagesstick.util;

import android.content.Context;

import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The ID of the installed TeamViewer Host, read through root from that app's preferences.
 */
public class TeamViewerHelper {

    private static final String TEAMVIEWER_PACKAGE = "com.teamviewer.host.market";

    private static String cachedId = null;

    /**
     * The id is cached after the first successful lookup; without one the lookup repeats.
     */
    public static String getTeamViewerIdCached(Context ctx) {
        if (cachedId == null) {
            cachedId = getTeamViewerIdInternal(ctx);
        }
        return cachedId;
    }

    private static String getTeamViewerIdInternal(Context ctx) {
        if (!SystemSettingsHelper.hasRootCached()) {
            return null;
        }
        try {
            // The file lies in the other app's data dir, so it is copied with root first.
            File prefsFile = new File(ctx.getFilesDir().getPath() + "/../../" + TEAMVIEWER_PACKAGE
                    + "/shared_prefs/" + TEAMVIEWER_PACKAGE + "_preferences.xml");
            File tmpFile = File.createTempFile("teamviewer-prefs", ".xml", ctx.getCacheDir());
            try {
                if (!RootTools.copyFile(prefsFile.getAbsolutePath(), tmpFile.getAbsolutePath(), false, false)) {
                    return null;
                }
                // <int name="ClientID" value="123456789" /> or <string name="ClientID">123456789</string>
                Matcher m = Pattern.compile("name=\"ClientID\"(?: value=\"|>)(\\d+)")
                        .matcher(FileUtils.readFileToString(tmpFile, "UTF-8"));
                return m.find() ? m.group(1) : null;
            } finally {
                tmpFile.delete();
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
