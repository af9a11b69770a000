/*
 * Handles an intent that names a secondary channel by index, and enqueues each of that channel's
 * videos on the shared DownloadQueue. Progress is shown in a single notification and also
 * broadcast. When the channel's last video completes, the channel is marked as downloaded in
 * shared preferences and the notification is removed. onHandleIntent returns once everything is
 * enqueued, and the listeners run later as the downloads report.
 */
package br.com.belvizo.babidiboo.support.download;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.model.Video;

import java.util.ArrayList;

public class DownloadService extends IntentService {

    private NotificationManager notificationManager;

    public DownloadService() {
        super(DownloadService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ArrayList<Channel> channels = ChannelList.getInstance().getSecondaryChannels();
        // A missing extra selects channel 0. An index out of range throws from get.
        int channelIndex = intent.getIntExtra("content", 0);

        final Channel channel = channels.get(channelIndex);

        showProgressNotification(channel, 0);

        // This needs at least one video, because an empty channel throws here. Videos are matched
        // to this one by asset.
        final Video last = channel.getVideos().get(channel.getVideos().size() - 1);
        for (int i = 0; i < channel.getVideos().size(); i++) {
            final Video video = channel.getVideos().get(i);
            // Integer division gives each video an equal slice of 0 to 100. With 3 videos, the
            // slices are 0–33, 33–66 and 66–100.
            final int start = i * 100 / channel.getVideos().size();
            final int end = (i + 1) * 100 / channel.getVideos().size();
            DownloadQueue.getInstance().enqueue(video, new HlsDownloader.DownloadListener() {
                @Override
                public void onStart(String url) {}

                @Override
                public void onProgress(int percentage) {
                    // The video's own percentage is mapped into its slice. For example, 50% of the
                    // second of three videos gives 50*33/100+33 = 49.
                    int progress = percentage * (end - start) / 100 + start;
                    showProgressNotification(channel, progress);
                    Intent broadcast = new Intent();
                    broadcast.setAction("br.com.belvizo.babidiboo.MESSAGE_PROCESSED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The broadcast carries the slice start, while the notification shows the
                    // mapped progress.
                    broadcast.putExtra("percentage", start);
                    broadcast.putExtra("channel", channel.getId());
                    sendBroadcast(broadcast);
                }

                @Override
                public void onComplete() {
                    // Only the last video's completion finishes the channel, and onError does
                    // nothing, so earlier failures do not block this. The preference key is the
                    // channel id, and commit writes it synchronously.
                    if (video.getAsset().equals(last.getAsset())) {
                        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(channel.getId(), true);
                        editor.commit();
                        // This is the id every progress update posts to, so cancelling it removes
                        // that notification.
                        notificationManager.cancel(1009);
                        stopSelf();
                    }
                }

                @Override
                public void onError() {}
            });
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            notificationManager.cancel(1009);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressNotification(Channel channel, int progress) {
        // Each call posts under id 1009 on the "progress" channel, so each update replaces the
        // previous one.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "progress");
        builder.setContentTitle("Baixando " + channel.getName());
        builder.setContentText(progress + "%");
        builder.setProgress(100, progress, false);
        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setSmallIcon(R.mipmap.ic_stat_btv);
        notificationManager.notify(1009, builder.build());
    }
}
