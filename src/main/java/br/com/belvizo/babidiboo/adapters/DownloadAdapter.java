/*
 * RecyclerView adapter listing channels, each with a switch for offline download. A switch's state
 * comes from a flag stored under the channel id in the package-named preferences, and this adapter
 * itself only ever writes false there. While DownloadQueue reports a channel as queued, its switch
 * is hidden and a spinner with "Baixando x de y" text is shown. The numbers come from the progress
 * and selectedChannel fields, which outside code sets before rebinding. Turning a switch on starts
 * DownloadService when subscribed and opens the shop when not. Turning it off deletes the
 * channel's video files and clears the flag.
 */
package br.com.belvizo.babidiboo.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.fragments.ShopFragment;
import br.com.belvizo.babidiboo.fragments.ShopFragment2;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.FileUtils;
import br.com.belvizo.babidiboo.support.download.DownloadQueue;
import br.com.belvizo.babidiboo.support.download.DownloadService;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import java.util.ArrayList;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

    private Context context;
    private ArrayList<Channel> channels;
    private SharedPreferences prefs;
    /**
     * Percent done for selectedChannel, from setProgress; used only by the row whose id matches
     * that channel.
     */
    private int progress;
    private Channel selectedChannel;

    public DownloadAdapter(Context context, ArrayList<Channel> channels) {
        this.context = context;
        this.channels = channels;
        prefs = context.getSharedPreferences(ZUApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
        // Defaults to the first channel, so an empty list throws here.
        selectedChannel = channels.get(0);
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(context)
                .inflate(R.layout.item_download, parent, false);
        return new DownloadViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        holder.channelName.setText(channels.get(position).getName());
        int imageId = context.getResources().getIdentifier("ch_" + channels.get(position).getSlug(), "drawable", context.getPackageName());
        holder.thumb.setImageResource(imageId);

        Channel channel = channels.get(position);

        // setChecked fires the holder's OnCheckedChangeListener whenever the state actually
        // changes, so binding is set around it and the listener ignores what binding sets.
        holder.binding = true;
        holder.downloadSwitch.setChecked(isChannelEnabled(channel));
        holder.binding = false;

        // Both branches set all three views, because holders are recycled between queued and idle
        // rows.
        if (DownloadQueue.getInstance().isChannelQueued(channel)) {
            holder.progressSpinner.setVisibility(View.VISIBLE);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.downloadSwitch.setVisibility(View.GONE);

            if (channel.getId().equals(selectedChannel.getId())) {
                // progress is the start of the current video's slice, i * 100 / size rounded down,
                // so rounding up gives back i. For example, progress 33 with 3 videos gives
                // (99 + 99) / 100 = 1, plus 1, so the text reads "Baixando 2 de 3".
                String progressString = "Baixando " + (((progress * channel.getVideos().size() + 99) / 100)+1) + " de " + channel.getVideos().size();
                holder.progressText.setText(progressString);
            } else {
                // Queued rows other than the selected one always show the first video.
                holder.progressText.setText(String.format("Baixando 1 de %d", channel.getVideos().size()));
            }
        } else {
            holder.progressSpinner.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            holder.downloadSwitch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Only stores the value; the text changes on the next bind of the selected row, so a rebind or
     * notify must follow.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    private boolean isChannelEnabled(Channel channel) {
        // A missing flag counts as disabled.
        return prefs.getBoolean(channel.getId(), false);
    }

    private void setChannelEnabled(Channel channel, boolean enabled)
    {
        // Same package-named file as the prefs field, read through a local that shadows it.
        // apply() updates memory at once and writes to disk in the background.
        SharedPreferences prefs = context.getSharedPreferences(ZUApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(channel.getId(), enabled);
        editor.apply();
    }

    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        Switch downloadSwitch;
        ProgressBar progressSpinner;
        TextView progressText;
        TextView channelName;
        ImageView thumb;
        /**
         * True only while onBindViewHolder sets the switch.
         */
        boolean binding;

        public DownloadViewHolder(View itemView) {
            super(itemView);

            downloadSwitch = itemView.findViewById(R.id.downloadSwitch);

            progressSpinner = itemView.findViewById(R.id.downloadSpinner);
            progressText = itemView.findViewById(R.id.downloadProgress);
            thumb = itemView.findViewById(R.id.downloadThumb);

            downloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Ignores changes made by binding, so a bind never starts a download or
                    // deletes files.
                    if (binding) return;
                    Channel channel = channels.get(getAdapterPosition());

                    if (isChecked) {
                        // Turned on
                        if (SubscriptionManager.getInstance().hasActiveSubscription()) {
                            // When the flag is already true, nothing is started.
                            if (!isChannelEnabled(channel)) {
                                // Hide switch and start download
                                downloadSwitch.setVisibility(View.GONE);
                                progressSpinner.setVisibility(View.VISIBLE);
                                Intent intent = new Intent(context, DownloadService.class);
                                // The extra is the row position, not the channel id.
                                intent.putExtra("content", getAdapterPosition());
                                // Same text the bind shows for a queued row that is not selected,
                                // so the row looks the same before the queue reports it.
                                progressText.setText(String.format("Baixando 1 de %d", channel.getVideos().size()));
                                progressText.setVisibility(View.VISIBLE);
                                context.startService(intent);
                            }
                        } else {
                            // Undoes the user's toggle. This re-enters the listener with isChecked
                            // false, and the off branch acts only when the channel's flag is true.
                            downloadSwitch.setChecked(false);
                            // Show shop (not subscribed)
                            Bundle args = new Bundle();
                            // Both false: nothing was paused or stopped here, so the shop has
                            // nothing to resume.
                            args.putBoolean("isGamePlaying", false);
                            args.putBoolean("shouldResumeVideo", false);
                            if (context instanceof MainActivity) {
                                Fragment f = new ShopFragment2();
                                f.setArguments(args);
                                ((MainActivity) context).replaceFragmentSlide(f, "shop", true);
                            } else if (context instanceof TV2Activity) {
                                Fragment f = new ShopFragment();
                                f.setArguments(args);
                                ((TV2Activity) context).showFragment(f, "shop", true);
                            }
                        }
                    } else {
                        // Turned off
                        if (isChannelEnabled(channel)) {
                            // Delete videos from channel
                            for(Video video: channel.getVideos()) {
                                // Each video's file, <asset>.mp4 under the files dir, is deleted
                                // before the enabled flag is cleared.
                                FileUtils.deleteFile(FileUtils.getFilesDirPath() + "/" + video.getAsset() + ".mp4");
                            }
                            setChannelEnabled(channels.get(getAdapterPosition()), false);
                        }
                    }
                }
            });

            channelName = itemView.findViewById(R.id.downloadChannel);
        }
    }

    /**
     * Only the row with this channel's id reads the progress value; set it before rebinding.
     */
    public void setSelectedChannel(Channel channel) {
        this.selectedChannel = channel;
    }
}
