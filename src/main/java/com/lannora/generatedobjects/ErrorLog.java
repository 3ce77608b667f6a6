/*
 * Records an error message and the place it happened as a Jackson-mapped record. Unknown
 * properties are skipped when reading and null fields are dropped when writing.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;

/**
 * Error log entry
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ErrorLog extends RestBaseObject implements Serializable {
    /**
     * Unlike the other records in this package, it declares no Id field.
     */
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public String UpdatedAt;
    public String CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    public String Message;
    public String Location;
}
