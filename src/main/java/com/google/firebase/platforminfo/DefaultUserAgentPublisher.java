/*
 * Builds a user-agent string for the component runtime. The runtime hands the factory in
 * component() the set of LibraryVersion entries contributed by other components, and the
 * constructor joins that set once. On each getUserAgent call, whatever the global registrar holds
 * at that moment is joined and appended after a space. So versions registered after construction
 * still appear, while the contributed part never changes.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds one space-separated string of name/version style pairs: a fixed part taken at
 * construction, plus the registrar's set, which is read again on every call.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
    /**
     * Computed once in the constructor, so later changes to the set passed in are not seen.
     */
    private final String javaSDKVersionUserAgent;
    /**
     * The live registrar, queried again on every getUserAgent call rather than snapshotted.
     */
    private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar registrar) {
        this.javaSDKVersionUserAgent = toUserAgent(set);
        this.gamesSDKRegistrar = registrar;
    }

    /**
     * Declaring Dependency.setOf makes the runtime collect every LibraryVersion put into the set
     * (for example by LibraryVersionComponent) before the factory runs.
     */
    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(container -> new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }

    /**
     * Joins each element as name/version, with single spaces between and none trailing, e.g.
     * "x/1 y/2". An empty set yields "".
     */
    private static String toUserAgent(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override // com.google.firebase.platforminfo.UserAgentPublisher
    public String getUserAgent() {
        // Skipped when empty so the result gets no trailing space.
        if (this.gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
            return this.javaSDKVersionUserAgent;
        }
        // With a fixed part "a/1" and a registrar holding only k/2, this returns "a/1 k/2".
        return this.javaSDKVersionUserAgent + ' ' + toUserAgent(this.gamesSDKRegistrar.getRegisteredVersions());
    }
}
