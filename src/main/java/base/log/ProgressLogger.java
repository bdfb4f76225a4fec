package base.log;

import java.util.logging.Level;

/**
 * Receives the lines of a long operation, such as signing, so they show in the running task's log.
 */
public interface ProgressLogger {

    void info(int resId, Object... args);

    void warn(int resId, Object... args);

    void log(Level level, String message, Throwable thrown);

}
