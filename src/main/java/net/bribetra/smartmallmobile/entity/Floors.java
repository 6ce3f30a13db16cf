/*
 * Holds one floor entry as a key string paired with a values string.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class Floors implements Serializable {
    private static final long serialVersionUID = 1L;
    public String key;
    public String values;
}
