/*
 * Gives one point on the map: an id, a 3D name, coordinates and a floor number.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class MapLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Every field has a default, so a fresh instance prints "##0.0#0.0#0.0#0" rather than nulls.
     */
    public String id = "";
    public String u3dName = "";
    public double x = 0;
    public double y = 0;
    public double z = 0;
    public int floor = 0;

    @Override
    public String toString() {
        return id + "#" + u3dName + "#" + x + "#" + y + "#" + z + "#" + floor;
    }
}
