// Stand-in for the outside logging library's Logger: formats and writes to android.util.Log.
package logging.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(String format, Object... args) {
        Log.d("Logger", String.format(format, args));
    }
}
