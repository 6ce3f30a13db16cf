/*
 * Pairs two shop locations on the map.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class MapShopDirection implements Serializable {
    private static final long serialVersionUID = 1L;
    public MapLocation shop1 = new MapLocation();
    public MapLocation shop2 = new MapLocation();

    @Override
    public String toString() {
        // Like MapNavigation's output, but with a trailing "#", so a split yields an empty last
        // piece.
        return shop1 + "#" + shop2 + "#";
    }
}
