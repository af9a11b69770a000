/*
 * Runs HLS downloads of videos one at a time, in the order they were enqueued. Each QueueItem
 * pairs a video with its caller's listener. A single shared progressListener forwards each
 * downloader event to the current item's listener, and on completion or error it starts the next
 * item. enqueue, startNext and isQueued share isDownloading and currentItem, and the waiting items
 * are dropped once storage runs short.
 */
package br.com.belvizo.babidiboo.support.download;

import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.support.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class DownloadQueue {
    private Queue<QueueItem> queue;
    private boolean isDownloading;
    /**
     * This is the item being downloaded. The first enqueued item stays in the queue until
     * startNext removes it, while later items are polled out of the queue before they start.
     */
    private QueueItem currentItem;

    private HlsDownloader downloader;
    /**
     * This one listener serves all downloads. It reads currentItem at call time, so each event
     * goes to whichever item is current.
     */
    private HlsDownloader.DownloadListener progressListener = new HlsDownloader.DownloadListener() {
        @Override
        public void onStart(String playlist) {
            currentItem.getListener().onStart(playlist);
        }

        @Override
        public void onProgress(int percentage) {
            currentItem.getListener().onProgress(percentage);
        }

        @Override
        public void onComplete() {
            currentItem.getListener().onComplete();
            // The next item starts only after the caller's listener has run, so that listener
            // still sees its own item as current.
            startNext();
        }

        @Override
        public void onError() {
            currentItem.getListener().onError();
            startNext();
        }
    };

    private class QueueItem {
        private Video episode;
        private HlsDownloader.DownloadListener listener;

        QueueItem(Video video, HlsDownloader.DownloadListener listener) {
            this.episode = video;
            this.listener = listener;
        }

        HlsDownloader.DownloadListener getListener() {
            return listener;
        }

        Video getEpisode() {
            return episode;
        }
    }

    private void startNext() {
        // This removes the finished item if it is still queued, as the first enqueued item is. For
        // polled items the removal finds nothing.
        if (currentItem != null) {
            queue.remove(currentItem);
        }

        if (queue.iterator().hasNext()) {
            if (FileUtils.hasEnoughStorage()) {
                currentItem = queue.poll();
                startDownload(currentItem);
            } else {
                // When storage is short, every waiting item is dropped without its listener being
                // called.
                queue.clear();
                isDownloading = false;
            }
        } else {
            isDownloading = false;
        }
    }

    private DownloadQueue() {
        queue = new LinkedList<>();
    }

    /**
     * INSTANCE is created on the first getInstance call, and class initialization guarantees that
     * happens only once.
     */
    private static class InstanceHolder {
        private static final DownloadQueue INSTANCE = new DownloadQueue();
    }

    public static DownloadQueue getInstance() {
        return DownloadQueue.InstanceHolder.INSTANCE;
    }

    public void enqueue(Video video, HlsDownloader.DownloadListener listener) {
        QueueItem newItem = new QueueItem(video, listener);
        queue.add(newItem);
        // A download starts here only when this is the sole item and nothing is running. For
        // example, enqueue A and it starts while staying in the queue; enqueue B and it waits at
        // size 2; when A completes, startNext removes A and polls B.
        if (queue.size() == 1 && !isDownloading) {
            currentItem = newItem;
            startDownload(currentItem);
        }
    }

    /**
     * This matches by asset, checking the running item first and then the waiting ones. When
     * nothing is downloading it returns false, whatever the queue holds.
     */
    public boolean isQueued(Video video) {
        if (isDownloading) {
            if (currentItem.getEpisode().getAsset().equals(video.getAsset())) {
                return true;
            }
            Iterator<QueueItem> iterator = queue.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getEpisode().getAsset().equals(video.getAsset())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This returns true when any of the channel's videos is queued, and false for a channel with
     * no videos.
     */
    public boolean isChannelQueued(Channel channel) {
        Iterator<Video> iterator = channel.getVideos().iterator();
        while (iterator.hasNext()) {
            if (isQueued(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    private void startDownload(QueueItem item) {
        isDownloading = true;
        try {
            String url = String.format(FileUtils.cdnUrl("https://media-cdn.example/output/%s/master.m3u8"), item.getEpisode().getAsset());
            downloader = new HlsDownloader(url, progressListener);

            String[] pathParts = item.getEpisode().getAsset().split("/");
            String fileDir = FileUtils.getFilesDirPath();

            // mkdir creates one level at a time, so parents are made first. For example, asset
            // "a/b/c" creates a and then a/b under the files directory, and the output goes to
            // a/b/c.mp4.
            for (int i = 0; i < pathParts.length - 1; i++) {
                fileDir += "/" + pathParts[i];
                File newDir = new File(fileDir);
                if (!newDir.exists())
                    newDir.mkdir();
            }
            fileDir += "/" + pathParts[pathParts.length - 1] + ".mp4";

            // A malformed URL throws from the HlsDownloader constructor; below it is logged and
            // reported as the item's error, and the next item starts.
            downloader.download(fileDir);
        } catch (IOException ignore) {
            ignore.printStackTrace();
            progressListener.onError();
        }
    }
}
