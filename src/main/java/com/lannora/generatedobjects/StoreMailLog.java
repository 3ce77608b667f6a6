/*
 * Records that a mail of a given MailType went to a store, holding the store and the type each as
 * an id and as a nested object. Jackson skips unknown properties and omits nulls.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Log for emails sent to store
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class StoreMailLog extends RestBaseObject implements Serializable {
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
     * Store_Id and MailType_Id are always written; the nested objects are written only when set.
     */
    public int Store_Id;
    public Store Store;
    public int MailType_Id;
    public MailType MailType;
}
