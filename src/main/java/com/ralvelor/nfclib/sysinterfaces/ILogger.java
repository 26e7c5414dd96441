/*
 * Declares the logging sink: each message carries a level and a tag, levels are switched on and
 * off one at a time, and the logXValue helpers write a byte array as hex, binary or ASCII text.
 */
package com.ralvelor.nfclib.sysinterfaces;

/**
 * The library's logger.
 */
public interface ILogger {

    enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    void log(LogLevel logLevel, String logTag, String logText);

    void log(LogLevel logLevel, String logTag, String logText, Throwable e);

    void enableLogging(LogLevel logLevel);

    void disableLogging(LogLevel logLevel);

    boolean isLoggingEnabled(LogLevel logLevel);

    void logHexValue(LogLevel logLevel, String logTag, byte[] data);

    void logBinaryValue(LogLevel logLevel, String logTag, byte[] data);

    void logAsciiValue(LogLevel logLevel, String logTag, byte[] data);
}
