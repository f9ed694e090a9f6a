// Stand-in for the HR platform's string helpers (null-safe, commons-lang3 semantics).
package kd.hr.hbp.common.util;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Delegates to commons-lang3, and equals uses Objects.equals.
 */
public class HRStringUtils {

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    public static boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
