/*
 * Looks up an SLF4J logger for the given class on every call and writes through it, so callers
 * such as inlined advice need no logger field.
 */
package com.torrorex.actuator.micrometer.aspect.bytebuddy;

import org.slf4j.LoggerFactory;

/**
 * 探针日志
 */
public class LoggingUtils {

    public static void info(Class<?> clazz, String message) {
        LoggerFactory.getLogger(clazz).info(message);
    }

    public static void error(Class<?> clazz, String message, Throwable throwable) {
        LoggerFactory.getLogger(clazz).error(message, throwable);
    }
}
