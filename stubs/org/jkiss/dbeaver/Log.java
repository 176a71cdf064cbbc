/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver;

import java.io.PrintStream;

/**
 * Writes to standard error, one line a message with its level and logger name.
 */
public class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void debug(Object message) {
        write("DEBUG", message, null);
    }

    public void debug(Object message, Throwable error) {
        write("DEBUG", message, error);
    }

    public void info(Object message) {
        write("INFO", message, null);
    }

    public void warn(Object message) {
        write("WARN", message, null);
    }

    public void warn(Object message, Throwable error) {
        write("WARN", message, error);
    }

    public void error(Object message) {
        write("ERROR", message, null);
    }

    public void error(Object message, Throwable error) {
        write("ERROR", message, error);
    }

    private void write(String level, Object message, Throwable error) {
        PrintStream out = System.err;
        if (message instanceof Throwable && error == null) {
            error = (Throwable) message;
        }
        out.println(level + " [" + name + "] " + message);
        if (error != null) {
            error.printStackTrace(out);
        }
    }
}
