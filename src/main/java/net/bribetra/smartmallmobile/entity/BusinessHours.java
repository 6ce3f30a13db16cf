/*
 * Holds a mall's opening hours as one unparsed string, serialisable with the rest of the mall
 * data.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class BusinessHours implements Serializable {
    private static final long serialVersionUID = 1L;
    public String opentime;                 //营业时间
}
