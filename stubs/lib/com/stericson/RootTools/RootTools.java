// Stand-in for the root shell library's RootTools (no registry serves the library): root is
// granted unless -Droottools.denied=true; copyFile copies for real and is recorded as "cp".
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeoutException;

public class RootTools {
    /** Set this system property to true to deny root. */
    public static final String PROPERTY_DENIED = "roottools.denied";

    private static Shell sShell;

    public static boolean isRootAvailable() {
        return true;
    }

    public static boolean isAccessGiven() {
        return !Boolean.getBoolean(PROPERTY_DENIED);
    }

    public static synchronized Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isAccessGiven()) {
            throw new RootDeniedException("Root access denied");
        }
        if (sShell == null) {
            sShell = new Shell();
        }
        return sShell;
    }

    /** The remount flag has nothing to remount here. Returns false when root is denied or the copy fails. */
    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        if (!isAccessGiven()) {
            return false;
        }
        Shell.record("cp " + source + " " + destination);
        CopyOption[] options = preserveFileAttributes
                ? new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES }
                : new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };
        try {
            Files.copy(Paths.get(source), Paths.get(destination), options);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
