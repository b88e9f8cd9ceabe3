// Stand-in for Firebase's push registration (com.google.firebase.iid.FirebaseInstanceId): Firebase is not
// available here. It issues one registration token for the app install and keeps returning it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token;

    private FirebaseInstanceId() {
        String id = UUID.randomUUID().toString().replace("-", "");
        token = id.substring(0, 11) + ":APA91b" + id + UUID.randomUUID().toString().replace("-", "");
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The registration token of this install; the same on every call. */
    public String getToken() {
        return token;
    }
}
