/*
 * Describes a shop as drawn on the map: identity, offer and event flags, a 3D logo and its
 * locations.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapFloorShop implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String type;
    public String name;
    public String shortName;
    /**
     * Of type UNITY, so setPicture stores its file under "/unity".
     */
    public Picture u3dLogo = new Picture(Picture.PictureType.UNITY);
    public boolean hasOffers;
    public boolean inEvents;

    public List<Location> locations = new ArrayList<Location>();

    @Override
    public String toString() {
        // Joins eight values with "#"; the logo prints its local path, null before setPicture, and
        // locations print through each Location's own toString.
        return id + "#" + type + "#" + name + "#" + shortName + "#" + u3dLogo + "#" + hasOffers + "#" + inEvents + "#" + locations;
    }
}
