// Stand-in for the host platform's string helpers.
package kd.bos.util;

public class StringUtils {

    /** A plain decimal number such as "85", "85.5" or "-3" (so scores can be placed on a grid). */
    public static boolean isNumeric(String text) {
        return text != null && text.trim().matches("[-+]?\\d+(\\.\\d+)?");
    }
}
