package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Location implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean mobileNavigation;
    public List<String> u3dNames = new ArrayList<String>();
    public double locationX;
    public double locationY;
    public double locationZ;
    public int x;
    public String address;

    /**
     * The first 3D name, or "" for a location the server gives none, as the map sends for no
     * place.
     */
    public String firstU3dName() {
        return u3dNames.isEmpty() ? "" : u3dNames.get(0);
    }

    @Override
    public String toString() {
        // Fields are joined with '#'. x is left out, and u3dNames prints in list form.
        return mobileNavigation + "#" + u3dNames + "#" + locationX + "#" + locationY + "#" + locationZ + "#" + address;
    }
}
