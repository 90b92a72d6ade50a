package util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Debug output of the LDAP message classes: exceptions they catch, at the finest log level. */
public final class Debug {

    private static final Logger LOG = Logger.getLogger("ldap");

    private Debug() {
    }

    public static void debugException(Throwable t) {
        LOG.log(Level.FINE, String.valueOf(t), t);
    }
}
