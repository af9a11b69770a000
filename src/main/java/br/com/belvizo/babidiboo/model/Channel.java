/*
 * Serializable holder for one channel's id, display name, slug and video list, filled in by
 * ChannelList.loadChannels from the db.json asset.
 */
package br.com.belvizo.babidiboo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Channel implements Serializable {

    private String name, id, slug;
    /**
     * Stored by reference, and ChannelList.selectChannel can replace it with its shared mixed
     * list.
     */
    private ArrayList<Video> videos;

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSlug() { return slug; }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setSlug(String slug) { this.slug = slug; }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }
}
