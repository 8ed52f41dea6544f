package nl.queuemanager.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's collection helpers.
 */
public final class CollectionFactory {
    private CollectionFactory() {
    }

    public static <T> List<T> newArrayList() {
        return new ArrayList<>();
    }
}
