package com.google.firebase.q;

import android.content.Context;

import com.google.firebase.components.q;

public class h {

    public interface a_2<T> {
        String a(T t);
    }

    public static com.google.firebase.components.d_2<?> a(String name, String version) {
        return com.google.firebase.components.d_2.g(f.a(name, version), f.class);
    }

    /**
     * Unlike a(), this requires Context, and the value comes from g.b(name, extractor) rather than
     * being fixed here.
     */
    public static com.google.firebase.components.d_2<?> b(String name, a_2<Context> extractor) {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f.class);
        builder.b(q.i(Context.class));
        builder.e(g.b(name, extractor));
        return builder.d();
    }
}
