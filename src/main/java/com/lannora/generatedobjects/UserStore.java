/*
 * Links one user to one store, with the points earned there, a hidden flag and a signed-up flag.
 * UserStoreAdapter reads Store_Id and Points and looks the Store up itself rather than using the
 * nested Store.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Relation between the user and store -> points, hides etc.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserStore extends RestBaseObject implements Serializable {
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public Date UpdatedAt;
    public Date CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    public int User_Id;
    public User User;
    public int Store_Id;
    public Store Store;
    public int Points;
    public Boolean IsHidden;
    /**
     * A primitive boolean, so it is always written and defaults to false, while IsHidden may be
     * null and is then omitted.
     */
    public boolean SignedUp;
}
