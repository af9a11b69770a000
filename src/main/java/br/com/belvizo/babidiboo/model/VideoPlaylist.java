/*
 * Builds a per-channel play queue from a channel's videos and, when games are enabled or the
 * channel is the games channel, mixes in game entries named by GameController. The games channel's
 * list is replaced outright by one entry per game. Other channels get a random game between
 * videos, and removeGames takes those out before more videos are appended.
 */
package br.com.belvizo.babidiboo.model;

import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.support.GameController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class VideoPlaylist implements Serializable {

    private Channel channel;
    private ArrayList<Video> videos = new ArrayList<>();

    public VideoPlaylist(Channel channel) {
        this.channel = channel;
        appendChannel(channel);
    }

    /**
     * Game check uses the playlist's own channel, not the argument. Games already interleaved are
     * taken out first, so the whole list is interleaved once.
     */
    public void appendChannel(Channel channel) {
        removeGames();
        getVideos().addAll(channel.getVideos());
        if (ZUApplication.isGamesEnabled() || this.channel.getSlug().equals("babidiboogames")) addGameVideos();
    }

    public Video getFirstVideo() {
        return getVideos().get(0);
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void removeGames() {
        if (!channel.getSlug().equals("babidiboogames")) {
            ArrayList<Video> playlist = new ArrayList<>();
            for (Video video : videos) {
                if (!video.getType().equals("game")) playlist.add(video);
            }
            // Replaces the list object, so a list obtained from getVideos before this call no
            // longer reflects the playlist.
            videos = playlist;
        }
    }

    public void addGameVideos() {

        String[] games = GameController.getGameNames();

        if (channel.getSlug().equals("babidiboogames")) {
            videos.clear();
            for (int i=0; i<games.length; i++) {
                Video video = new Video();
                video.setType("game");
                video.setName(games[i]);
                video.setAsset("th_" + games[i]);
                videos.add(i, video);
            }
        } else {

            // Interleave a random game at every odd position
            for (int i=0; i<getVideos().size(); i++) {
                // The loop bound grows with each insert. Trace from [a,b,c]: i=1 inserts and gives
                // [a,g,b,c]; i=3 inserts and gives [a,g,b,g,c]; i=5 equals the size and ends the
                // loop, leaving videos and games alternating. An empty games array makes nextInt
                // throw.
                if (i>0 && i % 2 != 0) {
                    Video video = new Video();
                    video.setType("game");
                    String game = games[new Random().nextInt(games.length)];
                    video.setName(game);
                    video.setAsset("th_" + game);
                    videos.add(i, video);
                }
            }
        }
    }

    public void rotateVideos(Video firstVideo, int updateFromPos) {

        ArrayList<Video> playlist = new ArrayList<>();
        playlist.addAll(getVideos());

        // Moves the first updateFromPos entries to the end, keeping their order. videos is not
        // changed during the loop, so get(i) reads the original order. Example: [a,b,c,d] with 2
        // gives [c,d,a,b].
        for (int i = 0; i < updateFromPos; i++) {
            playlist.remove(0);
            playlist.add(videos.get(i));
        }

        videos.clear();
        videos.addAll(playlist);
    }

    public void setVideos(ArrayList<Video> videos) {
        // Copies into the existing list object, so references taken from getVideos stay current.
        this.videos.clear();
        this.videos.addAll(videos);
    }
}
