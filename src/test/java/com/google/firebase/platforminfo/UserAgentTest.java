/*
 * Checks that the user agent built by the component runtime holds every contributed library
 * version, and that versions added to the global registrar are appended later. The runtime is
 * given the Context, one fixed version, one version read from the Context and the publisher's
 * component. It runs factories inline through Runnable::run, so the publisher can be fetched and
 * queried at once.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAgentTest {

    @Test
    public void joinsTheLibraryVersionsAndThenTheRegisteredOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // No registrars are passed; every component is handed in directly.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.<ComponentRegistrar>emptyList(),
                Component.of(context, Context.class),
                LibraryVersionComponent.create("fire-core", "20.1.0"),
                LibraryVersionComponent.fromContext("fire-app", Context::getPackageName),
                DefaultUserAgentPublisher.component());
        UserAgentPublisher publisher = runtime.get(UserAgentPublisher.class);
        // Read before anything is registered globally, so this is only the contributed part.
        String fixed = publisher.getUserAgent();
        // The runtime hands the versions over as an unordered set.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.1.0", "fire-app/de.norlemex.blockhaus")),
                new HashSet<>(Arrays.asList(fixed.split(" "))));

        // Adding after the publisher exists still shows up, because getUserAgent reads the
        // registrar on every call.
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(LibraryVersion.create("kotlin", "1.9.22"));
        try {
            assertEquals(fixed + " kotlin/1.9.22", publisher.getUserAgent());
        } finally {
            // The registrar is a process-wide singleton, so clearing it keeps this entry out of
            // other tests.
            GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().clear();
        }
    }
}
