/*
 * Stand-in for Firebase Cloud Messaging, Google's push service, which needs Google's servers and a
 * registered project that can't be had here. It has only the members that the app calls. With no
 * push server to issue one, the device token is made here, once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
