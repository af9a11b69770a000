// Stand-in for the Cast framework's RemoteMediaClient and the receiver's player, on the main looper's clock.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class RemoteMediaClient {
    // The receiver cannot load the streams here, so it plays each for this long (ms).
    private static long streamDuration = 60000;
    // The receiver learns a stream's length once it has loaded it, this long (ms) into the item.
    private static final long LOAD_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CastSession session;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<ProgressListener, Tick> ticks = new LinkedHashMap<>();
    private MediaQueueItem[] items;
    private MediaInfo[] loaded;
    private int nextItemId = 1, firstItemId, index, repeatMode;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    // position when not playing; clock time of position 0 when playing
    private long position, start;
    private final Runnable itemEnd = this::onItemEnd;

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {
    }

    /** Sets how long the receiver plays each stream it loads from now on. */
    public static void setReceiverStreamDuration(long ms) {
        streamDuration = ms;
    }

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        Tick tick = new Tick(listener, periodMs);
        ticks.put(listener, tick);
        if (isPlaying()) handler.postDelayed(tick, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        Tick tick = ticks.remove(listener);
        if (tick != null) handler.removeCallbacks(tick);
    }

    public int getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public MediaStatus getMediaStatus() {
        return items == null ? null : new MediaStatus(firstItemId + index, info());
    }

    // The item's media as the receiver knows it: its length stays unknown until it has loaded.
    private MediaInfo info() {
        return position() < LOAD_MS ? items[index].getMedia() : loaded[index];
    }

    public void togglePlayback() {
        if (isPlaying()) update(MediaStatus.PLAYER_STATE_PAUSED, position());
        else if (state == MediaStatus.PLAYER_STATE_PAUSED) update(MediaStatus.PLAYER_STATE_PLAYING, position);
    }

    /** The receiver keeps the items and plays from startIndex, learning each stream's length as it loads it. */
    public PendingResult<MediaChannelResult> queueLoad(final MediaQueueItem[] queue, final int startIndex, final int repeat, JSONObject customData) {
        // customData is ignored, and the load cannot fail: the queue always replaces what the
        // receiver held, whereas a Cast receiver may reject a load.
        report(Listener::onSendingRemoteMediaRequest);
        handler.post(() -> {
            items = queue;
            loaded = new MediaInfo[queue.length];
            for (int i = 0; i < queue.length; i++) {
                MediaInfo m = queue[i].getMedia();
                loaded[i] = new MediaInfo.Builder(m.getContentId()).setStreamType(m.getStreamType())
                        .setContentType(m.getContentType()).setMetadata(m.getMetadata()).setStreamDuration(streamDuration).build();
            }
            firstItemId = nextItemId;
            nextItemId += queue.length;
            repeatMode = repeat;
            moveTo(startIndex, true);
        });
        return result();
    }

    public PendingResult<MediaChannelResult> stop() {
        // The player stops at once, before any reply, whereas the Cast framework only learns the
        // new state when the receiver answers.
        items = null;
        update(MediaStatus.PLAYER_STATE_IDLE, 0);
        return result();
    }

    private void moveTo(int i, boolean play) {
        index = i;
        report(l -> {
            l.onQueueStatusUpdated();
            l.onMetadataUpdated();
        });
        // The player never passes through PLAYER_STATE_BUFFERING, unlike a Cast receiver, which
        // buffers before playing.
        update(play ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0);
    }

    // Repeat modes: 0 off, 1 all, 2 single, 3 all and shuffle (played in order here).
    private void onItemEnd() {
        int next = repeatMode == 2 ? index : repeatMode == 0 ? index + 1 : (index + 1) % items.length;
        if (next < items.length) moveTo(next, items[next].getAutoplay());
        else update(MediaStatus.PLAYER_STATE_IDLE, position());
    }

    private long position() {
        return isPlaying() ? SystemClock.uptimeMillis() - start : position;
    }

    private void update(int newState, long newPosition) {
        state = newState;
        position = newPosition;
        start = SystemClock.uptimeMillis() - newPosition;
        handler.removeCallbacks(itemEnd);
        for (Tick tick : ticks.values()) handler.removeCallbacks(tick);
        if (isPlaying()) {
            handler.postDelayed(itemEnd, loaded[index].getStreamDuration() - newPosition);
            for (Tick tick : ticks.values()) handler.postDelayed(tick, tick.period);
        }
        report(Listener::onStatusUpdated);
    }

    // Only a connected sender hears from the receiver.
    private void report(Consumer<Listener> call) {
        if (session.isConnected()) {
            for (Listener l : new ArrayList<>(listeners)) call.accept(l);
        }
    }

    private PendingResult<MediaChannelResult> result() {
        return new PendingResult<MediaChannelResult>() {
            @Override
            public void setResultCallback(final ResultCallback<? super MediaChannelResult> callback) {
                // Every request succeeds, and only setResultCallback works; the Cast framework's
                // PendingResult also offers await and cancel, and can report failure.
                final MediaChannelResult result = () -> Status.RESULT_SUCCESS;
                handler.post(() -> callback.onResult(result));
            }
        };
    }

    private class Tick implements Runnable {
        final ProgressListener listener;
        final long period;

        Tick(ProgressListener listener, long period) {
            this.listener = listener;
            this.period = period;
        }

        @Override
        public void run() {
            handler.postDelayed(this, period);
            if (session.isConnected()) listener.onProgressUpdated(position(), info().getStreamDuration());
        }
    }
}
