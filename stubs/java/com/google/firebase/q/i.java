package com.google.firebase.q;

/**
 * Stand-in for a Firebase internal (not served by any registry): publishes the user-agent string.
 */
public interface i {
    String a();
}
