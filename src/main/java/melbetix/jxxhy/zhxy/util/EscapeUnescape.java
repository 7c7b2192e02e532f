package melbetix.jxxhy.zhxy.util;

/**
 * The JavaScript escape() encoding, with '/' encoded too.
 */
public class EscapeUnescape {

    private static final String SAFE = "@*_+-.";

    /**
     * Encodes like JavaScript's escape(): ASCII letters, digits and @*_+-. stay; other
     * characters below 256 become %XX, the rest %uXXXX (upper-case hex).
     */
    public static String escape(String src) {
        StringBuilder sb = new StringBuilder(src.length() * 3);
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || SAFE.indexOf(c) >= 0) {
                sb.append(c);
            } else if (c < 256) {
                sb.append('%');
                if (c < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(c).toUpperCase());
            } else {
                sb.append("%u").append(String.format("%04X", (int) c));
            }
        }
        return sb.toString();
    }
}
