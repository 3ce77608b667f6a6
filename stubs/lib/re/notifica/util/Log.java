// Stand-in for the Notificare SDK's logger: debug lines go to the Android log.
package re.notifica.util;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
