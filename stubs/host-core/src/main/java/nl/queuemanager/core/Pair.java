package nl.queuemanager.core;

import java.util.Comparator;

/**
 * Stand-in for the host's Pair: an immutable pair of two values.
 */
public final class Pair<A, B> {
    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    /**
     * Orders pairs by their first value with the given comparator.
     */
    public static <A, B> Comparator<Pair<A, B>> compareFirst(Comparator<? super A> comparator) {
        return (a, b) -> comparator.compare(a.first(), b.first());
    }
}
