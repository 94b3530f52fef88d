package com.google.firebase.q;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class UserAgentTest {

    @Test
    public void joinsTheLibraryVersionsAndThenTheRegisteredOnes() {
        d_2 registrar = new d_2();
        c_2 publisher = new c_2(new LinkedHashSet<>(Arrays.asList(f.a("fire-core", "20.1.0"), f.a("fire-fcm", "22.0.0"))), registrar);
        assertEquals("fire-core/20.1.0 fire-fcm/22.0.0", publisher.a());

        registrar.b().add(f.a("kotlin", "1.9.22"));
        assertEquals("fire-core/20.1.0 fire-fcm/22.0.0 kotlin/1.9.22", publisher.a());
        registrar.b().clear();
    }
}
