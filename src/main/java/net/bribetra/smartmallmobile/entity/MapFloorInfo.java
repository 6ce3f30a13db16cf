/*
 * Groups the shops shown on a map floor and prints them for logging.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.List;

public class MapFloorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Not initialised, so it is null on a new instance.
     */
    public List<MapFloorShop> shops;

    @Override
    public String toString() {
        // Relies on List.toString, so a null list prints "null#".
        return shops + "#" ;
    }
}
