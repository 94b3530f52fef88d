package com.google.firebase.q;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for a Firebase internal (not served by any registry): the library versions registered
 * in this process, shared by every instance.
 */
public class d_2 {
    private static final Set<f> versions = Collections.synchronizedSet(new LinkedHashSet<f>());

    public Set<f> b() {
        return versions;
    }
}
