/*
 * Thin facade over java.util.logging under the logger name com.selnotix.sso.client. debug maps to
 * FINE, warn to WARNING and error to SEVERE.
 */
package com.selnotix.sso.client.util;

import java.util.logging.Level;

/**
 * SSO客户端日志，输出到java.util.logging
 */
public class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.selnotix.sso.client");

    /**
     * Lets callers skip building a debug message when FINE is not enabled for this logger.
     */
    public static boolean isDebugEnabled() {
        return LOG.isLoggable(Level.FINE);
    }

    public static void debug(String msg) {
        LOG.fine(msg);
    }

    public static void warn(String msg) {
        LOG.warning(msg);
    }

    public static void warn(String msg, Throwable e) {
        LOG.log(Level.WARNING, msg, e);
    }

    public static void error(String msg) {
        LOG.severe(msg);
    }
}
