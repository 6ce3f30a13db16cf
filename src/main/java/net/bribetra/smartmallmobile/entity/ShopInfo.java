/*
 * Holds a shop's full detail: contact data, offers, event flag, logo, pictures and map locations.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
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
    public boolean hasOffers;
    /**
     * Created up front, like the logo and lists, so a new instance holds no nulls in these fields.
     */
    public Offers offers = new Offers();
    public boolean inEvents;
    public String picUrlBase;
    public Picture logo = new Picture(Picture.PictureType.NORMAL);

    public List<Location> locations = new ArrayList<Location>();
    public List<Picture> pictures = new ArrayList<Picture>();

    @Override
    public String toString() {
        // Joins nineteen values with "#". Offers doesn't override toString, so it prints Object's
        // class-and-hash form; the logo prints its local path; the lists print their elements' own
        // toString.
        return id + "#" + name + "#" + shortName + "#" + introduction + "#" + url + "#" + phone1 + "#" + phone2 + "#" + email + "#" + fax + "#" + wechat + "#" + blog + "#"
                + parkingLot + "#" + hasOffers + "#" + offers + "#" + inEvents + "#" + picUrlBase + "#" + logo + "#" + locations + "#" + pictures;
    }
}
