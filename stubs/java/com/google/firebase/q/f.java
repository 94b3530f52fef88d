package com.google.firebase.q;

/**
 * Stand-in for a Firebase internal (not served by any registry): a library's name and version.
 */
public final class f {
    private final String name;
    private final String version;

    private f(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static f a(String name, String version) {
        return new f(name, version);
    }

    public String b() {
        return name;
    }

    public String c() {
        return version;
    }
}
