/*
 * A voucher status decoded from the REST API's JSON and stored through RestBaseObject, with Id as
 * its primary key. Its timestamps are Strings, so they are saved and read back as plain text,
 * without the date pattern that Voucher's Date fields go through.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VoucherStatus extends RestBaseObject implements Serializable {

    public int Id;
    
    public String CreatedAt;
    
    public String CreatedBy;
    
    public boolean IsDeleted;
    
    public boolean IsPublished;
    
    public String PropertyBag;
    
    public String Title;
    
    public String TouchedBy;
    
    public String UpdatedAt;
    
    public String UpdatedBy;
}
