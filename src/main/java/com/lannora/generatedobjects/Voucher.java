/*
 * A voucher as decoded from the REST API's JSON and stored locally through RestBaseObject. Jackson
 * skips unknown properties and leaves null fields out when writing. Id becomes the table's primary
 * key, and Date fields are stored as formatted text.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Voucher extends RestBaseObject implements Serializable {

    public int Id;
    
    public Date AvailableFrom;
    
    public Date AvailableTill;
    
    public Date CreatedAt;
    
    public String CreatedBy;
    
    public String Description;
    
    public String GUID;
    
    public boolean IsDeleted;
    
    public boolean IsPublished;
    
    public String PhotoURL;
    
    public int Points;
    
    public String PropertyBag;
    
    /**
     * Nested object types match none of RestBaseObject's value branches, so Store and
     * VoucherStatus get no stored value; the two _Id fields do.
     */
    public com.lannora.generatedobjects.Store Store;
    
    public int Store_Id;
    
    public String Title;
    
    public String TouchedBy;
    
    public Date UpdatedAt;
    
    public String UpdatedBy;
    
    public com.lannora.generatedobjects.VoucherStatus VoucherStatus;
    
    public int VoucherStatus_Id;
}
