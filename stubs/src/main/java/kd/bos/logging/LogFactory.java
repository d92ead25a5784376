/*
 * Builds logs that print to standard error with level and name, filling each "{}" in turn from the
 * arguments; warnings and errors always print, debug never does, and info only when host.log is
 * "info".
 */
package kd.bos.logging;

/**
 * Stand-in for the host's log factory: warnings and errors go to standard error, info and debug
 * are dropped unless the system property host.log=info is set.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message, Object... args) {
                String text = String.valueOf(message);
                for (Object arg : args) {
                    text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println(level + " " + name + " - " + text);
            }

            public void debug(String message, Object... args) {
                if (isDebugEnabled()) {
                    write("DEBUG", message, args);
                }
            }

            public void info(String message, Object... args) {
                if (isInfoEnabled()) {
                    write("INFO", message, args);
                }
            }

            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            public void warn(Throwable error) {
                write("WARN", String.valueOf(error));
            }

            public void warn(String message, Throwable error) {
                write("WARN", message + " " + error);
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(Throwable error) {
                write("ERROR", String.valueOf(error));
            }

            public void error(String message, Throwable error) {
                write("ERROR", message + " " + error);
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return "info".equals(System.getProperty("host.log"));
            }

            public boolean isWarnEnabled() {
                return true;
            }

            public boolean isErrorEnabled() {
                return true;
            }
        };
    }
}
