// Stand-in for EMI's EmiLog: the viewer's log.
package dev.emi.emi.runtime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmiLog {
    public static final Logger LOG = LoggerFactory.getLogger("EMI");

    public static void error(String message, Throwable t) {
        LOG.error(message, t);
    }

    public static void error(String message) {
        LOG.error(message);
    }

    public static void info(String message) {
        LOG.info(message);
    }
}
