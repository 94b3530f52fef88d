package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Firebase internal (not served by any registry): describes a component, the type
 * it provides, its dependencies and the factory that makes it from their values. A set-member
 * component adds its value to the set of all components of its type.
 */
public final class d_2<T> {
    /** Makes the component's value from its dependencies' values, in the order they were added. */
    public interface Factory<T> {
        T create(Object[] dependencies);
    }

    final Class<T> type;
    final boolean setMember;
    final List<q> dependencies;
    final Factory<? extends T> factory;

    private d_2(b_2<T> builder) {
        this.type = builder.type;
        this.setMember = builder.setMember;
        this.dependencies = builder.dependencies;
        this.factory = builder.factory;
    }

    public static <T> b_2<T> a(Class<T> type) {
        return new b_2<>(type, false);
    }

    public static <T> b_2<T> h(Class<T> type) {
        return new b_2<>(type, true);
    }

    public static <T> d_2<T> g(final T value, Class<T> type) {
        b_2<T> builder = h(type);
        builder.e(dependencies -> value);
        return builder.d();
    }

    public static final class b_2<T> {
        private final Class<T> type;
        private final boolean setMember;
        private final List<q> dependencies = new ArrayList<>();
        private Factory<? extends T> factory = null;

        private b_2(Class<T> type, boolean setMember) {
            this.type = type;
            this.setMember = setMember;
        }

        public b_2<T> b(q dependency) {
            dependencies.add(dependency);
            return this;
        }

        public b_2<T> e(Factory<? extends T> factory) {
            this.factory = factory;
            return this;
        }

        public d_2<T> d() {
            return new d_2<>(this);
        }
    }
}
