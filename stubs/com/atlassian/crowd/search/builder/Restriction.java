package com.atlassian.crowd.search.builder;

import java.util.Locale;

/**
 * Stand-in of Crowd's search restriction for running the plug-in without Confluence: a property
 * that contains, or starts with, a value (case-insensitive).
 */
public final class Restriction {

    private final String property;
    private final String value;
    private final boolean prefix;

    private Restriction(String property, String value, boolean prefix) {
        this.property = property;
        this.value = value;
        this.prefix = prefix;
    }

    public static Term on(String property) {
        return new Term(property);
    }

    public String getProperty() {
        return property;
    }

    /** Whether a property value satisfies this restriction. */
    public boolean matches(String candidate) {
        if (candidate == null) {
            return false;
        }
        String text = candidate.toLowerCase(Locale.ROOT);
        String wanted = value.toLowerCase(Locale.ROOT);
        return prefix ? text.startsWith(wanted) : text.contains(wanted);
    }

    @Override
    public String toString() {
        return property + (prefix ? " starts with " : " contains ") + value;
    }

    /** The property a restriction is being built on. */
    public static final class Term {
        private final String property;

        Term(String property) {
            this.property = property;
        }

        public Restriction containing(String value) {
            return new Restriction(property, value, false);
        }

        public Restriction startingWith(String value) {
            return new Restriction(property, value, true);
        }
    }
}
