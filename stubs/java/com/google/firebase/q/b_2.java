package com.google.firebase.q;

import com.google.firebase.components.d_2.Factory;

import java.util.Set;

/**
 * Stand-in for a Firebase internal (not served by any registry): the factory of c_2, which takes
 * the set of library versions it depends on and the process-wide registrar.
 */
final class b_2 {
    private b_2() {
    }

    @SuppressWarnings("unchecked")
    static Factory<i> b() {
        return dependencies -> new c_2((Set<f>) dependencies[0], new d_2());
    }
}
