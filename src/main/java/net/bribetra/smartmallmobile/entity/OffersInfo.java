/*
 * Gives the full detail of an offer: description, pictures, linked offers and participating shop
 * ids.
 */
package net.bribetra.smartmallmobile.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the other entities here it does not implement Serializable, even though it holds Offers
 * objects.
 */
public class OffersInfo {
    public String id;
    public String subject;
    public String startDate;
    public String endDate;
    public String eventType;
    public String description;
    public String picUrlBase;

    public List<Picture> pictures = new ArrayList<Picture>();
    public List<Offers> assoicateOffers = new ArrayList<Offers>();
    public List<String> participantShopIds = new ArrayList<String>();
}
