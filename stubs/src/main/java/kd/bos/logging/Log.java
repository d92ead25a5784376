package kd.bos.logging;

/**
 * Stand-in for the host's log. "{}" in a message is filled from the arguments.
 */
public interface Log {
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable error);

    void warn(String message, Throwable error);

    void error(String message, Object... args);

    void error(Throwable error);

    void error(String message, Throwable error);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();
}
