/*
 * Carries one check-in of a user at a store, with the time, latitude and longitude as strings, and
 * points, as a Jackson-mapped record. Unknown JSON properties are skipped on reading and null
 * fields are left out on writing.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;

/**
 * Regulates store check in
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CheckIn extends RestBaseObject implements Serializable {
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public String UpdatedAt;
    public String CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    /**
     * Int fields such as User_Id, Store_Id and Points can never be null, so they are always
     * written, as 0 when unset.
     */
    public int User_Id;
    public User User;
    public int Store_Id;
    public Store Store;
    public String TimeCheckedIn;
    public String Lat;
    public String Lon;
    public int Points;
    public Boolean NoNotify;
    public Boolean SecondCheckin;
}
