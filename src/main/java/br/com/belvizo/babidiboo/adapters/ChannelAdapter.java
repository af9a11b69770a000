/*
 * RecyclerView adapter that shows each channel's thumbnail with a "new" badge, and on tap either
 * plays the channel or opens the shop. A channel counts as new while its id is in the new_channels
 * string array and no true flag for it is stored in the newChannelMarkers preferences. Tapping an
 * accessible new channel writes that flag. The context passed in decides the routing: MainActivity
 * and TV2Activity each get their own play call and shop fragment. For any other context the play
 * and shop actions do nothing.
 */
package br.com.belvizo.babidiboo.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.fragments.ShopFragment;
import br.com.belvizo.babidiboo.fragments.ShopFragment2;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    /**
     * Held as passed, not copied, so the caller's later changes to the list show up after a notify
     * call.
     */
    private ArrayList<Channel> channels;
    private Context context;
    /**
     * Ids marked new in the app's resources; filled once in the constructor.
     */
    private ArrayList<String> newChannelIds = new ArrayList<>();
    private SharedPreferences prefs;

    public ChannelAdapter(Context context, ArrayList<Channel> channels) {
        this.context = context;
        this.channels = channels;

        String[] newChannels = context.getResources().getStringArray(R.array.new_channels);
        Collections.addAll(newChannelIds, newChannels);
        // Per-channel "seen" flags keyed by channel id, kept in their own preference file apart
        // from the package-named one.
        prefs = context.getSharedPreferences("newChannelMarkers", Context.MODE_PRIVATE);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(context)
                .inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        // The drawable name is ch_ plus the slug, so slug babidibootv looks up ch_babidibootv.
        // getIdentifier returns 0 when no such drawable exists in the package.
        int imageId = context.getResources().getIdentifier("ch_" + channel.getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
        holder.thumb.setImageResource(imageId);

        // New channel?
        if (newChannelIds.contains(channel.getId()) && !prefs.getBoolean(channel.getId(), false)) {
            // The badge reflects the stored flag at bind time only. The click handler writes the
            // flag but does not rebind the item.
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space, so items with and without the badge keep the same
            // layout.
            holder.newBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        ImageView newBadge;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.channelThumb);
            newBadge = itemView.findViewById(R.id.newChannel);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // User selected the channel
                    Channel channel = channels.get(getAdapterPosition());

                    if (isFreeOrSubscribed(channel)) {
                        // Mark as not new
                        if (newChannelIds.contains(channel.getId())) {
                            // Only ids from new_channels are written, so the file holds at most
                            // one true flag per listed channel.
                            prefs.edit().putBoolean(channel.getId(), true).apply();
                        }

                        // Play the channel
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).switchToChannel(channel);
                        } else if (context instanceof TV2Activity) {
                            ((TV2Activity) context).switchChannel(channel);
                        }
                    } else {
                        // Show shop (not subscribed)
                        Bundle args = new Bundle();
                        if (context instanceof MainActivity) {
                            Fragment f = new ShopFragment2();
                            // On the phone screen, whatever is current is stopped. A game is
                            // finished through gameController, a video paused through playbackController.
                            // "shouldResumeVideo" passes on whether the video was playing.
                            if (((MainActivity) context).director.getFirstVideo().getType().equals("game")) {
                                // isGamePlaying tells the shop fragment a game was current;
                                // shouldResumeVideo is left unset in this branch.
                                args.putBoolean("isGamePlaying", true);
                                ((MainActivity) context).gameController.finishGame();
                            } else {
                                args.putBoolean("isGamePlaying", false);
                                args.putBoolean("shouldResumeVideo", ((MainActivity) context).playbackController.isPlaying());
                                ((MainActivity) context).playbackController.pause();
                            }

                            f.setArguments(args);
                            ((MainActivity) context).replaceFragmentSlide(f, "shop", true);
                        } else if (context instanceof TV2Activity) {
                            // On a TV the plain ShopFragment is used and isGamePlaying is never
                            // set. When a game is current nothing is paused, and the bundle stays
                            // empty.
                            Fragment f = new ShopFragment();
                            if (!((TV2Activity) context).director.getFirstVideo().getType().equals("game")) {
                                args.putBoolean("shouldResumeVideo", ((TV2Activity) context).playbackController.isPlaying());
                                ((TV2Activity) context).playbackController.pause();
                            }
                            f.setArguments(args);
                            ((TV2Activity) context).showFragment(f, "shop", true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Any active subscription gives access. Without one, only the slugs babidibootv and
     * babidiboogames are accessible.
     */
    private boolean isFreeOrSubscribed(Channel channel) {
        return SubscriptionManager.getInstance().hasActiveSubscription()
                || channel.getSlug().equals("babidibootv")
                || channel.getSlug().equals("babidiboogames");
    }
}
