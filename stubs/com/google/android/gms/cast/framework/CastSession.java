// Stand-in for the Cast framework's CastSession: a session with the receiver stand-in.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.UUID;

public class CastSession {
    final String sessionId = UUID.randomUUID().toString();
    boolean connected;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient(this);

    CastSession() {}

    public boolean isConnected() {
        return connected;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
