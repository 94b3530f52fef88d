package com.google.firebase.platforminfo;

/**
 * Stand-in for a part of firebase-common: a library's name and version. firebase-common is served,
 * but it also holds its own DefaultUserAgentPublisher and LibraryVersionComponent, which this
 * project holds in its own files, so the types those two call stand in for it here.
 */
public final class LibraryVersion {
    private final String name;
    private final String version;

    private LibraryVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static LibraryVersion create(String name, String version) {
        // Equal pairs stay unequal objects here; firebase-common's compares name and version.
        return new LibraryVersion(name, version);
    }

    public String getLibraryName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
