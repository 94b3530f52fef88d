package com.google.firebase.components;

/**
 * Stand-in for a Firebase internal (not served by any registry): a component's dependency on
 * another type, either one required instance or the set of all instances.
 */
public final class q {
    final Class<?> type;
    final boolean set;

    private q(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A required dependency. */
    public static q i(Class<?> type) {
        return new q(type, false);
    }

    /** A dependency on the set of all instances. */
    public static q j(Class<?> type) {
        return new q(type, true);
    }
}
