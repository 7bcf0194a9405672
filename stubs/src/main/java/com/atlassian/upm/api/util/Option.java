package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/** Stand-in for the host's UPM API (Jira/Confluence provide the real one): a value that may be absent. */
public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new IllegalArgumentException("some(null)");
        }
        return new Option<>(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    /** The value; throws NoSuchElementException when there is none. */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option.none()");
        }
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
