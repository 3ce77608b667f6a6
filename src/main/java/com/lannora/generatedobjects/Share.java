/*
 * Records a user sharing a store over a named channel with a message. User and store appear both
 * as ids and as nested objects, and Jackson skips unknown properties and omits null fields.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;
import java.util.Date;

/**
 * For sharing stores
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Share extends RestBaseObject implements Serializable {
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public Date UpdatedAt;
    public Date CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    /**
     * User_Id and Store_Id are primitive ints, so they are always written even when only the
     * nested objects are filled.
     */
    public int User_Id;
    public User User;
    public int Store_Id;
    public Store Store;
    public String Channel;
    public String Message;
}
