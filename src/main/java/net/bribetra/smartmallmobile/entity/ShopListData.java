/*
 * One row of a shop listing: id, name, comment, offer flag and a NORMAL picture.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class ShopListData implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public boolean hasOffers;
    public String name;
    public String picUrlBase;
    public String comment;
    /**
     * Has no URL or local path until setPicture is called.
     */
    public Picture picture = new Picture(Picture.PictureType.NORMAL);
}
