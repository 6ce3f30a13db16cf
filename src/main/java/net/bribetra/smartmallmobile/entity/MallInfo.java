/*
 * Gathers a mall's profile: business hours, floors, location, contact details, rules and its
 * customer centre.
 */
package net.bribetra.smartmallmobile.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MallInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both lists start empty, not null, so they can be filled without a null check.
     */
    public List<BusinessHours> businessList = new ArrayList<BusinessHours>();
    public List<Floors> floors = new ArrayList<Floors>();

    public String name;
    public String shortName;
    public String topLevelFoodCategoryId;
    /**
     * Latitude and longitude are kept as strings, not numbers.
     */
    public String latitude;
    public String longitude;
    public String province;
    public String city;
    public String district;
    public String address;
    public String postalCode;
    public String phone1;
    public String phone2;
    public String fax;
    public String email;
    public String websiteUrl;
    public String weChat;
    public String blog;
    public String membershipRules;
    public String introduction;
    /**
     * Unlike the lists, this starts as null until assigned.
     */
    public CustomerCenter customerCenter;       //客服中心
    public boolean mobileNavigation;


}
