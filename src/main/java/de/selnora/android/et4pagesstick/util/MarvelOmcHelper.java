/*
 * Reads a terminal id from another app's shared-preferences XML by copying it with root into a
 * temp file and taking the first ternimal.nubmer string entry. The result is kept in a static
 * field; the UNSET sentinel or a null result makes the next call read again, so only a found id
 * stays cached for the process lifetime.
 */
package de.selnora.android.et4pagesstick.util;

import android.content.Context;

import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class MarvelOmcHelper {

    private static String cachedId = "UNSET";

    public static String getOmcTerminalIdCached(Context ctx) {
        if("UNSET".equals(cachedId) || cachedId == null) {
            cachedId = getOmcTerminalIdInternal(ctx);
        }
        return cachedId;
    }

    private static String getOmcTerminalIdInternal(Context ctx) {
        String s = null;
        if(SystemSettingsHelper.hasRootCached()) {
            try {
                File filesDir = ctx.getFilesDir();
                // Climbs two levels from this app's files directory to the data directory and into
                // the other package's shared_prefs folder.
                File globalConfFile = new File(filesDir.getPath() + "/../../com.marvel1.marvelomc/shared_prefs/marvelomc.xml");
                File tmpFile = File.createTempFile("omc-marvelomc-xml", "txt", ctx.getCacheDir());
                tmpFile.deleteOnExit();
                // The file is copied through RootTools and read from the copy; any exception,
                // including a failed copy, yields null.
                RootTools.copyFile(globalConfFile.getAbsolutePath(), tmpFile.getAbsolutePath(), false, false);
                Pattern reClientId = Pattern.compile("<string name=\"ternimal.nubmer\">([^<]+)</string>");
                List<String> globalConfLines = FileUtils.readLines(tmpFile);
                tmpFile.delete();
                for (String line : globalConfLines) {
                    Matcher m = reClientId.matcher(line);
                    if (m.find()) {
                        s = m.group(1);
                        break;
                    }
                }
            } catch(Exception ex) {
                return null;
            }
        }
        return s;
    }
}
