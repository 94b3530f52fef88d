package com.google.firebase.q;

import android.content.Context;

import com.google.firebase.components.d_2.Factory;

/**
 * Stand-in for a Firebase internal (not served by any registry): the factory of a library version
 * whose version string the extractor takes from the Context it depends on.
 */
final class g {
    private g() {
    }

    static Factory<f> b(final String name, final h.a_2<Context> extractor) {
        return dependencies -> f.a(name, extractor.a((Context) dependencies[0]));
    }
}
