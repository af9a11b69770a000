/*
 * Loads every channel and its videos from the db.json asset once, when the class creates its
 * static instance. It keeps a shuffled mixed list built from channel 0's own videos plus, for
 * subscribers, one random video from each regular channel. selectChannel records the current
 * channel and either hands that mixed list to the babidibootv channel or rebuilds it. The
 * get*Channels methods return filtered copies of the loaded list. The constructor reads
 * SubscriptionManager state, so the subscription asset and preferences must be readable when this
 * class is first used.
 */
package br.com.belvizo.babidiboo.model;

import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelList implements Serializable {

    private Channel currentChannel;

    private ArrayList<Channel> channels = new ArrayList<>();

    private static ChannelList instance = new ChannelList();

    /**
     * The mixed list. rebuildVideos replaces it with a new object, so lists handed out earlier
     * keep their old contents.
     */
    public ArrayList<Video> videos;

    /**
     * Channel 0's own videos as loaded; selectChannel may hand channel 0 the mixed list instead.
     */
    private ArrayList<Video> ownVideos;

    /**
     * Needs at least one parsed channel, because get(0) throws on an empty list. Order matters:
     * rebuildVideos reads ownVideos and channels, and selectChannel expects the mixed list to
     * exist already.
     */
    private ChannelList() {
        this.channels = loadChannels();
        this.ownVideos = this.channels.get(0).getVideos();
        rebuildVideos();
        selectChannel(this.channels.get(0));
    }

    public static ChannelList getInstance() {
        return instance;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public ArrayList<Channel> getOtherChannels() {
        ArrayList<Channel> channels = new ArrayList<>();
        channels.addAll(this.channels);
        if (ZUApplication.isTelevision) {
            // On television, index 1 is dropped by position before the current channel is removed
            // by identity, so the result depends on the loaded order.
            channels.remove(1);
        }
        channels.remove(currentChannel);
        return channels;
    }

    public ArrayList<Channel> getChannelsCopy() {
        return new ArrayList<>(channels);
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    public ArrayList<Channel> getSecondaryChannels() {
        ArrayList<Channel> channels = new ArrayList<>();
        channels.addAll(this.channels);
        // The two removals at index 0 drop the first two loaded channels; with fewer than two
        // channels this throws.
        channels.remove(0);
        channels.remove(0);
        return channels;
    }

    public ArrayList<Channel> loadChannels() {

        ArrayList<Channel> channels = new ArrayList<>();

        try {
            // Any parse failure is caught below, so the method returns the channels completed
            // before the error, which may be none.
            JSONObject db = new JSONObject(FileUtils.readAssetText("db.json"));
            JSONArray channelArray = db.getJSONArray("channels");

            for(int i = 0; i < channelArray.length(); i++) {
                Channel channel = new Channel();
                JSONObject channelObj = channelArray.getJSONObject(i);
                channel.setId(channelObj.getString("id"));
                channel.setName(channelObj.getString("name"));
                channel.setSlug(channelObj.getString("slug"));
                // Videos live under content, keyed by the channel's id, not nested inside the
                // channel object.
                JSONArray videoArray = db.getJSONObject("content").getJSONArray(channelObj.getString("id"));
                ArrayList<Video> videos = new ArrayList<>();
                for (int j = 0; j < videoArray.length(); j++) {
                    JSONObject videoObj = videoArray.getJSONObject(j);
                    Video video = new Video();
                    video.setName(videoObj.getString("name"));
                    video.setGroup(videoObj.getString("group"));
                    video.setAsset(videoObj.getString("asset"));
                    video.setId(videoObj.getString("id"));
                    video.setArtist(videoObj.getString("artist"));
                    video.setEmbedded(videoObj.getString("embedded"));
                    // Every loaded item is typed video; VideoPlaylist adds the entries typed game.
                    video.setType("video");
                    videos.add(video);
                }
                channel.setVideos(videos);
                channels.add(channel);
            }

        } catch (Exception e) { e.printStackTrace(); }

        return channels;
    }

    public void reset() {
        // Rebuilds the static instance by reloading everything. References taken from getInstance
        // earlier still point to the old object.
        instance = new ChannelList();
    }

    /**
     * Channel 0's own videos, plus one random pick per other channel when subscribed, shuffled
     * together.
     */
    public void rebuildVideos() {

        videos = new ArrayList<>();
        videos.addAll(ownVideos);

        addRandomVideos(videos);

        Collections.shuffle(videos);
    }

    public void selectChannel(Channel channel) {
        this.currentChannel = channel;

        for (Channel c : channels) {
            // Swaps the argument for the loaded object with the same id, so later changes reach
            // the list's own channel.
            if (this.currentChannel.getId().equals(c.getId())) {
                this.currentChannel = c;
            }
        }

        // The babidibootv channel gets the existing mixed list without a reshuffle. Any other
        // selection reshuffles and picks new random extras.
        if (this.currentChannel.getSlug().equals("babidibootv")) {
            this.currentChannel.setVideos(videos);
        } else {
            rebuildVideos();
        }
    }

    private void addRandomVideos(ArrayList<Video> videos) {

        Random random = new Random();

        if (SubscriptionManager.getInstance().hasActiveSubscription()) {
            for (Channel c : channels) {
                // Example: with channels tv, games, A and B and an active subscription, one random
                // video from A and one from B are added. A channel that reaches this point with no
                // videos makes nextInt throw.
                if (!c.getSlug().equals("babidibootv") && !c.getSlug().equals("babidiboogames")) {
                    videos.add(c.getVideos().get(random.nextInt(c.getVideos().size())));
                }
            }
        }
    }
}
