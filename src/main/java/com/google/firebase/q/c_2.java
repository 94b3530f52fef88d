package com.google.firebase.q;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds one space-separated string of name/version style pairs: a fixed part taken at
 * construction, plus the registrar's set, which is read again on every call.
 */
public class c_2 implements i {
    private final String a;
    private final d_2 b;

    c_2(Set<f> set, d_2 registrar) {
        this.a = d(set);
        this.b = registrar;
    }

    public static com.google.firebase.components.d_2<i> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(i.class);
        builder.b(q.j(f.class));
        builder.e(b_2.b());
        return builder.d();
    }

    /**
     * Joins each element as b()/c(), with single spaces between and none trailing, e.g. "x/1 y/2".
     * An empty set yields "".
     */
    private static String d(Set<f> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<f> it = set.iterator();
        while (it.hasNext()) {
            f next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override // com.google.firebase.q.i
    public String a() {
        // Skipped when empty so the result gets no trailing space.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + d(this.b.b());
    }
}
