// Stand-in for the root shell library's RootDeniedException (no registry serves the library):
// thrown by RootTools.getShell(true) when root is denied through -Droottools.denied=true.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
