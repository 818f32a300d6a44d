// Stand-in of the platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);

    void error(String message, Object... args);

    /**
     * Arguments are ignored here; the platform's logger fills placeholders.
     */
    default void info(String format, Object... args) {
        info(format);
    }

    default void warn(String format, Object... args) {
        warn(format);
    }
}
