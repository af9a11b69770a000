// Stand-in for the Cast framework's SessionManager: no session until startSession (a user's choice of a device).
package com.google.android.gms.cast.framework;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    // the receiver's session; kept after endCurrentSession(false), as the receiver app keeps running
    private CastSession session;

    SessionManager() {}

    public CastSession getCurrentCastSession() {
        return session != null && session.connected ? session : null;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener) {
        listeners.remove(listener);
    }

    /** Connects to the receiver: starts a session, or resumes the one it still runs. */
    public void startSession(Intent intent) {
        // Connects at once, ignoring the intent; onSessionStartFailed, onSessionResumeFailed and
        // onSessionSuspended are never called, where the Cast framework calls them when a
        // connection fails or drops.
        if (getCurrentCastSession() != null) return;
        boolean resume = session != null;
        if (!resume) session = new CastSession();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            if (resume) l.onSessionResuming(session, session.sessionId);
            else l.onSessionStarting(session);
        }
        session.connected = true;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            if (resume) l.onSessionResumed(session, false);
            else l.onSessionStarted(session, session.sessionId);
        }
    }

    /** Disconnects; stopCasting also stops the receiver app and its playback. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession ending = getCurrentCastSession();
        if (ending == null) return;
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(ending);
        ending.connected = false;
        if (stopCasting) {
            ending.getRemoteMediaClient().stop();
            session = null;
        }
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(ending, 0);
    }
}
