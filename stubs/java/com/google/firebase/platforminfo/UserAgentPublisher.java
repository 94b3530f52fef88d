package com.google.firebase.platforminfo;

/**
 * Stand-in for a part of firebase-common (see LibraryVersion): publishes the user-agent string.
 */
public interface UserAgentPublisher {
    String getUserAgent();
}
