/*
 * Represents a news item: subject, type, release date and time, text and its pictures.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class News implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String subject;
    public String newType;
    public String releaseDate;
    public String releaseTime;
    public String description;
    public String picUrlBase;
    public Picture logo = new Picture(Picture.PictureType.NORMAL);
    /**
     * Holds plain strings, while picturelist below holds Picture objects; both start empty.
     */
    public List<String> pictures = new ArrayList<String>();
    public List<Picture> picturelist = new ArrayList<Picture>();
}
