/*
 * Ties a user voucher, held as UserVoucher_Id and as a nested UserVoucher, to an e-mail address
 * and a voucher GUID. Jackson reads and writes it, skipping unknown properties and omitting nulls.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;

/**
 * Voucher gifted to an e-mail address
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Gift extends RestBaseObject implements Serializable {
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public String UpdatedAt;
    public String CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    public String EmailAddress;
    public String VoucherGuid;
    /**
     * A null nested UserVoucher is left out of the written JSON, while UserVoucher_Id, an int, is
     * always sent.
     */
    public int UserVoucher_Id;
    public UserVoucher UserVoucher;
}
