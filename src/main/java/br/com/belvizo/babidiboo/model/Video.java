/*
 * Serializable description of one playlist entry. It holds a display name, artist, asset, embedded
 * field and id, plus a type that ChannelList sets to video for loaded items and VideoPlaylist sets
 * to game for inserted games.
 */
package br.com.belvizo.babidiboo.model;

import java.io.Serializable;

public class Video implements Serializable {

    /**
     * Game entries set only type, name and asset, so their other fields stay null.
     */
    private String name, artist, asset, embedded, type, id;

    public String getArtist() {
        return artist;
    }

    public String getAsset() {
        return asset;
    }

    public String getEmbedded() {
        return embedded;
    }

    public String getId() { return id; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroup(String group) {

    }

    public void setType(String type) {
        this.type = type;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public void setEmbedded(String embedded) {
        this.embedded = embedded;
    }

    public String getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }
}
