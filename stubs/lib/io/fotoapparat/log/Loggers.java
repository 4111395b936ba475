// Stand-in for the Fotoapparat camera library's loggers (1.x API, no registry serves it).
package io.fotoapparat.log;

import android.util.Log;

public class Loggers {
    public static Logger logcat() {
        return new Logger() {
            @Override
            public void log(String message) {
                Log.d("Fotoapparat", message);
            }
        };
    }
}
