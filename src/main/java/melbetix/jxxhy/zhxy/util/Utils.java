package melbetix.jxxhy.zhxy.util;

/**
 * Small text formats.
 */
public class Utils {

    /** A voice or video length in seconds as the chat shows it: 8 gives 8", 65 gives 1'05". */
    public static String formatTime(long seconds) {
        if (seconds < 60) {
            return seconds + "\"";
        }
        long s = seconds % 60;
        return seconds / 60 + "'" + (s < 10 ? "0" : "") + s + "\"";
    }
}
