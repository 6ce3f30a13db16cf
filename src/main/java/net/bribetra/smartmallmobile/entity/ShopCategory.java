/*
 * One shop category: id, name, whether it has child categories, and a NORMAL picture.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class ShopCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public boolean hasChildCategory;
    public String picUrlBase;
    public String name;
    /**
     * Has no URL or local path until setPicture is called.
     */
    public Picture picture = new Picture(Picture.PictureType.NORMAL);
}
