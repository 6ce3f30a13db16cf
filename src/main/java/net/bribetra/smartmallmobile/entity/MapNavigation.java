/*
 * Pairs a start point and a target point for map navigation.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class MapNavigation implements Serializable {
    private static final long serialVersionUID = 1L;
    public MapLocation my = new MapLocation();
    public MapLocation target = new MapLocation();

    @Override
    public String toString() {
        // Joins two six-field MapLocation strings with "#", giving twelve "#"-separated values in
        // all.
        return my + "#" + target;
    }
}
