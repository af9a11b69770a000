// Stand-in for the Cast SDK's MediaStatus: the player state constants and the receiver's current item.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final int currentItemId;
    private final MediaInfo mediaInfo;

    public MediaStatus(int currentItemId, MediaInfo mediaInfo) {
        this.currentItemId = currentItemId;
        this.mediaInfo = mediaInfo;
    }

    public int getCurrentItemId() {
        return currentItemId;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
