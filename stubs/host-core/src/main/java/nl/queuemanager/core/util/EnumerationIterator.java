package nl.queuemanager.core.util;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Stand-in for the host's helper that lets a for-each loop walk an Enumeration of names.
 */
public final class EnumerationIterator {
    private EnumerationIterator() {
    }

    public static Iterable<String> of(Enumeration<?> enumeration) {
        return () -> Collections.list(enumeration).stream().map(String::valueOf).iterator();
    }
}
