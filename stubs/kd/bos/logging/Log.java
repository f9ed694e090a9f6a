// Stand-in for the host platform's logger: every call is a no-op.
package kd.bos.logging;

/**
 * Discards every message, unlike the platform's logger, which writes them.
 */
public interface Log {

    default void info(String message) {
    }

    default void info(String format, Object... args) {
    }

    default void warn(String message) {
    }

    default void warn(String format, Object... args) {
    }

    default void error(String message) {
    }

    default void error(String message, Throwable cause) {
    }

    default void error(String format, Object... args) {
    }

    default void error(Throwable cause) {
    }

    default void debug(String format, Object... args) {
    }

    default boolean isDebugEnabled() {
        return false;
    }
}
