/*
 * Holds one item of a backend list, filled by Gson from keys that match the field names. Numbers
 * are boxed Integers, so a key missing from the reply stays null instead of turning into 0.
 * getClassObj turns the "class" text into the activity type to open.
 */
package tm.dynsite.iptv.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One item of a backend list: a menu section, a channel, a video or an EPG programme. The
 * section's "class" names the activity that opens it.
 */
public class Datum implements Serializable {

    private String id;
    private String label;
    private String description;
    private String cmd;
    private String thumbnail;
    private String endpoint;
    /**
     * The JSON key "class" is a Java keyword, so SerializedName maps it onto class_.
     */
    @SerializedName("class")
    private String class_;
    private String year;
    private String rating;
    /**
     * Callers must check these for null before unboxing them into int; unboxing a null throws
     * NullPointerException.
     */
    private Integer locked;
    private Integer favorite;
    private Integer archive;
    private Integer number;
    private Integer type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * endpoint, year and rating have no setters; only Gson fills them.
     */
    public String getEndpoint() {
        return endpoint;
    }

    public String getClass_() {
        return class_;
    }

    public void setClass_(String class_) {
        this.class_ = class_;
    }

    /**
     * The activity named by "class", looked up in this app's package.
     */
    public Class getClassObj() throws ClassNotFoundException {
        // The name gets the package prefixed, so "ChannelsList" resolves to
        // tm.dynsite.iptv.ChannelsList. An unknown name, or a null one, which becomes the text
        // "null", throws ClassNotFoundException.
        return Class.forName("tm.dynsite.iptv." + class_);
    }

    public String getYear() {
        return year;
    }

    public String getRating() {
        return rating;
    }

    public Integer getLocked() {
        return locked;
    }

    public void setLocked(Integer locked) {
        this.locked = locked;
    }

    public Integer getFavorite() {
        return favorite;
    }

    public void setFavorite(Integer favorite) {
        this.favorite = favorite;
    }

    public Integer getArchive() {
        return archive;
    }

    public void setArchive(Integer archive) {
        this.archive = archive;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
