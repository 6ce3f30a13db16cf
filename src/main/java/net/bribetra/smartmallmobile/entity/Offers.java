/*
 * Summarises one offer or event: subject, date range, type, host id and a NORMAL picture.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;

public class Offers implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String subject;
    public String startDate;
    public String endDate;
    public String eventType;
    public String hosterId;
    public String picUrlBase;
    /**
     * Has no URL or local path until setPicture is called.
     */
    public Picture picture = new Picture(Picture.PictureType.NORMAL);
}
