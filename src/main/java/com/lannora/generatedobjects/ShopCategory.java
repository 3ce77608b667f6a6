/*
 * Names a store category with a description. Store refers to it by ShopCategory_Id, and the list
 * adapters build the icon name "shopcat" + that id + "white".
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Main category of stores
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ShopCategory extends RestBaseObject implements Serializable {
    /**
     * This Id is the value that Store.ShopCategory_Id holds.
     */
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public Date UpdatedAt;
    public Date CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    public String Name;
    public String Description;
}
