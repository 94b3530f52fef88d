/*
 * Creates components that each add one LibraryVersion to the set the runtime collects for
 * LibraryVersion, which the user-agent publisher consumes. create fixes the name and version up
 * front. fromContext defers the version until the runtime supplies a Context, and obtains it
 * through a VersionExtractor.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {

    /**
     * Turns a value supplied by the runtime, here the Context, into a version string.
     */
    public interface VersionExtractor<T> {
        String extract(T t);
    }

    public static Component<?> create(String name, String version) {
        // intoSet means this entry joins the collected set rather than being the single
        // LibraryVersion provider.
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    /**
     * Unlike create(), this requires Context, and the version comes from the extractor, applied to
     * that Context, rather than being fixed here.
     */
    public static Component<?> fromContext(String name, VersionExtractor<Context> extractor) {
        Component.Builder<LibraryVersion> builder = Component.intoSetBuilder(LibraryVersion.class);
        builder.add(Dependency.required(Context.class));
        // The extractor runs inside the factory, so it runs only when the runtime builds this
        // component, after Context is available.
        builder.factory(container -> LibraryVersion.create(name, extractor.extract(container.get(Context.class))));
        return builder.build();
    }
}
