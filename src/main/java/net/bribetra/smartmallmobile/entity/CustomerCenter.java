/*
 * Describes a customer service centre: contact details, offer flags and its pictures and map
 * locations.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomerCenter implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String shortName;
    public String introduction;
    public String url;
    public String phone1;
    public String phone2;
    public String email;
    public String fax;
    public String wechat;
    public String blog;
    public String parkingLot;
    public boolean inEnents;
    public boolean hasOffers;
    public String offers;
    public String picUrlBase;

    /**
     * Being of type NORMAL, its local copy lands in the image directory's "/normal" folder once
     * Picture.setPicture runs.
     */
    public Picture logo = new Picture(Picture.PictureType.NORMAL);
    public List<Picture> pictures = new ArrayList<Picture>();
    public List<Location> locations = new ArrayList<Location>();
}
