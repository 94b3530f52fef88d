package com.google.firebase.platforminfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for a part of firebase-common (see LibraryVersion): the library versions registered in
 * this process, kept by one shared instance.
 */
public class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

    private final Set<LibraryVersion> versions = Collections.synchronizedSet(new LinkedHashSet<LibraryVersion>());

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    public Set<LibraryVersion> getRegisteredVersions() {
        // Empty unless callers add to it; firebase-common fills it through registerVersion.
        return versions;
    }
}
