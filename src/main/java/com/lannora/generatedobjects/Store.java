/*
 * Holds a store's full profile: address parts, coordinates, per-day opening times, contact
 * details, several identifier strings, image URLs, and links to a category, a group and an
 * optional franchise. The adapters fetch it by Id through getObjectFromDb. They read Name,
 * Address, HousingNumber, HousingNumberAddon, City and ShopCategory_Id.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Store object
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Store extends RestBaseObject implements Serializable {
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public Date UpdatedAt;
    public Date CreatedAt;
    public String PropertyBag;
    /**
     * These are primitive booleans, unlike the Boolean fields of the other records, so they are
     * always written and default to false when absent from the JSON.
     */
    public boolean IsPublished;
    public boolean IsDeleted;
    public String Name;
    public String Address;
    public String City;
    public String Zipcode;
    /**
     * An int, so the adapters print it as plain digits such as 12; any letter suffix lives in
     * HousingNumberAddon.
     */
    public int HousingNumber;
    public String HousingNumberAddon;
    public float Lat;
    public float Lon;
    public String PhotoURL;
    public String Openingshours;
    public String MondayTime;
    public String TuesdayTime;
    public String WednesdayTime;
    public String ThursdayTime;
    public String FridayTime;
    public String SaturdayTime;
    public String SundayTime;
    public String PhoneNumber;
    public String StoreGUID;
    public int ShopCategory_Id;
    public ShopCategory ShopCategory;
    public int StoreGroup_Id;
    public StoreGroup StoreGroup;
    /**
     * Integer rather than int, so a store without a franchise can hold null, and the key is then
     * omitted from written JSON.
     */
    public Integer Franchise_Id;
    public Franchise Franchise;
    public String StoreUUID;
    public String Major;
    public String Minor;
    public int Points;
    public String StoreBio;
    public String FirstName;
    public String StoreEmail;
    public String MapImageURL;
    public String LogoImageURL;
}
