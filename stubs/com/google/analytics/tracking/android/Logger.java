/*
 * Stand-in for the logger of Google Analytics v3 (com.google.analytics.tracking.android), which no
 * registry serves. The stand-in GoogleAnalytics logs the hits it keeps through one of these.
 */
package com.google.analytics.tracking.android;

public interface Logger {

    enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }

    void verbose(String message);

    void info(String message);

    void warn(String message);

    /**
     * The library's Logger also has an error(Exception) method, which this stub leaves out.
     */
    void error(String message);

    void setLogLevel(LogLevel level);

    LogLevel getLogLevel();
}
